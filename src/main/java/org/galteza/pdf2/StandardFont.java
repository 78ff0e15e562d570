/*
 * Builds the dictionary and metrics of one of the 14 base fonts from tables held in the class,
 * with no font file. The constructor picks the family metrics row and builds a code-to-character
 * table: WinAnsi for the text fonts, and codes 32 to 126 as themselves for Symbol and
 * ZapfDingbats. It then fills all 256 widths through fillWidths and attaches a SingleByteEncoding
 * whose glyph ID for each defined code is the code itself. The glyph queries look up by that ID.
 * For the twelve text fonts, the version methods build a new font by setting or clearing the
 * italic bit (2) or the bold bit (1) of the index.
 */
package org.galteza.pdf2;

import java.text.Normalizer;

/**
 * One of the 14 standard fonts that every PDF viewer has, used without embedding. The index
 * chooses the font: 0-3 Times-Roman, Times-Bold, Times-Italic, Times-BoldItalic; 4-7
 * Helvetica, Helvetica-Bold, Helvetica-Oblique, Helvetica-BoldOblique; 8-11 Courier,
 * Courier-Bold, Courier-Oblique, Courier-BoldOblique; 12 Symbol; 13 ZapfDingbats.
 *
 * <p>The text fonts use WinAnsiEncoding. Widths are tabled for the printable ASCII
 * characters; an accented letter takes the width of its base letter, and other characters
 * the width of the letter "n" (the dashes and the ellipsis excepted).
 */
public class StandardFont extends Type1Font {

    private static final String[] NAMES = {
        "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic",
        "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique",
        "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique",
        "Symbol", "ZapfDingbats"
    };

    // Widths of the characters 32 to 126, in 1000ths of an em
    private static final String TIMES =
        "250 333 408 500 500 833 778 180 333 333 500 564 250 333 250 278 500 500 500 500 500 500 500 500 500 500 278 278 564 564 564 444 " +
        "921 722 667 667 722 611 556 722 722 333 389 722 611 889 722 722 556 722 667 556 611 722 722 944 722 722 611 333 278 333 469 500 " +
        "333 444 500 444 500 444 333 500 500 278 278 500 278 778 500 500 500 500 333 389 278 500 500 722 500 500 444 480 200 480 541";
    private static final String TIMES_BOLD =
        "250 333 555 500 500 1000 833 278 333 333 500 570 250 333 250 278 500 500 500 500 500 500 500 500 500 500 333 333 570 570 570 500 " +
        "930 722 667 722 722 667 611 778 778 389 500 778 667 944 722 778 611 778 722 556 667 722 722 1000 722 722 667 333 278 333 581 500 " +
        "333 500 556 444 556 444 333 500 556 278 333 556 278 833 556 500 556 556 444 389 333 556 500 722 500 500 444 394 220 394 520";
    private static final String TIMES_ITALIC =
        "250 333 420 500 500 833 778 214 333 333 500 675 250 333 250 278 500 500 500 500 500 500 500 500 500 500 333 333 675 675 675 500 " +
        "920 611 611 667 722 611 611 722 722 333 444 667 556 833 667 722 611 722 611 500 556 722 611 833 611 556 556 389 278 389 422 500 " +
        "333 500 500 444 500 444 278 500 500 278 278 444 278 722 500 500 500 500 389 389 278 500 444 667 444 444 389 400 275 400 541";
    private static final String TIMES_BOLDITALIC =
        "250 389 555 500 500 833 778 278 333 333 500 570 250 333 250 278 500 500 500 500 500 500 500 500 500 500 333 333 570 570 570 500 " +
        "832 667 667 667 722 667 667 722 778 389 500 667 611 889 722 722 611 722 667 556 611 722 667 889 667 611 611 333 278 333 570 500 " +
        "333 500 500 444 500 444 333 500 556 278 278 500 278 778 556 500 500 500 389 389 278 556 444 667 500 444 389 348 220 348 570";
    private static final String HELVETICA =
        "278 278 355 556 556 889 667 191 333 333 389 584 278 333 278 278 556 556 556 556 556 556 556 556 556 556 278 278 584 584 584 556 " +
        "1015 667 667 722 722 667 611 778 722 278 500 667 556 833 722 778 667 778 722 667 611 722 667 944 667 667 611 278 278 278 469 556 " +
        "333 556 556 500 556 556 278 556 556 222 222 500 222 833 556 556 556 556 333 500 278 556 500 722 500 500 500 334 260 334 584";
    private static final String HELVETICA_BOLD =
        "278 333 474 556 556 889 722 238 333 333 389 584 278 333 278 278 556 556 556 556 556 556 556 556 556 556 333 333 584 584 584 611 " +
        "975 722 722 722 722 667 611 778 722 278 556 722 611 833 722 778 667 778 722 667 611 722 667 944 667 667 611 333 278 333 584 556 " +
        "333 556 611 556 611 556 333 611 611 278 278 556 278 889 611 611 611 611 389 556 333 611 556 778 556 556 500 389 280 389 584";
    private static final String SYMBOL =
        "250 333 713 500 549 833 778 439 333 333 500 549 250 549 250 278 500 500 500 500 500 500 500 500 500 500 278 278 549 549 549 444 " +
        "549 722 667 722 612 611 763 603 722 333 631 722 686 889 722 722 768 741 556 592 611 690 439 768 645 795 611 333 863 333 658 500 " +
        "500 631 549 549 494 439 521 411 603 329 603 549 549 576 521 549 549 521 549 603 439 576 713 686 493 686 494 480 200 480 549";
    private static final String ZAPF_DINGBATS =
        "278 974 961 974 980 719 789 790 791 690 960 939 549 855 911 933 911 945 974 755 846 762 761 571 677 763 760 759 754 494 552 537 " +
        "577 692 786 788 788 790 793 794 816 823 789 841 823 833 816 831 923 744 723 749 790 792 695 776 768 792 759 707 708 682 701 826 " +
        "815 789 789 707 687 696 689 786 787 713 791 785 791 873 761 762 762 759 759 892 892 788 784 438 138 277 415 392 392 668 668";

