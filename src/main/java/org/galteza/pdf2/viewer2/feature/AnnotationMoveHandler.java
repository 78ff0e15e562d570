package org.galteza.pdf2.viewer2.feature;

import javax.swing.JComponent;

import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.viewer2.AnnotationComponentFactory;
import org.galteza.pdf2.viewer2.PagePanel;

/**
 * Lets the user move an annotation's component on the page with the mouse.
 */
public class AnnotationMoveHandler extends AnnotationComponentFactory.RectangleDragger {

    public AnnotationMoveHandler(PagePanel pagepanel, JComponent comp, PDFAnnotation annot) {
        super(pagepanel, comp, annot, true);
    }
}
