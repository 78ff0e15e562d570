package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.BitSet;

import org.galteza.util.BackedInputStream;
import org.junit.jupiter.api.Test;

class FontTablesTest {

    @Test
    void rebuiltFontProgramLoadsWithTheSameGlyphs() throws Exception {
        File file = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        assumeTrue(file.exists());
        FontTables tables;
        try (InputStream in = new FileInputStream(file)) {
            tables = new FontTables(in, 0);
        }
        Font font = Font.createFont(Font.TRUETYPE_FONT, tables.getFontProgram(null));
        assertEquals(tables.getNumGlyphs(), font.getNumGlyphs());
        assertEquals(font.createGlyphVector(new java.awt.font.FontRenderContext(null, false, false), "A").getGlyphCode(0),
            tables.getGlyphIndex('A'));
    }

    @Test
    void subsetKeepsTheGlyphsUsedWithTheirIds() throws Exception {
        File file = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        assumeTrue(file.exists());
        FontTables tables;
        try (InputStream in = new FileInputStream(file)) {
            tables = new FontTables(in, 0);
        }
        BitSet glyphs = new BitSet();
        glyphs.set(tables.getGlyphIndex('A'));
        glyphs.set(tables.getGlyphIndex('b'));
        BackedInputStream program = tables.getFontProgram(glyphs);
        assertTrue(program.length() < file.length() / 4);
        Font font = Font.createFont(Font.TRUETYPE_FONT, program);
        java.awt.font.GlyphVector v = font.createGlyphVector(new java.awt.font.FontRenderContext(null, false, false), "A");
        assertEquals(tables.getGlyphIndex('A'), v.getGlyphCode(0));
        assertFalse(v.getGlyphOutline(0).getBounds2D().isEmpty());
    }
}