    // Ascender, descender, cap height, x-height, underline position and thickness of each family
    private static final int[][] METRICS = {
        { 683, -217, 662, 450, -100, 50 },   // Times
        { 718, -207, 718, 523, -100, 50 },   // Helvetica
        { 629, -157, 562, 426, -100, 50 },   // Courier
        { 1010, -293, 1010, 500, -100, 50 }, // Symbol (its bounding box)
        { 820, -143, 820, 500, -100, 50 }    // ZapfDingbats (its bounding box)
    };

    private final int index;
    /**
     * Holds the width of each code in 1000ths of an em, which is also the glyph ID the encoding
     * gives that code. fillWidths writes it once, in the constructor.
     */
    private final int[] widths = new int[256];
    private final int[] metrics;

    /**
     * Create the standard font with the given index, from 0 to 13.
     */
    public StandardFont(int index) {
        super();
        this.index = index;
        put("BaseFont", PDFName.valueOf(NAMES[index]));
        // The text fonts share one row per family of four indexes. Index 12 maps to row 3 (Symbol)
        // and 13 to row 4 (ZapfDingbats).
        metrics = METRICS[index < 12 ? index / 4 : index - 9];
        char[] unicodes = new char[256];
        if (index < 12) {
            unicodes = SingleByteEncoding.winAnsi();
            // Times has one table per style. Helvetica and Helvetica-Oblique share the regular
            // table, and the two bold styles share the bold one, chosen by bit 1. Courier gets
            // null, which fillWidths turns into 600 for every code.
            String table = index < 4 ? new String[] { TIMES, TIMES_BOLD, TIMES_ITALIC, TIMES_BOLDITALIC }[index] :
                index < 8 ? ((index & 1) == 0 ? HELVETICA : HELVETICA_BOLD) : null;
            fillWidths(table, unicodes);
        } else {
            // The built-in encodings of Symbol and ZapfDingbats are taken code for code
            for (int i = 32; i < 127; i++) {
                unicodes[i] = (char)i;
            }
            // Codes from 127 up stay 0 here, so fillWidths gives them width 0 and the loop below
            // gives them glyph 0.
            fillWidths(index == 12 ? SYMBOL : ZAPF_DINGBATS, unicodes);
        }
        int[] gids = new int[256];
        for (int i = 0; i < 256; i++) {
            // A code with no character gets glyph 0, which SingleByteEncoding.getGID also returns
            // for it. Any other code is its own glyph ID, so getGlyphWidth and getGlyphTop can
            // read the code back from the ID.
            gids[i] = unicodes[i] == 0 ? 0 : i;
        }
        // Only the text fonts name WinAnsiEncoding; with null, Symbol and ZapfDingbats get no
        // Encoding object. Null glyph names make getGlyphName fall back to the character itself.
        attachEncoding(new SingleByteEncoding(index < 12 ? "WinAnsiEncoding" : null, unicodes, gids, null));
    }

