/*
 * Round-trips data through LZWOutputStream and LZWInputStream, and checks the exact codes the
 * encoder writes first. Repetitive text exercises multi-byte string codes, 100000 random bytes
 * fill the code table, and a single byte shows the clear and end codes.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

class LZWStreamTest {

    private static byte[] roundTrip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LZWOutputStream lzw = new LZWOutputStream(out);
        lzw.write(data);
        lzw.close();
        // The reader starts with 9-bit codes, the width shown in clearCodeComesFirst.
        InputStream in = new LZWInputStream(new ByteArrayInputStream(out.toByteArray()), 9, (byte)0);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int n;
        // read returns -1 at the end, and the loop collects chunks of up to 1000 bytes until then.
        while ((n=in.read(buf))>=0) {
            back.write(buf, 0, n);
        }
        return back.toByteArray();
    }

    @Test
    void repetitiveDataSurvivesRoundTrip() throws IOException {
        byte[] data = "TOBEORNOTTOBEORTOBEORNOT#TOBEORNOTTOBEORTOBEORNOT".getBytes("US-ASCII");
        assertArrayEquals(data, roundTrip(data));
    }

    @Test
    void randomDataThatFillsTheTableSurvivesRoundTrip() throws IOException {
        byte[] data = new byte[100000];
        // The fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        assertArrayEquals(data, roundTrip(data));
    }

    @Test
    void clearCodeComesFirst() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LZWOutputStream lzw = new LZWOutputStream(out);
        lzw.write(7);
        lzw.close();
        // 9-bit codes 256 (clear), 7, 257 (end): 100000000 000000111 100000001, zero padded
        assertArrayEquals(new byte[] { (byte)0x80, 0x01, (byte)0xE0, 0x20 }, out.toByteArray());
    }
}
