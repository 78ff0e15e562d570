package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decrypts what is read from it with the RC4 stream cipher.
 */
public class ARC4InputStream extends FilterInputStream {

    private final ARC4OutputStream cipher;

    /**
     * @param in the stream to read the encrypted bytes from
     * @param key the array holding the key
     * @param off where the key starts in the array
     * @param len the length of the key
     */
    public ARC4InputStream(InputStream in, byte[] key, int off, int len) {
        super(in);
        cipher = new ARC4OutputStream(null, key, off, len);
    }

    public int read() throws IOException {
        int c = in.read();
        return c < 0 ? c : (c ^ cipher.next()) & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        for (int i=0;i<n;i++) {
            b[off+i] ^= cipher.next();
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() >= 0) {
            i++;
        }
        return i;
    }

    public boolean markSupported() {
        return false;
    }
}
