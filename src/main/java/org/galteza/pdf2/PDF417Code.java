package org.galteza.pdf2;

import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.PDF417;

/**
 * A PDF417 bar code, encoded by the ZXing library at error correction level 2. Each module is
 * <code>scale</code> points wide and three times as high, with a quiet zone of two modules.
 */
class PDF417Code extends BarCode {

    private final boolean[][] modules;
    private float width, height;

    /**
     * @param text the text to encode
     * @param rows the number of rows, or 0 or less to let the encoder choose
     * @param scale the width of a module in points
     * @param columns the number of data columns, or 0 or less to let the encoder choose
     */
    PDF417Code(String text, int rows, float scale, int columns) {
        PDF417 encoder = new PDF417();
        if (rows > 0 || columns > 0) {
            encoder.setDimensions(columns > 0 ? columns : 30, columns > 0 ? columns : 1, rows > 0 ? rows : 90, rows > 0 ? rows : 3);
        }
        try {
            encoder.generateBarcodeLogic(text, 2);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        byte[][] m = encoder.getBarcodeMatrix().getMatrix();
        modules = new boolean[m.length][m[0].length];
        for (int y=0;y<m.length;y++) {
            for (int x=0;x<m[y].length;x++) {
                modules[y][x] = m[y][x] == 1;
            }
        }
        width = (modules[0].length + 4) * scale;
        height = (modules.length + 4) * scale * 3;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Return a Canvas holding this bar code.
     */
    public PDFCanvas getCanvas() {
        return QRCode.drawModules(modules, width, height, 2, 2);
    }
}
