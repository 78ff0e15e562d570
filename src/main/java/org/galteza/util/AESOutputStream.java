package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An OutputStream that encrypts what is written to it with AES in CBC mode and PKCS#5 padding,
 * as PDF does: the stream starts with the random 16-byte initialization vector.
 */
public class AESOutputStream extends CipherOutputStream {

    /**
     * @param out the stream to write the encrypted bytes to
     * @param key the array holding the key
     * @param off where the key starts in the array
     * @param len the length of the key: 16, 24 or 32
     */
    public AESOutputStream(OutputStream out, byte[] key, int off, int len) throws IOException {
        this(out, key, off, len, randomIV());
    }

    private AESOutputStream(OutputStream out, byte[] key, int off, int len, byte[] iv) throws IOException {
        super(writeIV(out, iv), cipher(key, off, len, iv));
    }

    private static byte[] randomIV() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    private static OutputStream writeIV(OutputStream out, byte[] iv) throws IOException {
        out.write(iv);
        return out;
    }

    static Cipher cipher(byte[] key, int off, int len, byte[] iv, int mode) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, off, len, "AES"), new IvParameterSpec(iv));
            return c;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(byte[] key, int off, int len, byte[] iv) {
        return cipher(key, off, len, iv, Cipher.ENCRYPT_MODE);
    }
}
