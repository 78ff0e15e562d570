package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * A glyph vector of text in one style, measured with the style's kerning settings: one glyph a
 * character, each the glyph the font's encoding gives it, or, with the "opentype" feature on
 * and a two-byte OpenType font, the glyphs that the lookups of the font's features on in the style lay out.
 */
class TextGlyphVector extends PDFGlyphVector {

    private final String text;
    private final boolean shaped;

    TextGlyphVector(PDFStyle style, String text, Locale locale) {
        super(style, style.getFont(), locale);
        this.text = text;
        shaped = style.getFontFeature("opentype") && style.getFont() instanceof OpenTypeFont && style.getFont().getEncoding() instanceof CIDEncoding;
        if (shaped) {
            glyphs = ((OpenTypeFont)style.getFont()).tables.layout(text, style);
        } else {
            glyphs = new Glyph[text.codePointCount(0, text.length())];
            for (int i = 0, p = 0; i < glyphs.length; i++) {
                int uni = text.codePointAt(p);
                glyphs[i] = new Glyph(uni, style.getFont().getEncoding().unicodeToGID(uni));
                p += Character.charCount(uni);
            }
        }
        off = 0;
        len = glyphs.length;
        prepare();
    }

    void prepare() {
        if (shaped) {
            int n = len;
            while (n > 0 && glyphs[n - 1].uni >= 0 && Character.isWhitespace(glyphs[n - 1].uni)) {
                n--;
            }
            basewidth = getShapedWidth(len);
            trimwidth = getShapedWidth(n);
        } else {
            basewidth = style.getTextLength(text);
            String trimmed = text.replaceAll("\\s+$", "");
            trimwidth = style.getTextLength(trimmed);
        }
        numspaces = 0;
        for (int i = 0; i < text.length(); i++) {
            numspaces += text.charAt(i) == ' ' ? 1 : 0;
        }
    }

    /*
     * The width in points of the first n shaped glyphs: their advances and adjustments, the track
     * kerning and, if kerned, the font's kerning of each pair
     */
    private float getShapedWidth(int n) {
        float width = 0;
        for (int i = 0; i < n; i++) {
            width += getFont().getGlyphWidth(glyphs[i].gid) + glyphs[i].xadvance + style.getTrackKerning();
            if (kerned && i > 0) {
                width += getFont().getGlyphKerning(glyphs[i - 1].gid, glyphs[i].gid);
            }
        }
        return width * style.getFontSize() / 1000;
    }

    /**
     * Write the text as a TJ operator in the font re, with the letter and, if justify is
     * set, word spacing of this vector; shaped text is written as the glyphs laid out.
     */
    void write(OutputStream out, boolean justify, PDFFont re) throws IOException {
        float size = style.getFontSize();
        if (shaped) {
            writeGlyphs(out, style.getTrackKerning() + tc * 1000 / size, justify ? tw * 1000 / size : 0, (CIDEncoding)re.getEncoding());
            return;
        }
        char[] chars = text.toCharArray();
        try {
            re.writeKernedText(chars, 0, chars.length, (style.getTrackKerning() + tc * 1000 / size), justify ? tw * 1000 / size : 0, out, locale, kerned);
        } catch (FontException e) {
            throw PDFObject.wrapException(e);
        }
    }

    /*
     * Write the shaped glyphs as a TJ operator of the codes of their CIDs, each moved by its
     * adjustments, the spacing and, if kerned, the font's kerning of each pair, as they are
     * measured; a glyph placed above or below the baseline is written with the text rise set
     * for it alone
     */
    private void writeGlyphs(OutputStream out, float spacing, float wordSpacing, CIDEncoding encoding) throws IOException {
        OutputStream codes = PDFString.asciiStream(out);
        float move = 0;
        out.write('[');
        for (int i = off; i < off + len; i++) {
            Glyph g = glyphs[i];
            move += g.xoff + (kerned && i > off ? getFont().getGlyphKerning(glyphs[i - 1].gid, g.gid) : 0);
            if (g.yoff != 0) {
                PDFObject.write("] TJ " + new PDFNumber(g.yoff * style.getFontSize() / 1000) + " Ts [", out);
            }
            if (move != 0) {
                PDFObject.write(new PDFNumber(-move) + " ", out);
            }
            out.write('(');
            encoding.writeGlyph(g.gid, g.uni < 0 ? null : new String(Character.toChars(g.uni)), codes);
            out.write(')');
            if (g.yoff != 0) {
                PDFObject.write("] TJ 0 Ts [", out);
            }
            move = g.xadvance - g.xoff + spacing + (g.uni == ' ' ? wordSpacing : 0);
        }
        PDFObject.write(new PDFNumber(-move) + "] TJ", out);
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
