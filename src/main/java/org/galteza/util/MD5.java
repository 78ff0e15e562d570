package org.galteza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the MD5 digest of the bytes passed to its <code>update</code> methods.
 */
public class MD5 {

    private final MessageDigest md;

    /**
     * Create a new MD5 digest.
     */
    public MD5() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Add the byte <code>b</code> to the digest.
     */
    public void update(int b) {
        md.update((byte)b);
    }

    /**
     * Add the bytes of <code>b</code> to the digest.
     */
    public void update(byte[] b) {
        md.update(b);
    }

    /**
     * Add <code>len</code> bytes of <code>b</code>, starting at <code>off</code>, to the digest.
     */
    public void update(byte[] b, int off, int len) {
        md.update(b, off, len);
    }

    /**
     * Return the 16-byte digest of the bytes added, and start again as by {@link #reset}.
     */
    public byte[] getValue() {
        return md.digest();
    }

    /**
     * Discard the bytes added so far.
     */
    public void reset() {
        md.reset();
    }

}
