package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * A glyph vector of text in one style: one glyph a character, each the glyph the font's
 * encoding gives it, measured with the style's kerning settings. No shaping is done.
 */
class TextGlyphVector extends PDFGlyphVector {

    private final String text;

    TextGlyphVector(PDFStyle style, String text, Locale locale) {
        super(style, style.getFont(), locale);
        this.text = text;
        int n = text.codePointCount(0, text.length());
        glyphs = new Glyph[n];
        for (int i = 0, p = 0; i < n; i++) {
            int uni = text.codePointAt(p);
            glyphs[i] = new Glyph(uni, style.getFont().getEncoding().unicodeToGID(uni));
            p += Character.charCount(uni);
        }
        off = 0;
        len = n;
        prepare();
    }

    void prepare() {
        basewidth = style.getTextLength(text);
        String trimmed = text.replaceAll("\\s+$", "");
        trimwidth = style.getTextLength(trimmed);
        numspaces = 0;
        for (int i = 0; i < text.length(); i++) {
            numspaces += text.charAt(i) == ' ' ? 1 : 0;
        }
    }

    /**
     * Write the text as a TJ operator in the font re, with the letter and, if justify is
     * set, word spacing of this vector.
     */
    void write(OutputStream out, boolean justify, PDFFont re) throws IOException {
        float size = style.getFontSize();
        char[] chars = text.toCharArray();
        try {
            re.writeKernedText(chars, 0, chars.length, (style.getTrackKerning() + tc * 1000 / size), justify ? tw * 1000 / size : 0, out, locale, kerned);
        } catch (FontException e) {
            throw PDFObject.wrapException(e);
        }
    }

    /**
     * Return the part of the text that starts at or after the width from (end false), or
     * that ends at or before it (end true).
     */
    PDFGlyphVector subset(float from, boolean end) {
        int i = 0;
        if (end) {
            while (i < text.length() && style.getTextLength(text.substring(0, i + 1)) <= from) {
                i++;
            }
            return new TextGlyphVector(style, text.substring(0, i), locale);
        }
        while (i < text.length() && style.getTextLength(text.substring(0, i)) < from) {
            i++;
        }
        return new TextGlyphVector(style, text.substring(i), locale);
    }
}
