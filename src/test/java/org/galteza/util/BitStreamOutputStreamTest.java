/*
 * Writes ten bits one at a time and checks that they are packed high bit first, with the last byte
 * padded with zeros on close.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class BitStreamOutputStreamTest {

    @Test
    void bitsArePackedHighFirstAndPaddedWithZeros() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitStreamOutputStream bits = new BitStreamOutputStream(out);
        boolean[] b = { true, false, true, true, false, false, false, true, true, true };
        for (int i=0;i<b.length;i++) {
            bits.write(b[i]);
        }
        bits.close();
        // The first eight bits, 1011 0001, make 0xB1; the last two, 11, padded with six zeros make
        // 1100 0000, which is 0xC0.
        assertArrayEquals(new byte[] { (byte)0xB1, (byte)0xC0 }, out.toByteArray());
    }
}
