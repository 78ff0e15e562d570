package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Expands palette indices to the colors of the palette. Each input row holds one index of
 * the given number of bits per pixel and is padded to a whole byte; each output pixel has one
 * byte per channel.
 */
final class UnpredictInputStream extends FilterInputStream {

    private final byte[] palette;
    private final int ncolors, width, bpc, channels;
    private final byte[] row, buf;
    private int pos, len;

    /**
     * @param in the palette indices
     * @param palette the palette, channels bytes per entry
     * @param ncolors the number of entries in the palette
     * @param width the number of pixels in a row
     * @param bpc the bits of each index
     * @param channels the number of bytes in each palette entry
     */
    UnpredictInputStream(InputStream in, byte[] palette, int ncolors, int width, int bpc, int channels) {
        super(in);
        this.palette = palette;
        this.ncolors = ncolors;
        this.width = width;
        this.bpc = bpc;
        this.channels = channels;
        this.row = new byte[(width * bpc + 7) / 8];
        this.buf = new byte[width * channels];
    }

    private boolean fill() throws IOException {
        int got = readFully(row);
        if (got == 0) {
            return false;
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
        len = pixels * channels;
        pos = 0;
        return len > 0;
    }

    public int read() throws IOException {
        if (pos == len && !fill()) {
            return -1;
        }
        return buf[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int n) throws IOException {
        if (n == 0) {
            return 0;
        }
        if (pos == len && !fill()) {
            return -1;
        }
        int k = Math.min(n, len - pos);
        System.arraycopy(buf, pos, b, off, k);
        pos += k;
        return k;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() >= 0) {
            i++;
        }
        return i;
    }

    public int available() {
        return len - pos;
    }

    // Read exactly b.length bytes unless the stream ends; return the number read
    private int readFully(byte[] b) throws IOException {
        int got = 0, r;
        while (got < b.length && (r=in.read(b, got, b.length - got)) >= 0) {
            got += r;
        }
        return got;
    }
}
