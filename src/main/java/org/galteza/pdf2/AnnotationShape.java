package org.galteza.pdf2;

/**
 * A shape annotation: a Square, Circle, Line, Polygon, PolyLine or Ink drawing on the page.
 */
public class AnnotationShape extends PDFAnnotation {

    AnnotationShape(PDFDictionary dict) {
        super(dict);
    }
}
