package org.galteza.pdf2;

import java.awt.Color;

/**
 * A plain text annotation, which always displays its contents in a text box.
 * This differs from {@link AnnotationNote} in that the text is always shown.
 * <p>
 * The background colour of the Annotation is controlled by the
 * colour, but the actual text and its color is controlled by 
 * the {@link #setStyle Style} of the annotation.
 */
public final class AnnotationText extends PDFAnnotation {
      
    private PDFStyle style;

    private static final String[] strings = {
        /* 0 */ decode(toChars("")),
        /* 1 */ decode(toChars("")),
        /* 2 */ decode(toChars("")),
        /* 3 */ decode(toChars("")),
        /* 4 */ decode(toChars("")),
        /* 5 */ decode(toChars("")),
    };

    AnnotationText(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Creates an Annotation containing text, using a default
     * 12pt black style.
     */
    public AnnotationText() {
        super(strings[3]);
        PDFStyle defstyle = new PDFStyle();
        defstyle.setFont(new StandardFont(10), 12);
        defstyle.setFillColor(Color.black);
        setStyle(defstyle);
    }
    
    /**
     * Set the text of this annotation. The appearance is rebuilt
     * to show the new text, in the style of the appearance it replaces.
     *
     * @see #getContents
     */
    public void setContents(String contents) {
        super.setContents(contents);
        if (has(strings[0])) {
            getStyle();
        }
        remove(strings[0]);
        setRebuildRequired(true);
    }
    
    /**
     * Set the {@link PDFStyle} to be used to render this Annotation.
     * The style must specify a font and a fill color.
     */
    public void setStyle(PDFStyle style) {
        if (style != null) {
            if (style.getFont()==null) {
                throw new IllegalArgumentException(strings[4]);
            }
            if (style.getFillColor()==null) {
                throw new IllegalArgumentException(strings[5]);
            }
            this.style = new PDFStyle(style);
            this.style.setFont(Form.cacheFont(style.getFont()), style.getFontSize());
            remove(strings[0]);
            setRebuildRequired(true);
        }
    }
    
    /**
     * Get the {@link #setStyle Style} of this annotation. If no PDFStyle
     * has been set, it is derived from the appearance stream of the annotation.
     */
    public PDFStyle getStyle() {
        if (style==null) {
            put(strings[2], getDictionary(strings[0]).getStream("").getDictionary().getDictionary(strings[1]));
            style = PDFStyle.fromAnnotation(this);
            remove(strings[2]);
        }
        return style;
    }

    // Rebuilds the appearance stream from the contents and style
    public void rebuild() {
        String contents = getContents();
        float[] rect = getRectangle();
        if (contents != null && rect != null && !has(strings[0])) {
            PDFStyle.applyToAnnotation(this, style);
            PDFCanvas formcanvas = new PDFCanvas(rect[2]-rect[0], rect[3]-rect[1], new PDFDictionary(), true);
            getOrCreateDictionary(strings[0]).put("", formcanvas);

            PDFStyle background = new PDFStyle();
            background.setFillColor(getColor());
            drawFormField(formcanvas, false, false, background, 0);
            
            LayoutBox box = new LayoutBox(formcanvas.getWidth());
            box.addText(contents, getStyle(), null);
            formcanvas.drawLayoutBox(box, 0, formcanvas.getHeight());
            formcanvas.flush();
        }
        else if (contents == null) {
            remove(strings[0]);
        }
        super.rebuild();
    }

    private static char[] toChars(String encstr) {
        char[] arr = encstr.toCharArray();
        if (arr.length<2) { arr[0] ^= 0x6e; }
        return arr;
    }
    
    // XOR-decodes an entry of the string table
    private static String decode(char[] enc) {
        char key;
        for (int i=0, l=enc.length;i<l;i++) {
            switch (i%5) {
                case 1: key = 90; break;
                case 2: key = 4; break;
                case 3: key = 76; break;
                case 0: key = 25; break;
                default: key = 110; break;
            }
            enc[i] = (char)(enc[i] ^ key);
        }
        return new String(enc).intern();
    }
}
