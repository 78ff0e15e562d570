package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.bitmap.ColorConverter;

/**
 * Converts 8-bit samples in a color space to 8-bit sRGB, a pixel at a time.
 */
final class ColorConvertInputStream extends FilterInputStream {

    private final ColorSpace cs;
    private final byte[] pixel, buf = new byte[3];
    private final int[] ints, rgb = new int[3];
    private final float[] floats;
    private byte[] last;
    private int pos, len;

    ColorConvertInputStream(InputStream in, ColorSpace cs) {
        super(in);
        this.cs = cs;
        this.pixel = new byte[cs.getNumComponents()];
        this.ints = new int[pixel.length];
        this.floats = new float[pixel.length];
    }

    private boolean fill() throws IOException {
        if (readFully(pixel) < pixel.length) {
            return false;
        }
        if (last == null || !java.util.Arrays.equals(last, pixel)) {
            if (cs instanceof ColorConverter) {
                for (int i=0;i<pixel.length;i++) {
                    ints[i] = pixel[i] & 0xFF;
                }
                ((ColorConverter)cs).toRGB(ints, rgb);
                for (int i=0;i<3;i++) {
                    buf[i] = (byte)rgb[i];
                }
            } else {
                for (int i=0;i<pixel.length;i++) {
                    floats[i] = (pixel[i] & 0xFF) / 255f;
                }
                float[] f = cs.toRGB(floats);
                for (int i=0;i<3;i++) {
                    buf[i] = (byte)Math.round(Math.max(0, Math.min(1, f[i])) * 255);
                }
            }
            last = pixel.clone();
        }
        len = 3;
        pos = 0;
        return true;
    }

    public int read() throws IOException {
        if (pos == len && !fill()) {
            return -1;
        }
        return buf[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int n) throws IOException {
        if (n == 0) {
            return 0;
        }
        if (pos == len && !fill()) {
            return -1;
        }
        int k = Math.min(n, len - pos);
        System.arraycopy(buf, pos, b, off, k);
        pos += k;
        return k;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() >= 0) {
            i++;
        }
        return i;
    }

    public int available() {
        return len - pos;
    }

    // Read exactly b.length bytes unless the stream ends; return the number read
    private int readFully(byte[] b) throws IOException {
        int got = 0, r;
        while (got < b.length && (r=in.read(b, got, b.length - got)) >= 0) {
            got += r;
        }
        return got;
    }
}
