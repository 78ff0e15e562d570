package org.galteza.pdf2;

/**
 * A glyph placed in a line of text: the character it stands for, its glyph number in the
 * font and any adjustment of its position, in 1000ths of an em.
 */
class Glyph {

    /** The Unicode code point, or -1 if the glyph stands for no single character. */
    int uni;
    int gid;
    int xoff, yoff, xadvance;

    Glyph(int uni, int gid) {
        this.uni = uni;
        this.gid = gid;
    }
}
