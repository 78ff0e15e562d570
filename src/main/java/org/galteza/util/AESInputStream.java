package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * An InputStream that decrypts what is read from it with AES in CBC mode and PKCS#5 padding,
 * as PDF does: the stream starts with the 16-byte initialization vector.
 */
public class AESInputStream extends CipherInputStream {

    /**
     * @param in the stream to read the encrypted bytes from
     * @param key the array holding the key
     * @param off where the key starts in the array
     * @param len the length of the key: 16, 24 or 32
     */
    public AESInputStream(InputStream in, byte[] key, int off, int len) throws IOException {
        super(in, AESOutputStream.cipher(key, off, len, readIV(in), Cipher.DECRYPT_MODE));
    }

    private static byte[] readIV(InputStream in) throws IOException {
        byte[] iv = new byte[16];
        int n = 0;
        while (n < 16) {
            int c = in.read(iv, n, 16-n);
            if (c < 0) {
                throw new IOException("No AES initialization vector");
            }
            n += c;
        }
        return iv;
    }
}
