package org.galteza.pdf2;

import java.util.BitSet;

/**
 * A two-byte encoding named by the CMap of its font, whose codes are the glyph numbers.
 */
abstract class TwoByteFontEncoding implements FontEncoding {

    final CMap cmap;
    final BitSet used = new BitSet();

    TwoByteFontEncoding(CMap cmap) {
        this.cmap = cmap;
    }

    public void setFont(PDFFont font) {
    }

    public void setOwner(PDFFont font) {
    }

    public int getGID(int code) {
        return code;
    }

    public String getGlyphName(int code, boolean strict) {
        return null;
    }

    public BitSet getUsed() {
        return used;
    }

    public PDFObject getEncodingObject() {
        return PDFName.valueOf(cmap.getName());
    }
}