    private void fillWidths(String table, char[] unicodes) {
        if (table == null) {
            // Courier is monospaced, so every code, including those with no character, is 600
            // wide.
            java.util.Arrays.fill(widths, 600);
            return;
        }
        String[] w = table.split(" ");
        // The table holds one width per code from 32 to 126, stored from widths[32] onwards.
        for (int i = 0; i < w.length; i++) {
            widths[32 + i] = Integer.parseInt(w[i]);
        }
        // Codes from 127 up get a width derived from their character. For example, code 0xC0 holds
        // U+00C0, whose NFD form starts with 'A', so it takes widths['A'], which is 722 in
        // Times-Roman. The em dash and the ellipsis take 1000, the en dash takes the width of a
        // digit, anything else takes the width of 'n', and codes with no character get 0.
        for (int i = 127; i < 256; i++) {
            char c = unicodes[i];
            char base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
            if (c == 0) {
                widths[i] = 0;
            } else if (c == 0x2014 || c == 0x2026) {
                widths[i] = 1000;
            } else if (c == 0x2013) {
                widths[i] = widths['0'];
            } else if (base >= 32 && base < 127) {
                widths[i] = widths[base];
            } else {
                widths[i] = widths['n'];
            }
        }
    }

    /**
     * Return the index of this font, from 0 to 13.
     */
    int getFontIndex() {
        return index;
    }

    /*
        The standard fonts are built into every viewer
    */
    boolean isBuiltIn() {
        return true;
    }

    boolean isStandardFont() {
        return true;
    }

    PDFFont getUnderlyingFont() {
        return this;
    }

    protected int getGlyphWidth(int gid) {
        // The mask keeps the index inside the 256-entry table.
        return widths[gid & 0xFF];
    }

    /*
        Glyphs are taken to rise to the cap height, ascender or x-height as their kind of
        letter does, and to drop to the descender if they have a descent
    */
    protected int getGlyphTop(int gid) {
        // In Times, 'H', '7' and 'k' reach the cap height 662, 'x' reaches the x-height 450, and
        // '(' or any other glyph that is neither upper nor lower case reaches the ascender 683.
        char c = (char)gid;
        if (Character.isUpperCase(c) || Character.isDigit(c) || "bdfhklt".indexOf(c) >= 0) {
            return metrics[2];
        }
        return Character.isLowerCase(c) ? metrics[3] : metrics[0];
    }

    protected int getGlyphBottom(int gid) {
        // Only the listed characters descend, to the family descender (for example -217 for 'g' in
        // Times); all others sit on the baseline.
        return "gjpqy,;()[]{}|".indexOf((char)gid) >= 0 ? metrics[1] : 0;
    }

    protected int getGlyphKerning(int firstGid, int secondGid) {
        return 0;
    }

    public float getAscender() {
        return metrics[0] / 1000f;
    }

    public float getDescender() {
        return metrics[1] / 1000f;
    }

    public float getDefaultLeading() {
        return 1.2f;
    }

    public float getUnderlineThickness() {
        return metrics[5] / 1000f;
    }

    public float getUnderlinePosition() {
        return metrics[4] / 1000f;
    }

    public float getStrikeoutThickness() {
        return metrics[5] / 1000f;
    }

    public float getStrikeoutPosition() {
        // The strikeout sits at half the x-height, for example 450/2000 = 0.225 em in Times.
        return metrics[3] / 2000f;
    }

    public float getSubscriptSize() {
        return 0.7f;
    }

    public float getSuperscriptPosition() {
        // Superscripts are raised by the x-height, and subscripts are lowered by the descender.
        return metrics[3] / 1000f;
    }

    public float getSubscriptPosition() {
        return metrics[1] / 1000f;
    }

    public float getXHeight() {
        return metrics[3] / 1000f;
    }

    public float getCapHeight() {
        return metrics[2] / 1000f;
    }

    public boolean isMonospace() {
        return index >= 8 && index < 12;
    }

    public boolean isItalic() {
        // Within each family of four, bit 2 of the index marks italic and bit 1 marks bold;
        // indexes 12 and 13 are neither.
        return index < 12 && (index & 2) != 0;
    }

    public boolean isBold() {
        return index < 12 && (index & 1) != 0;
    }

    public boolean isSerif() {
        return index < 4;
    }

    public PDFFont versionItalic() {
        // Setting bit 2 stays within the family, so Helvetica-Bold (5) becomes
        // Helvetica-BoldOblique (7). A new font is built each time, even when the index already
        // has the bit.
        return index < 12 ? new StandardFont(index | 2) : this;
    }

    public PDFFont versionNonItalic() {
        return index < 12 ? new StandardFont(index & ~2) : this;
    }

    public PDFFont versionBold() {
        return index < 12 ? new StandardFont(index | 1) : this;
    }

    public PDFFont versionNonBold() {
        return index < 12 ? new StandardFont(index & ~1) : this;
    }

    public String toString() {
        return NAMES[index];
    }
}
