package org.galteza.pdf2;

/**
 * Tests on runs of glyphs.
 */
final class GlyphUtils {

    private GlyphUtils() {
    }

    /**
     * Return true if each glyph of the run stands for one character and none is moved from
     * its place, so the run can be written as plain text.
     */
    static boolean isSimple(Glyph[] glyphs, int off, int len) {
        for (int i = off; i < off + len; i++) {
            Glyph g = glyphs[i];
            if (g.uni < 0 || g.xoff != 0 || g.yoff != 0 || g.xadvance != 0) {
                return false;
            }
        }
        return true;
    }
}
