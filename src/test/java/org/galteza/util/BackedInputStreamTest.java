/*
 * Checks positioning in BackedInputStream and SemiSeekableInputStream: searching forwards and
 * backwards within a limit, seek and tell, duplicates that keep their own position, and seeking
 * back inside a fixed ring buffer over a stream that cannot itself seek.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BackedInputStreamTest {

    private static byte[] bytes(String s) {
        // ISO-8859-1 maps each character to exactly one byte, so string offsets equal stream
        // offsets.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void searchMovesToMatchForwardsAndBackwards() throws Exception {
        BackedInputStream in = BackedInputStream.getInstance(bytes("%PDF-1.4 aab startxref 99 %%EOF"));
        assertTrue(in.search(bytes("ab")));
        // In "%PDF-1.4 aab", "ab" starts at offset 10, and a successful search leaves the position
        // at the start of the match.
        assertEquals(10, in.tell());
        in.seek(in.length() - 5);
        // The length is 31, so the search starts at 26. The negative limit searches backwards for
        // up to 24 bytes, down to offset 2, and finds "startxref" at 13.
        assertTrue(in.search(bytes("startxref"), -24));
        assertEquals(13, in.tell());
        // "%PDF" is 13 bytes behind, beyond the 5-byte backward range, so the search fails and
        // leaves the position where it was.
        assertFalse(in.search(bytes("%PDF"), -5));
        assertEquals(13, in.tell());
        in.seek(0);
        assertEquals('%', in.read());
        assertEquals(1, in.tell());
    }

    @Test
    void duplicateKeepsItsOwnPosition() throws Exception {
        BackedInputStream in = BackedInputStream.getInstance(bytes("0123456789"));
        in.seek(3);
        // The duplicate starts at the original's position, 3, and after that each stream moves on
        // its own.
        BackedInputStream dup = in.duplicate();
        dup.seek(8);
        assertEquals('3', in.read());
        assertEquals('8', dup.read());
        assertEquals(4, in.tell());
        assertEquals(9, dup.tell());
    }

    @Test
    void semiSeekableStreamSeeksBackWithinItsBuffer() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)i;
        SemiSeekableInputStream in = new SemiSeekableInputStream(new ByteArrayInputStream(data), 16);
        in.seek(40);
        assertEquals(40, in.read());
        // Reading byte 40 passed through bytes 0 to 40, and the 16-slot ring still holds bytes 25
        // to 40, so offset 30 can be reached again.
        in.seek(30);
        assertEquals(30, in.tell());
        assertEquals(30, in.read());
        // Bytes 31 and 32 are read big-endian: 0x1F and 0x20.
        assertEquals(0x1F20, in.readUShort());
        // The ring of 16 now ends at slot 9: reading back from 30 wraps round its end
        in.seek(30);
        byte[] buf = new byte[6];
        assertEquals(6, in.read(buf, 0, 6));
        assertArrayEquals(new byte[] { 30, 31, 32, 33, 34, 35 }, buf);
    }
}
