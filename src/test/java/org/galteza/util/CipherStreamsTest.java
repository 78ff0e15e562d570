package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CipherStreamsTest {

    private static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void rc4MatchesJavaxCrypto() throws Exception {
        byte[] key = bytes(21, 1), data = bytes(1000, 2);
        // The key starts at offset 3, as the callers pass it
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 3, 16, "ARCFOUR"));
        byte[] expected = c.doFinal(data);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        OutputStream out = new ARC4OutputStream(bout, key, 3, 16);
        out.write(data, 0, 10);
        out.write(data[10]);
        out.write(data, 11, data.length - 11);
        out.close();
        assertArrayEquals(expected, bout.toByteArray());

        byte[] back = new ARC4InputStream(new ByteArrayInputStream(expected), key, 3, 16).readAllBytes();
        assertArrayEquals(data, back);
    }

    @Test
    void aesMatchesJavaxCrypto() throws Exception {
        byte[] key = bytes(16, 3), data = bytes(1000, 4);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        OutputStream out = new AESOutputStream(bout, key, 0, 16);
        out.write(data);
        out.close();
        byte[] enc = bout.toByteArray();
        // The IV comes first, then the CBC/PKCS5 ciphertext
        assertEquals(16 + 1008, enc.length);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(enc, 0, 16));
        assertArrayEquals(data, c.doFinal(enc, 16, enc.length - 16));

        byte[] iv = bytes(16, 5);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] theirs = c.doFinal(data);
        byte[] withIv = Arrays.copyOf(iv, 16 + theirs.length);
        System.arraycopy(theirs, 0, withIv, 16, theirs.length);
        assertArrayEquals(data, new AESInputStream(new ByteArrayInputStream(withIv), key, 0, 16).readAllBytes());
    }
}
