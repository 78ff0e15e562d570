package org.galteza.pdf2;

/**
 * The glyphs of text shown in a content stream, as passed to a {@link TextOutput}.
 */
class TextGlyphs {

    /**
     * One glyph shown: its text, its character code and the box it fills.
     */
    static class TextGlyph {
        private final String text;
        private final int code;
        private final byte[] bytes;
        private final float[] corners;
        private final float fontSize, advance;
        private final PDFDictionary font;

        /**
         * @param text the Unicode text of the glyph
         * @param code the character code in the content stream
         * @param bytes the bytes of the code in the string shown
         * @param corners bottom-left, top-left, top-right and bottom-right of the glyph's box
         * @param fontSize the font size set with Tf
         * @param advance how far the glyph moves the text matrix, in unscaled text space: its
         * width at the font size plus the character and word spacing
         * @param font the font dictionary, or null if none was set
         */
        TextGlyph(String text, int code, byte[] bytes, float[] corners, float fontSize, float advance, PDFDictionary font) {
            this.text = text;
            this.code = code;
            this.bytes = bytes;
            this.corners = corners;
            this.fontSize = fontSize;
            this.advance = advance;
            this.font = font;
        }

        String getText() {
            return text;
        }

        byte[] getBytes() {
            return bytes;
        }

        float getAdvance() {
            return advance;
        }

        /**
         * Return the corners of the glyph's box: x1, y1 (bottom-left) through x4, y4
         * (bottom-right).
         */
        float[] getCorners() {
            return corners;
        }

        float getFontSize() {
            return fontSize;
        }

        PDFDictionary getFont() {
            return font;
        }

        public String toString() {
            return "{" + text + " " + corners[0] + "," + corners[1] + "}";
        }
    }
}
