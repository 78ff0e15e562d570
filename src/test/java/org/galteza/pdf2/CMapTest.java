package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class CMapTest {

    @Test
    void writtenToUnicodeReadsBack() throws Exception {
        CMap cmap = new CMap();
        cmap.addUnicode(3, "A");
        cmap.addUnicode(0x1F, "fi");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cmap.write(out);
        CMap read = new CMap();
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("A", read.getUnicode(3));
        assertEquals("fi", read.getUnicode(0x1F));
        assertEquals("Adobe-Identity-UCS", read.getName());
    }
}
