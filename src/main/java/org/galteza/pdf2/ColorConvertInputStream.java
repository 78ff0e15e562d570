/*
 * Turns each pixel of 8-bit components from the wrapped stream into three sRGB bytes in the
 * inherited buffer, one pixel per fill call. A ColorConverter space gets integer samples 0 to 255.
 * Any other ColorSpace gets floats 0 to 1, and its result is clamped and scaled back. The last
 * pixel converted is kept, so a run of equal pixels is converted only once.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.bitmap.ColorConverter;

/**
 * Converts 8-bit samples in a color space to 8-bit sRGB, a pixel at a time.
 */
final class ColorConvertInputStream extends SampleInputStream {

    private final ColorSpace cs;
    private final byte[] pixel;
    private final int[] ints, rgb = new int[3];
    private final float[] floats;
    private byte[] last;

    ColorConvertInputStream(InputStream in, ColorSpace cs) {
        super(in, 3);
        this.cs = cs;
        this.pixel = new byte[cs.getNumComponents()];
        this.ints = new int[pixel.length];
        this.floats = new float[pixel.length];
    }

    int fill() throws IOException {
        // A short read, mid-pixel or at the end, returns 0: no samples.
        if (readFully(pixel) < pixel.length) {
            return 0;
        }
        // An equal pixel leaves buf holding its RGB, so conversion is skipped.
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
                    // For example, 0.5 gives round(127.5) = 128; values outside 0 to 1 are clamped
                    // first.
                    buf[i] = (byte)Math.round(Math.max(0, Math.min(1, f[i])) * 255);
                }
            }
            // Cloned because the next read refills pixel in place; keeping the same array would
            // always compare equal.
            last = pixel.clone();
        }
        return 3;
    }
}
