package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;

/**
 * Decodes the strips of a TiffImage into its samples: rows of interleaved samples, each row
 * padded to a whole byte.
 */
abstract class Decoder {

    final TiffImage image;

    Decoder(TiffImage image) {
        this.image = image;
    }

    /**
     * Decode one strip of compressed data holding the given number of rows.
     */
    abstract InputStream decodeStrip(InputStream strip, int rows) throws IOException;

    /**
     * Return the decoded samples of the image.
     * @param color whether the colour samples are returned
     * @param alpha whether the alpha samples, if the image has any, are returned
     */
    InputStream decode(boolean color, boolean alpha) throws IOException {
        final int[] offsets = image.getTagIntArray(Tag.StripOffsets);
        final int[] counts = image.getTagIntArray(Tag.StripByteCounts);
        int rps = image.getTagInt(Tag.RowsPerStrip);
        final int height = image.getHeight();
        final int rowsPerStrip = rps <= 0 || rps > height ? height : rps;
        InputStream in = new SequenceInputStream(new Enumeration<InputStream>() {
            int i = 0;
            public boolean hasMoreElements() {
                return i < offsets.length;
            }
            public InputStream nextElement() {
                int rows = Math.min(rowsPerStrip, height - i * rowsPerStrip);
                InputStream strip = image.tiff.reader.getSource().createSubStream(offsets[i], counts[i]);
                i++;
                try {
                    return decodeStrip(strip, rows);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        if (image.getTagInt(Tag.Predictor) == 2) {
            in = undoPredictor(in);
        }
        if (image.isTranslucent() && image.getBitsPerComponent() == 8 && !(color && alpha)) {
            in = selectSamples(in, color, alpha);
        }
        return in;
    }

    private int getRowLength() {
        return (image.getWidth() * image.getNumComponents() * image.getBitsPerComponent() + 7) / 8;
    }

    // Undo horizontal differencing of 8, 16 or 32-bit samples, each added in the file's byte order
    private InputStream undoPredictor(InputStream in) throws IOException {
        int bytes = Math.max(1, image.getBitsPerComponent() / 8);
        int ncomp = image.getNumComponents() * bytes;
        boolean bigEndian = image.tiff.reader.bigEndian;
        byte[] data = readAll(in);
        int rowlen = getRowLength();
        for (int row=0; row*rowlen<data.length; row++) {
            int end = Math.min(data.length, (row+1)*rowlen);
            for (int i=row*rowlen+ncomp; i+bytes<=end; i+=bytes) {
                int carry = 0;
                for (int k=0; k<bytes; k++) {
                    int j = bigEndian ? i+bytes-1-k : i+k; // least significant byte first
                    carry += (data[j]&255) + (data[j-ncomp]&255);
                    data[j] = (byte)carry;
                    carry >>= 8;
                }
            }
        }
        return new ByteArrayInputStream(data);
    }

    // Keep only the colour samples or only the alpha sample of each 8-bit pixel
    private InputStream selectSamples(InputStream in, boolean color, boolean alpha) throws IOException {
        int ncomp = image.getNumComponents();
        byte[] data = readAll(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i=0; i+ncomp<=data.length; i+=ncomp) {
            if (color) {
                out.write(data, i, ncomp-1);
            }
            if (alpha) {
                out.write(data[i+ncomp-1]);
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n=in.read(buf))>=0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
