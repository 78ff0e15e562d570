package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A two-byte encoding for CID-keyed fonts: each character is written as the two-byte
 * code of its CID, and a ToUnicode CMap is built from the codes written.
 */
class CIDEncoding extends TwoByteFontEncoding {

    /**
     * Maps Unicode characters to glyphs and glyphs to CIDs.
     */
    abstract class CIDMapping {

        /** Return the glyph of the Unicode character, 0 if none. */
        abstract int getGlyph(int unicode);

        /** Return the CID of the glyph. */
        abstract int getCid(int glyph);

        /** Return the highest CID of each range of CIDs. */
        abstract int[] getLastCids();
    }

    private final CMap toUnicode;
    private CIDMapping mapping;

    /**
     * Create an encoding from the CMap of the font and the CMap of its glyph names (may be null).
     */
    CIDEncoding(CMap cmap, CMap toUnicode) {
        super(cmap);
        this.toUnicode = toUnicode == null ? new CMap() : toUnicode;
    }

    void setMapping(CIDMapping mapping) {
        this.mapping = mapping;
    }

    public int unicodeToGID(int ch) {
        return mapping.getGlyph(ch);
    }

    public boolean isDefined(int ch) {
        return mapping.getGlyph(ch) != 0;
    }

    public CMap getCMap() {
        return toUnicode;
    }

    public boolean isUtf16() {
        return false;
    }

    public void write(char[] chars, int off, int len, OutputStream out) throws IOException {
        for (int i = off; i < off + len; i++) {
            int ch = chars[i];
            String text = String.valueOf(chars[i]);
            if (ch >= 0xd800 && ch <= 0xdbff && i + 1 < off + len) {
                ch = Character.toCodePoint(chars[i], chars[i + 1]);
                text = new String(chars, i++, 2);
            }
            writeGlyph(mapping.getGlyph(ch), text, out);
        }
    }

    /**
     * Write a glyph as the two-byte code of its CID, and mark the CID used.
     * @param text the text the glyph stands for in the ToUnicode CMap, or null for none
     */
    void writeGlyph(int glyph, String text, OutputStream out) throws IOException {
        int cid = mapping.getCid(glyph);
        if (text != null) {
            toUnicode.addUnicode(cid, text);
        }
        used.set(cid);
        out.write(cid >> 8);
        out.write(cid);
    }
}
