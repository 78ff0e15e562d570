package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that encrypts what is written to it with the RC4 stream cipher. RC4 is its own
 * inverse, so this also decrypts.
 */
public class ARC4OutputStream extends FilterOutputStream {

    private final byte[] state = new byte[256];
    private int x, y;

    /**
     * @param key the key, or null for a stream that is {@link #reset} before it is used
     */
    public ARC4OutputStream(OutputStream out, byte[] key) {
        this(out, key, 0, key == null ? 0 : key.length);
    }

    /**
     * @param out the stream to write the encrypted bytes to
     * @param key the array holding the key
     * @param off where the key starts in the array
     * @param len the length of the key
     */
    public ARC4OutputStream(OutputStream out, byte[] key, int off, int len) {
        super(out);
        if (key != null) {
            reset(out, key, off, len);
        }
    }

    /**
     * Start again, writing to another stream with another key, so one object serves for many.
     */
    public void reset(OutputStream out, byte[] key, int off, int len) {
        this.out = out;
        x = y = 0;
        for (int i=0;i<256;i++) {
            state[i] = (byte)i;
        }
        for (int i=0, j=0;i<256;i++) {
            j = (j + state[i] + key[off + i%len]) & 0xFF;
            byte t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
    }

    /**
     * Return the next byte of the key stream.
     */
    int next() {
        x = (x+1) & 0xFF;
        y = (y + state[x]) & 0xFF;
        byte t = state[x];
        state[x] = state[y];
        state[y] = t;
        return state[(state[x] + state[y]) & 0xFF];
    }

    public void write(int b) throws IOException {
        out.write(b ^ next());
    }

    public void write(byte[] b, int off, int len) throws IOException {
        byte[] c = new byte[len];
        for (int i=0;i<len;i++) {
            c[i] = (byte)(b[off+i] ^ next());
        }
        out.write(c, 0, len);
    }
}
