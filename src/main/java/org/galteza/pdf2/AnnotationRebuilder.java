/*
 * Wraps one annotation and its painter as a Runnable whose run method rebuilds that annotation.
 */
package org.galteza.pdf2;

class AnnotationRebuilder implements Runnable {
    final PagePainter painter;
    final PDFAnnotation annotation;
    AnnotationRebuilder(PagePainter painter, PDFAnnotation annotation) {
        this.painter = painter;
        this.annotation = annotation;
    }
    public void run() {
        annotation.rebuild();
    }
}
