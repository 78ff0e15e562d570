package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;
import java.util.Map;

/**
 * Reads a page's content stream for a {@link PageExtractor}: each string of text shown is added
 * to the extractor with its box, font, size and colour, and each image drawn, inline or as an
 * XObject, is added with its corners. The reading itself is done by {@link ContentStreamReader}.
 */
final class ContentStreamParser extends ContentStreamReader {

    private PageExtractor extractor;

    /**
     * @param options the options of the caller
     * @param listener where each glyph shown is reported, or null
     */
    ContentStreamParser(Map options, TextListener listener) {
        super(options, listener);
    }

    /**
     * Set the extractor that the text and images read are added to.
     */
    void setPageExtractor(PageExtractor extractor) {
        this.extractor = extractor;
    }

    /**
     * Glyphs with no width in the font dictionary take the width from the font itself.
     */
    float getWidth(PDFDictionary font, int code, String chars) {
        float w = super.getWidth(font, code, chars);
        if (w == 0 && font instanceof PDFFont && chars.length() > 0) {
            w = ((PDFFont)font).getCharWidth(chars.charAt(0));
        }
        return w;
    }

    void showText(String text, float[] c, float fontSize, PDFDictionary font, Paint color, float[] offsets) {
        if (extractor != null) {
            extractor.addText(text, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], fontSize, font instanceof PDFFont ? (PDFFont)font : null, color, offsets);
        }
    }

    void showImage(PDFStream image, float[] c, Paint color) throws IOException {
        if (extractor != null) {
            addImage(image instanceof PDFImage ? (PDFImage)image : new PDFImage(image), image, c, color);
        }
    }

    void showInlineImage(PDFDictionary dict, byte[] data, float[] c, Paint color) throws IOException {
        if (extractor != null) {
            addImage(new PDFImage(dict, this, data), dict, c, color);
        }
    }

    /*
     * A stencil mask (ImageMask true, IM in an inline image) is painted in the fill colour.
     */
    private void addImage(PDFImage image, PDFDictionary dict, float[] c, Paint color) {
        PDFObject mask = dict.has("ImageMask") ? dict.get("ImageMask") : dict.get("IM");
        boolean stencil = mask instanceof PDFBoolean && ((PDFBoolean)mask).booleanValue();
        Color matte = stencil && color instanceof Color ? (Color)color : null;
        extractor.addImage(image, matte, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]);
    }
}
