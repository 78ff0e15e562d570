package org.galteza.pdf2;

import java.util.Locale;

/**
 * Replaces the letter sequences ff, fi, fl, ffi and ffl with their ligature characters
 * (U+FB00 to U+FB04) where the font defines them.
 */
class Ligaturizer {

    private static final String[] SEQUENCES = { "ffi", "ffl", "ff", "fi", "fl" };
    private static final char[] LIGATURES = { 0xFB03, 0xFB04, 0xFB00, 0xFB01, 0xFB02 };

    private final PDFFont font;

    Ligaturizer(PDFFont font) {
        this.font = font;
    }

    /**
     * Form ligatures in str from pos for num characters, moving the rest of the range
     * left, and return the number of characters left in the range.
     */
    int ligaturize(char[] str, int pos, int num, Locale locale) {
        int out = pos;
        int end = pos + num;
        for (int in = pos; in < end; ) {
            int k = 0;
            while (k < SEQUENCES.length && !(font.isDefined(LIGATURES[k]) && matches(str, in, end, SEQUENCES[k]))) {
                k++;
            }
            if (k < SEQUENCES.length) {
                str[out++] = LIGATURES[k];
                in += SEQUENCES[k].length();
            } else {
                str[out++] = str[in++];
            }
        }
        return out - pos;
    }

    private static boolean matches(char[] str, int in, int end, String seq) {
        if (in + seq.length() > end) {
            return false;
        }
        for (int i = 0; i < seq.length(); i++) {
            if (str[in + i] != seq.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
