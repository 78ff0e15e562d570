/*
 * Tests of FontTables. One test builds a minimal font in memory from cmap, GSUB and GPOS tables
 * and checks that layout applies ligatures and kerning as those features are switched on and off.
 * The other subsets an installed TrueType font and loads the result with java.awt.Font.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.BitSet;

import org.galteza.util.BackedInputStream;
import org.junit.jupiter.api.Test;

class FontTablesTest {

    // The 16-bit words of a GSUB or GPOS table of one feature, whose one lookup has one subtable
    private static int[] layoutTable(String feature, int type, int... subtable) {
        // Nineteen fixed header words come first, with the feature tag packed two characters to a
        // word and the lookup type as given; the subtable words are copied in from index 19.
        int[] t = Arrays.copyOf(new int[] { 1, 0, 10, 12, 26, 0, 1, feature.charAt(0) << 8 | feature.charAt(1), feature.charAt(2) << 8 | feature.charAt(3),
            8, 0, 1, 0, 1, 4, type, 0, 1, 8 }, 19 + subtable.length);
        System.arraycopy(subtable, 0, t, 19, subtable.length);
        return t;
    }

    // A font file of tables, each given as its tag and its 16-bit words
    private static byte[] font(Object... tables) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(0x10000);
        d.writeShort(tables.length / 2);
        // The six bytes of searchRange, entrySelector and rangeShift are left zero.
        d.write(new byte[6]);
        // Data starts after the 12-byte header and a 16-byte directory entry for each table, which
        // is 12 + 8 * tables.length because the array holds two items per table. With three tables
        // the first starts at 60, and each later offset grows by the previous table's length of
        // two bytes per word.
        for (int i = 0, offset = 12 + 8 * tables.length; i < tables.length; offset += 2 * ((int[])tables[i + 1]).length, i += 2) {
            d.writeBytes((String)tables[i]);
            d.writeInt(0);
            d.writeInt(offset);
            d.writeInt(2 * ((int[])tables[i + 1]).length);
        }
        for (int i = 1; i < tables.length; i += 2) {
            for (int w : (int[])tables[i]) {
                d.writeShort(w);
            }
        }
        return out.toByteArray();
    }

    @Test
    void laysOutTheLigaturesAndKerningOfTheFeaturesOn() throws IOException {
        // f, g, h and i are glyphs 1 to 4; f i makes the ligature 5, which kerns -50 before g
        FontTables tables = new FontTables(new ByteArrayInputStream(font(
            "cmap", new int[] { 0, 1, 3, 1, 0, 12, 6, 18, 0, 'f', 4, 1, 2, 3, 4 },
            "GSUB", layoutTable("liga", 4, 1, 8, 1, 14, 1, 1, 1, 1, 4, 5, 2, 4),
            "GPOS", layoutTable("kern", 2, 1, 12, 4, 0, 1, 18, 1, 1, 5, 1, 2, -50))), 0);
        PDFStyle style = new PDFStyle();
        style.setFontFeature("opentype.liga", true);
        style.setFontFeature("opentype.kern", true);
        Glyph[] glyphs = tables.layout("fig", style);
        assertEquals(2, glyphs.length);
        assertEquals(5, glyphs[0].gid);
        assertEquals(-1, glyphs[0].uni);
        // The ligature stands for two characters, so it has no single code point, and its xadvance
        // carries the -50 kern before g.
        assertEquals(-50, glyphs[0].xadvance);
        assertEquals(2, glyphs[1].gid);

        style.setFontFeature("opentype.liga", false);
        glyphs = tables.layout("fig", style);
        assertEquals(3, glyphs.length);
        // With liga off, f stays a separate glyph, and the kerning pair is only for the ligature,
        // so f gets no adjustment.
        assertEquals(0, glyphs[0].xadvance);

        assertThrows(IOException.class, () -> new FontTables(new ByteArrayInputStream("not a font".getBytes()), 0));
    }

    @Test
    void subsetKeepsTheGlyphsUsedWithTheirIds() throws Exception {
        File file = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        // The test is skipped, not failed, where that system font is absent.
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
        // The subset keeps the original glyph id for A instead of renumbering it, and the outline
        // is not empty, so the glyph data was copied along.
        assertEquals(tables.getGlyphIndex('A'), v.getGlyphCode(0));
        assertFalse(v.getGlyphOutline(0).getBounds2D().isEmpty());
    }
}
