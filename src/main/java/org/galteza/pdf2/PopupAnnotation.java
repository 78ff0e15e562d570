package org.galteza.pdf2;

/**
 * A Popup annotation: the window showing the text of the markup annotation it belongs to.
 */
public class PopupAnnotation extends PDFAnnotation {

    PopupAnnotation(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a popup for the given annotation.
     */
    PopupAnnotation(PDFAnnotation parent) {
        super("Popup");
        put("Parent", parent);
    }
}
