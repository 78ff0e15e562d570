package org.galteza.pdf2;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * A QR Code, encoded by the ZXing library. Text is written as ISO-8859-1 where it can be,
 * otherwise as UTF-8; bytes are written one a character. The code is drawn as a square of the
 * given size, including a quiet zone of four modules on each side.
 */
class QRCode extends BarCode {

    // The ZXing level of each level as BarCode numbers them (0 M, 1 L, 2 Q, 3 H)
    private static final ErrorCorrectionLevel[] LEVEL = {
        ErrorCorrectionLevel.M, ErrorCorrectionLevel.L, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H
    };

    private final boolean[][] modules;
    private float width;

    QRCode(String text, int fecLevel, int mask, float size) {
        this(text, StandardCharsets.ISO_8859_1.newEncoder().canEncode(text) ? "ISO-8859-1" : "UTF-8", fecLevel, mask, size);
    }

    QRCode(byte[] data, int fecLevel, int mask, float size) {
        this(new String(data, StandardCharsets.ISO_8859_1), "ISO-8859-1", fecLevel, mask, size);
    }

    /**
     * @param mask the mask pattern from 0 to 7, or any other value to let the encoder choose
     */
    private QRCode(String text, String charset, int fecLevel, int mask, float size) {
        this.width = size;
        Map<EncodeHintType,Object> hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        if (mask >= 0 && mask <= 7) {
            hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
        }
        try {
            ByteMatrix m = Encoder.encode(text, LEVEL[fecLevel], hints).getMatrix();
            modules = new boolean[m.getHeight()][m.getWidth()];
            for (int y=0;y<m.getHeight();y++) {
                for (int x=0;x<m.getWidth();x++) {
                    modules[y][x] = m.get(x, y) == 1;
                }
            }
        } catch (WriterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return width;
    }

    /**
     * Set the size of the square; setWidth and setHeight do the same.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.width = height;
    }

    /**
     * Return a Canvas holding this QR Code.
     */
    public PDFCanvas getCanvas() {
        return drawModules(modules, width, width, 4, 4);
    }

    /**
     * Draw a matrix of modules, dark where true, on a canvas of the given size with a quiet zone
     * of the given number of modules around it.
     */
    static PDFCanvas drawModules(boolean[][] modules, float width, float height, int quietx, int quiety) {
        PDFCanvas canvas = new PDFCanvas(width, height);
        PDFStyle style = new PDFStyle();
        style.setLineColor(null);
        style.setFillColor(Color.black);
        canvas.setStyle(style);
        float mx = width / (modules[0].length + quietx*2), my = height / (modules.length + quiety*2);
        for (int y = 0; y < modules.length; y++) {
            for (int x = 0; x < modules[y].length; x++) {
                if (modules[y][x]) {
                    canvas.drawRectangle((x + quietx) * mx, height - (y + quiety) * my, (x + quietx + 1) * mx, height - (y + quiety + 1) * my);
                }
            }
        }
        return canvas;
    }
}
