package org.galteza.pdf2;

import java.awt.Shape;

import org.galteza.util.SimplePath;

/**
 * A Link annotation: an area of a page that performs an action when clicked.
 */
public class AnnotationLink extends PDFAnnotation {

    AnnotationLink(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new link.
     */
    public AnnotationLink() {
        super("Link");
    }

    /**
     * Return the action performed when the link is clicked, or null if there is none.
     */
    public PDFAction getAction() {
        PDFObject o = get("A");
        return o instanceof PDFAction ? (PDFAction)o : null;
    }

    /**
     * Return the area of the link: the quadrilaterals of its QuadPoints, or its rectangle if
     * it has none.
     */
    public Shape getCornersAsShape() {
        SimplePath path = new SimplePath();
        PDFArray q = getArray("QuadPoints");
        if (q != null && q.size() >= 8) {
            for (int i=0;i+8<=q.size();i+=8) {
                path.moveTo(q.getNumber(i).floatValue(), q.getNumber(i+1).floatValue());
                path.lineTo(q.getNumber(i+2).floatValue(), q.getNumber(i+3).floatValue());
                path.lineTo(q.getNumber(i+6).floatValue(), q.getNumber(i+7).floatValue());
                path.lineTo(q.getNumber(i+4).floatValue(), q.getNumber(i+5).floatValue());
                path.closePath();
            }
        } else {
            float[] r = getRectangle();
            path.moveTo(r[0], r[1]);
            path.lineTo(r[0], r[3]);
            path.lineTo(r[2], r[3]);
            path.lineTo(r[2], r[1]);
            path.closePath();
        }
        return path;
    }
}
