/*
 * Converts 8-bit YCbCr to RGB a pixel at a time: fill reads a whole pixel into a buffer and
 * converts it in place, then the read methods hand out its bytes until pos reaches the pixel size.
 */
package org.galteza.tiff;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts 8-bit YCbCr samples to RGB, using the luma coefficients of the image. An alpha
 * sample after each pixel's three samples is passed on unchanged.
 */
final class YCbCrToRGBInputStream extends FilterInputStream {

    private final int n;
    private final double lr, lg, lb;
    private final byte[] pixel;
    private int pos;

    YCbCrToRGBInputStream(InputStream in, boolean hasAlpha, double[] coefficients) {
        super(in);
        this.n = hasAlpha ? 4 : 3;
        this.lr = coefficients[0];
        this.lg = coefficients[1];
        this.lb = coefficients[2];
        this.pixel = new byte[n];
        // Starting pos at n marks the buffer empty, so the first read calls fill.
        this.pos = n;
    }

    private boolean fill() throws IOException {
        int got = 0;
        while (got < n) {
            int r = in.read(pixel, got, n - got);
            if (r < 0) {
                return false;
            }
            got += r;
        }
        double y = pixel[0] & 0xFF, cb = (pixel[1] & 0xFF) - 128, cr = (pixel[2] & 0xFF) - 128;
        // Cr is scaled by 2-2*lr and Cb by 2-2*lb, then green is solved from Y = lr*R + lg*G +
        // lb*B; with lr 0.299, Y 128 and Cr 10 give R 142.02.
        double r = y + cr * (2 - 2 * lr);
        double b = y + cb * (2 - 2 * lb);
        double g = (y - lb * b - lr * r) / lg;
        pixel[0] = clamp(r);
        pixel[1] = clamp(g);
        pixel[2] = clamp(b);
        pos = 0;
        return true;
    }

    private static byte clamp(double v) {
        return (byte)Math.max(0, Math.min(255, Math.round(v)));
    }

    public int read() throws IOException {
        // A short trailing pixel makes fill return false, so its bytes are dropped and end of
        // stream is reported.
        if (pos == n && !fill()) {
            return -1;
        }
        return pixel[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int i = 0;
        while (i < len) {
            int c = read();
            if (c < 0) {
                return i == 0 ? -1 : i;
            }
            b[off + i++] = (byte)c;
        }
        return i;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() >= 0) {
            i++;
        }
        return i;
    }

    public int available() {
        return n - pos;
    }
}
