package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands out image samples from a buffer that the subclass fills a unit at a time (a pixel, a
 * row or a block of bytes).
 */
abstract class SampleInputStream extends FilterInputStream {

    final byte[] buf;
    private int pos, len;

    /**
     * @param in the stream the samples are read from
     * @param size the size of the buffer
     */
    SampleInputStream(InputStream in, int size) {
        super(in);
        this.buf = new byte[size];
    }

    /**
     * Puts the next unit of samples at the start of buf.
     * @return the number of bytes put in buf, 0 or less at the end of the stream
     */
    abstract int fill() throws IOException;

    private boolean refill() throws IOException {
        int n = fill();
        if (n <= 0) {
            return false;
        }
        len = n;
        pos = 0;
        return true;
    }

    public int read() throws IOException {
        if (pos == len && !refill()) {
            return -1;
        }
        return buf[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int n) throws IOException {
        if (n == 0) {
            return 0;
        }
        if (pos == len && !refill()) {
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
    int readFully(byte[] b) throws IOException {
        int got = 0, r;
        while (got < b.length && (r=in.read(b, got, b.length - got)) >= 0) {
            got += r;
        }
        return got;
    }
}
