package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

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
}
