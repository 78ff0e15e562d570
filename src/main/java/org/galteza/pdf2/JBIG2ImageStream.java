/*
 * Decodes a JBIG2 image lazily on first use, together with an optional globals stream. Page 1 is
 * exposed both as a stream of packed pixel bytes and as a one-bit BufferedImage. The synchronized
 * decode() does its work once: a successful run sets bitmap, after which later calls return at
 * once. canExtractRenderedImage stores a decode failure in failure, and the read methods rethrow
 * it. getRenderedImage reads bitmap directly, so it needs a prior successful decode, such as
 * through canExtractRenderedImage.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.jpedaljbig2.JBIG2Exception;
import org.galteza.util.jpedaljbig2.decoders.JBIG2StreamDecoder;
import org.galteza.util.jpedaljbig2.image.JBIG2Bitmap;

final class JBIG2ImageStream extends InputStream implements RawImageStream {

	private BufferedImage image;
	private JBIG2Bitmap bitmap;
	private IOException failure;
	private InputStream input, globals, decoded;
	private int width, height;

	JBIG2ImageStream(InputStream input, InputStream globals) {
		this.input = input;
		this.globals = globals;
	}

	/**
	 * A BackedInputStream is read whole from offset 0, whatever its current position, and that
	 * position is then restored. Any other stream is copied from where it stands to its end.
	 */
	private static byte[] readBytes(InputStream in) throws IOException {
		if (in instanceof BackedInputStream) {
			BackedInputStream bin = (BackedInputStream) in;
			long offset = bin.tell();
			bin.seek(0);
			byte[] bytes = new byte[bin.length()];
			bin.readFully(bytes);
			bin.seek(offset);
			return bytes;
		}
		FastByteArrayOutputStream out = new FastByteArrayOutputStream();
		PDFObject.copy(in, out);
		return out.toByteArray();
	}

	private synchronized void decode() throws IOException {
		// Only canExtractRenderedImage sets failure, so a failed decode reached through read() is
		// tried again on the next call.
		if (bitmap != null || failure != null)
			return;
		try {
			JBIG2StreamDecoder decoder = new JBIG2StreamDecoder();
			if (globals != null)
				decoder.setGlobalData(readBytes(globals));
			decoder.decodeJBIG2(readBytes(input));
			JBIG2Bitmap page = decoder.findPageSegement(1).getPageBitmap();
			width = page.getWidth();
			height = page.getHeight();
			// Rejects pages wider or taller than 524288 pixels before any pixel data is taken from
			// the page.
			if (width > 524288 || height > 524288)
				throw new IOException("JBIG2 decoding failed: implausible dimensions "+width+"x"+height);
			decoded = page.getDataAsInputStream(true);
			// bitmap is assigned last, so an exception in any earlier step leaves the guard in
			// decode open.
			bitmap = page;
		} catch (RuntimeException e) {
			throw new IOException(e);
		} catch (JBIG2Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public synchronized boolean canExtractRenderedImage() {
		try {
			decode();
			return failure == null;
		} catch (IOException e) {
			failure = e;
			return false;
		}
	}

	@Override
	public synchronized BufferedImage getRenderedImage(ColorSpace cs) throws IOException {
		if (image == null) {
			// The raster packs one bit per pixel over width by height samples. The image is
			// cached, and the cs argument is not used.
			byte[] data = bitmap.getData(true);
			WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, 1, null);
			image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
			image.setData(raster);
		}
		return image;
	}

	/**
	 * The samples are not held as a buffer; they are read from the stream.
	 */
	@Override
	public ByteBuffer getByteBuffer() {
		// Callers get the samples through read instead.
		return null;
	}

	@Override
	public int read() throws IOException {
		decode();
		if (failure != null)
			throw failure;
		return decoded.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		// Delegates so that the decode and failure checks live only in the three-argument read.
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		decode();
		if (failure != null)
			throw failure;
		return decoded.read(b, off, len);
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		// Builds a JSON-like description that includes globals only when present.
		s.append("{\"type\":\"jbig2\"");
		if (globals != null)
			s.append(",\"global\":"+globals);
		s.append(",\"in\":"+input+"}");
		return s.toString();
	}

}
