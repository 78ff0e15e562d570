package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * A two-byte encoding whose codes are the UTF-16 values of the text, as used by the
 * UCS-2 CMaps of the standard CJK fonts.
 */
class Utf16FontEncoding implements FontEncoding {

    private final CMap cmap;
    private final BitSet used = new BitSet();
    private PDFFont font, owner;

    Utf16FontEncoding(CMap cmap) {
        this.cmap = cmap;
    }

    CMap getFontCMap() {
        return cmap;
    }

    public void setFont(PDFFont font) {
        this.font = font;
    }

    public void setOwner(PDFFont font) {
        this.owner = font;
    }

    public int unicodeToGID(int ch) {
        return ch;
    }

    public boolean isDefined(int ch) {
        return ch > 0 && ch <= cmap.getMaxCID();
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

    public CMap getCMap() {
        return null;
    }

    public boolean isUtf16() {
        return true;
    }

    public void write(char[] chars, int off, int len, OutputStream out) throws IOException {
        for (int i = off; i < off + len; i++) {
            used.set(chars[i]);
            out.write(chars[i] >> 8);
            out.write(chars[i]);
        }
    }
}
