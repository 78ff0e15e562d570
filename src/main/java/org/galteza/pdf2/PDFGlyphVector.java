package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * <p>An abstract representation of a fixed position on a PDF page,
 * and contains all styling information required to decide exactly
 * what the text should look like when placed on the page. To generate
 * a PDF operator it must be converted to a "dumb" format, with all the
 * actual glyphs resolved and specified in the stream, but this 
 * representation can be easier to work with and still supports
 * everything a PDFTextBox would need to construct the stream as required.  
 */
public abstract class PDFGlyphVector {

    protected final PDFStyle style;
    protected final Locale locale;
    protected final boolean kerned;
    private boolean adjusted; 

    protected Glyph[] glyphs;
    protected int off;
    protected int len;
    protected int numspaces;

    protected float tc;                   // Current spacing between letters
    protected float tw;                   // Current spacing between words

    protected float basewidth;    // Width of text as is, including any kerning
    protected float trimwidth;    // Width of text minus trailing whitespace

    private Boolean checked;
    private final PDFFont font;

    PDFGlyphVector(PDFStyle style, PDFFont font, Locale locale) {
        this.style = style;
        this.font = font;
        // A null locale takes the JVM default as it is now, so later changes to the default do not
        // affect this vector.
        if (locale==null) 
            locale = Locale.getDefault();
        this.locale = locale;
        // The kerning feature is read once here and fixed for the life of the vector.
        kerned = style.getFontFeature("kerning"); 
    }

    /**
     * Set to true if justification has been applied to this glyph vector
     */
    void setAdjusted(boolean b) {
        adjusted = b;
    }

    boolean getAdjusted() {
        return adjusted;
    }

    /**
     * Return the text style.
     */
    public PDFStyle getStyle() {
        return style;
    }

    PDFFont getFont() {
        return font;
    }

    public int getNumGlyphs() {
        return len;
    }

    int getNumSpaces() {
        return numspaces;
    }

    /**
     * Return the width of the text including any trailing spaces.
     * @return  the width
     */
    public float getWidth() {
        return basewidth;
    }

    /*
     * Return the width of the text excluding any trailing whitespace.
     * @return  the width
     */
    float getTrimWidth() {
        return trimwidth;
    }

    void setSpacing(float tc, float tw) {
        this.tc = tc;
        this.tw = tw;
    }

    abstract void prepare();
    
    abstract void write(OutputStream out, boolean justify, PDFFont re) throws IOException;

    String getText() {
        // Two chars per glyph is the most one code point can need in UTF-16, so the buffer never
        // overflows; only the first p chars become the string.
        char[] text = new char[ len * 2];
        int p = 0;
        for (int i=0;i<len;i++) {
            // Only glyphs[off] to glyphs[off+len-1] belong to this vector; entries outside that
            // window are ignored.
            int uni = glyphs[i+off].uni;
            if (uni >= 65536) {
                // Supplementary code point: the two UTF-16 units are packed into one int
                int gv = PDFFont.toCodePoint( uni);
                text[p++] = (char)(gv >> 16);
                text[p++] = (char)(gv & 0xFFFF);
            } else {
                text[p++] = (char) uni;
            }
        }
        return new String( text, 0, p);
    }

    boolean isSimple() {
        // The result is computed once and cached, with null meaning not yet checked, so later
        // changes to glyphs, off or len are not reflected.
        if ( checked == null) {
            checked = GlyphUtils.isSimple( glyphs, off, len);
        }
        return checked;
    }

    abstract PDFGlyphVector subset(float from, boolean end);

    boolean isEmbeddable() {
        return font.getUnderlyingFont().isEmbeddable();
    }
}
