package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Map;

import org.galteza.util.SparseArray;

/**
 * A one-byte encoding: each of 256 codes stands for one Unicode character and one glyph.
 */
class SingleByteEncoding implements FontEncoding {

    /** The characters of WinAnsiEncoding's codes 0x80 to 0x9F; 0 where a code is unused. */
    private static final char[] WINANSI_80 = {
        0x20AC, 0, 0x201A, 0x0192, 0x201E, 0x2026, 0x2020, 0x2021, 0x02C6, 0x2030, 0x0160, 0x2039, 0x0152, 0, 0x017D, 0,
        0, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014, 0x02DC, 0x2122, 0x0161, 0x203A, 0x0153, 0, 0x017E, 0x0178
    };

    private final String baseEncoding;
    private final char[] unicodes;
    private final int[] gids;
    private final String[] glyphNames;
    private final BitSet used = new BitSet(256);
    private PDFFont font, owner;

    /**
     * As above, with the name of the base encoding, such as "WinAnsiEncoding", written as the
     * font's Encoding, or null to write none.
     */
    SingleByteEncoding(String baseEncoding, char[] unicodes, int[] gids, String[] glyphNames) {
        this.baseEncoding = baseEncoding;
        this.unicodes = unicodes;
        this.gids = gids;
        this.glyphNames = glyphNames;
    }

    /**
     * Return the characters of WinAnsiEncoding, indexed by code.
     */
    static char[] winAnsi() {
        char[] c = new char[256];
        for (int i = 32; i < 256; i++) {
            c[i] = (char)i;
        }
        c[127] = 0;
        System.arraycopy(WINANSI_80, 0, c, 0x80, 32);
        c[0xAD] = 0x2D;
        return c;
    }

    /**
     * Create the encoding of a CFF font from its built-in encoding (the glyph of each code),
     * its glyph names and the text of each glyph name.
     */
    static SingleByteEncoding fromCFF(int[] codeToGlyph, String[] glyphNames, Map<String,String> nameToText) {
        char[] unicodes = new char[256];
        String[] names = new String[256];
        for (int c = 0; c < 256; c++) {
            int g = codeToGlyph[c];
            if (g != 0) {
                names[c] = glyphNames[g];
                String text = names[c] == null ? null : nameToText.get(names[c]);
                unicodes[c] = text == null ? (char)c : text.charAt(0);
            }
        }
        return new SingleByteEncoding(null, unicodes, codeToGlyph, names);
    }

    /**
     * Create the encoding of a TrueType font from the glyph of each code, the glyph of each
     * character, the name of each glyph (by glyph) and the base encoding (null for a symbolic font).
     */
    static SingleByteEncoding fromTrueType(int[] codeToGlyph, SparseArray<Integer> unicodeToGlyph, String[] glyphNames, String baseEncoding) {
        char[] unicodes = new char[256];
        char[] base = baseEncoding == null ? null : winAnsi();
        String[] names = new String[256];
        for (SparseArray.Iterator<Integer> it = unicodeToGlyph.iterator(); it.next(); ) {
            int ch = it.getKey(), g = it.getValue();
            for (int c = 0; c < 256; c++) {
                // The character is at the code the base encoding gives it, or for a symbolic font at its own value
                if (g != 0 && codeToGlyph[c] == g && (base == null ? c == ch : base[c] == ch)) {
                    unicodes[c] = (char)ch;
                    names[c] = g < glyphNames.length ? glyphNames[g] : null;
                }
            }
        }
        return new SingleByteEncoding(baseEncoding, unicodes, codeToGlyph, names);
    }

    public void setFont(PDFFont font) {
        this.font = font;
    }

    public void setOwner(PDFFont font) {
        this.owner = font;
    }

    /**
     * Return the code of the Unicode character, or -1.
     */
    int toCode(int ch) {
        if (ch > 0 && ch < 256 && unicodes[ch] == ch) {
            return ch;
        }
        for (int i = 1; i < 256; i++) {
            if (unicodes[i] == ch && ch != 0) {
                return i;
            }
        }
        return -1;
    }

    public int unicodeToGID(int ch) {
        int code = toCode(ch);
        return code < 0 ? 0 : gids[code] < 0 ? code : gids[code];
    }

    public boolean isDefined(int ch) {
        return toCode(ch) >= 0;
    }

    public int getGID(int code) {
        return unicodes[code] == 0 ? 0 : gids[code];
    }

    public String getGlyphName(int code, boolean strict) {
        if (glyphNames != null && glyphNames[code] != null) {
            return glyphNames[code];
        }
        return strict || unicodes[code] == 0 ? null : String.valueOf(unicodes[code]);
    }

    /**
     * Return the codes written so far.
     */
    public BitSet getUsed() {
        return used;
    }

    /**
     * Return the codes that stand for a character.
     */
    BitSet getDefinedCodes() {
        BitSet defined = new BitSet(256);
        for (int i = 0; i < 256; i++) {
            if (unicodes[i] != 0) {
                defined.set(i);
            }
        }
        return defined;
    }

    /**
     * Mark the codes as written.
     */
    void markUsed(BitSet codes) {
        used.or(codes);
    }

    public PDFObject getEncodingObject() {
        return baseEncoding == null ? null : PDFName.valueOf(baseEncoding);
    }

    public CMap getCMap() {
        return null;
    }

    public boolean isUtf16() {
        return false;
    }

    public void write(char[] chars, int off, int len, OutputStream out) throws IOException {
        for (int i = off; i < off + len; i++) {
            int code = toCode(chars[i]);
            if (code >= 0) {
                used.set(code);
                out.write(code);
            }
        }
    }
}
