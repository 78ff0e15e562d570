package org.galteza.pdf2;

/**
 * Base class for all bar code types
 */
public abstract class AbstractBarCode {
    
    /** Set the height of the barcode */
    abstract void setHeight(float height);
    
    /** Set the width of the barcode */
    abstract void setWidth(float width);
    
    /**
     * Draw this barcode at the specified point on the specified Canvas object.
     */
    abstract float draw(PDFCanvas canvas, float x, float y);

   }
