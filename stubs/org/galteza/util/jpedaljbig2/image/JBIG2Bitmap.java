/*
 * A stand-in for the outside JBIG2 decoder that this package once held: only the members
 * org.galteza.pdf2.JBIG2ImageStream calls, handing the decoding on to
 * org.apache.pdfbox:jbig2-imageio.
 */
package org.galteza.util.jpedaljbig2.image;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A decoded JBIG2 page: one bit per pixel, 1 for black, each row padded to a whole byte.
 */
public final class JBIG2Bitmap {

    private final int width, height;
    private final byte[] data;

    public JBIG2Bitmap(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Return the packed rows
     * @param switchPixelColor true to return 1 for white and 0 for black
     */
    public byte[] getData(boolean switchPixelColor) {
        byte[] out = data.clone();
        if (switchPixelColor) {
            for (int i=0;i<out.length;i++) {
                out[i] = (byte)~out[i];
            }
        }
        return out;
    }

    /**
     * Return the packed rows as a stream
     * @param switchPixelColor true to return 1 for white and 0 for black
     */
    public InputStream getDataAsInputStream(boolean switchPixelColor) {
        return new ByteArrayInputStream(getData(switchPixelColor));
    }
}
