package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Expands palette indices to the colors of the palette. Each input row holds one index of
 * the given number of bits per pixel and is padded to a whole byte; each output pixel has one
 * byte per channel.
 */
final class UnpredictInputStream extends SampleInputStream {

    private final byte[] palette;
    private final int ncolors, width, bpc, channels;
    private final byte[] row;

    /**
     * @param in the palette indices
     * @param palette the palette, channels bytes per entry
     * @param ncolors the number of entries in the palette
     * @param width the number of pixels in a row
     * @param bpc the bits of each index
     * @param channels the number of bytes in each palette entry
     */
    UnpredictInputStream(InputStream in, byte[] palette, int ncolors, int width, int bpc, int channels) {
        super(in, width * channels);
        this.palette = palette;
        this.ncolors = ncolors;
        this.width = width;
        this.bpc = bpc;
        this.channels = channels;
        this.row = new byte[(width * bpc + 7) / 8];
    }

    int fill() throws IOException {
        int got = readFully(row);
        if (got == 0) {
            return 0;
        }
        int max = (1 << bpc) - 1;
        int pixels = Math.min(width, got * 8 / bpc);
        for (int i=0;i<pixels;i++) {
            int bit = i * bpc;
            int index = ((row[bit >> 3] & 0xFF) >> (8 - bpc - (bit & 7))) & max;
            if (index >= ncolors) {
                index = ncolors - 1;
            }
            System.arraycopy(palette, index * channels, buf, i * channels, channels);
        }
        return pixels * channels;
    }
}
