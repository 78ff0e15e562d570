package org.galteza.pdf2;

/**
 * A FileAttachment annotation: a file embedded in the PDF, shown as an icon on the page.
 */
public class AnnotationFile extends PDFAnnotation {

    AnnotationFile(PDFDictionary dict) {
        super(dict);
    }
}
