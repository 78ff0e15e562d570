/*
 * Packs pseudo-random data with RLEOutputStream and unpacks it with PackBitsDecoder, checking that
 * every byte comes back unchanged.
 */
package org.galteza.tiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import org.galteza.util.RLEOutputStream;
import org.junit.jupiter.api.Test;

class PackBitsTest {

    private static byte[] pack(byte[] data, int rowLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RLEOutputStream rle = new RLEOutputStream(out, rowLength);
        rle.write(data);
        rle.close();
        return out.toByteArray();
    }

    @Test
    void mixedRunsSurviveRoundTrip() throws IOException {
        byte[] data = new byte[5000];
        Random r = new Random(3);
        for (int i=0;i<data.length;i++) {
            // About four bytes in five take the value i/300, which gives runs of up to 300 equal
            // bytes; the rest are random literals that break those runs.
            data[i] = (byte)(r.nextInt(5) == 0 ? r.nextInt() : i / 300);
        }
        // The 5000 bytes at a row length of 250 make 20 rows for the encoder.
        assertArrayEquals(data, PackBitsDecoder.unpack(new ByteArrayInputStream(pack(data, 250))));
    }
}
