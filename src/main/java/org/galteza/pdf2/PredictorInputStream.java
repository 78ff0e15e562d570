package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Expands samples of 2, 4 or 16 bits to 8 bits each. Each input row holds a fixed number of
 * samples and is padded to a whole byte. Color samples are scaled to 0-255; palette indices
 * keep their value.
 */
final class PredictorInputStream extends SampleInputStream {

    private final int bpc;
    private final boolean scale;
    private final byte[] row;

    /**
     * @param in the samples
     * @param bpc the bits of each sample: 2, 4 or 16
     * @param samplesPerRow the number of samples in a row
     * @param scale true to scale the values to 0-255, false for palette indices
     */
    PredictorInputStream(InputStream in, int bpc, int samplesPerRow, boolean scale) {
        super(in, samplesPerRow);
        this.bpc = bpc;
        this.scale = scale;
        this.row = new byte[(samplesPerRow * bpc + 7) / 8];
    }

    int fill() throws IOException {
        int got = readFully(row);
        if (got == 0) {
            return 0;
        }
        int max = (1 << bpc) - 1;
        for (int i=0;i<buf.length;i++) {
            int v;
            if (bpc == 16) {
                v = row[i*2] & 0xFF;
            } else {
                int bit = i * bpc;
                v = ((row[bit >> 3] & 0xFF) >> (8 - bpc - (bit & 7))) & max;
                if (scale) {
                    v = v * 255 / max;
                }
            }
            buf[i] = (byte)v;
        }
        return bpc == 16 ? Math.min(buf.length, got / 2) : Math.min(buf.length, got * 8 / bpc);
    }
}
