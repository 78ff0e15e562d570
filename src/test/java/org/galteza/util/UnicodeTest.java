package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UnicodeTest {

    @Test
    void combinesSurrogates() {
        assertEquals(0x1F600, Unicode.fromUTF16(0xD83D, 0xDE00));
    }

    @Test
    void findsPrivateUse() {
        assertTrue(Unicode.isPrivateUse(0xE000));
        assertTrue(Unicode.isPrivateUse(0xF0000));
        assertFalse(Unicode.isPrivateUse('A'));
    }
}
