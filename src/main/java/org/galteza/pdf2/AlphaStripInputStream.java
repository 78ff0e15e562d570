package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds an opaque alpha byte after the color bytes of each 8-bit pixel, making room in the
 * samples for the alpha channel that is filled in later from the soft mask.
 */
final class AlphaStripInputStream extends FilterInputStream {

    private final byte[] buf;
    private final byte[] pixel;
    private int pos, len;

    /**
     * @param in the color samples
     * @param ncomp the number of color components of a pixel
     */
    AlphaStripInputStream(InputStream in, int ncomp) {
        super(in);
        this.pixel = new byte[ncomp];
        this.buf = new byte[ncomp + 1];
    }

    private boolean fill() throws IOException {
        if (readFully(pixel) < pixel.length) {
            return false;
        }
        System.arraycopy(pixel, 0, buf, 0, pixel.length);
        buf[pixel.length] = (byte)0xFF;
        len = buf.length;
        pos = 0;
        return true;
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
