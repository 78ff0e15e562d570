package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adds an opaque alpha byte after the color bytes of each 8-bit pixel, making room in the
 * samples for the alpha channel that is filled in later from the soft mask.
 */
final class AlphaStripInputStream extends SampleInputStream {

    private final byte[] pixel;

    /**
     * @param in the color samples
     * @param ncomp the number of color components of a pixel
     */
    AlphaStripInputStream(InputStream in, int ncomp) {
        super(in, ncomp + 1);
        this.pixel = new byte[ncomp];
    }

    int fill() throws IOException {
        if (readFully(pixel) < pixel.length) {
            return 0;
        }
        System.arraycopy(pixel, 0, buf, 0, pixel.length);
        buf[pixel.length] = (byte)0xFF;
        return buf.length;
    }
}
