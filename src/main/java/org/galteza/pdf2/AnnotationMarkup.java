package org.galteza.pdf2;

/**
 * A text markup annotation: Highlight, Underline, Squiggly or StrikeOut, covering one or more
 * quadrilaterals of text.
 */
public class AnnotationMarkup extends PDFAnnotation {

    AnnotationMarkup(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new markup annotation.
     * @param type the type: "Highlight", "Underline", "Squiggly" or "StrikeOut"
     */
    public AnnotationMarkup(String type) {
        super(type);
    }

    /**
     * Set the quadrilateral covered, as its four corners in the order of the QuadPoints entry,
     * and set the rectangle to its bounds.
     */
    public void setCorners(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        float[] q = { x1, y1, x2, y2, x3, y3, x4, y4 };
        PDFArray a = new PDFArray(8);
        for (float f : q) {
            a.add(new PDFNumber(f));
        }
        put("QuadPoints", a);
        setRectangle(Math.min(Math.min(x1, x2), Math.min(x3, x4)), Math.min(Math.min(y1, y2), Math.min(y3, y4)),
                     Math.max(Math.max(x1, x2), Math.max(x3, x4)), Math.max(Math.max(y1, y2), Math.max(y3, y4)));
    }
}
