package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.bitmap.ImageDecoder;

/**
 * An image decoder that returns an already decoded BufferedImage
 * rather than decoding the underlying InputStream.
 */
class BufferedImageDecoder extends ImageDecoder {

	final PDFImage image;
	final BufferedImage bufferedImage;

  BufferedImageDecoder(PDFImage image, InputStream in, int width, int height, int bpc, boolean dct, boolean invert, ColorSpace cs, BufferedImage bi){
	    super(in, width, height, bpc, dct, invert, cs);
	    this.image = image;
	    this.bufferedImage = bi;
  }

	/**
	 * targetCS is ignored, and the stream is never decoded; the image given at construction is
	 * returned as it is.
	 */
	public BufferedImage getBufferedImage(ColorSpace targetCS) throws IOException {
	 	return bufferedImage;
	}

}
