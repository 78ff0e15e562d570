package org.galteza.pdf2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Applies an image's Decode array to 8-bit samples: each sample v of component i becomes
 * Dmin + v * (Dmax - Dmin) / 255, scaled back to 0-255. The components take turns, one pair of
 * the array each. A Decode of [1 0] inverts every byte, so it serves packed 1-bit samples too.
 */
final class DecodeInputStream extends FilterInputStream {

    private final byte[][] tables;
    private final byte[] buf = new byte[8192];
    private int pos, len, component;

    DecodeInputStream(InputStream in, PDFArray decode) {
        super(in);
        tables = new byte[Math.max(1, decode.size() / 2)][256];
        for (int c=0;c<tables.length;c++) {
            float dmin = decode.getNumber(c*2).floatValue();
            float dmax = decode.getNumber(c*2+1).floatValue();
            for (int v=0;v<256;v++) {
                int x = Math.round((dmin + v * (dmax - dmin) / 255f) * 255);
                tables[c][v] = (byte)Math.max(0, Math.min(255, x));
            }
        }
    }

    private boolean fill() throws IOException {
        int got = in.read(buf, 0, buf.length);
        if (got <= 0) {
            return false;
        }
        for (int i=0;i<got;i++) {
            buf[i] = tables[component][buf[i] & 0xFF];
            component = (component + 1) % tables.length;
        }
        len = got;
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
}
