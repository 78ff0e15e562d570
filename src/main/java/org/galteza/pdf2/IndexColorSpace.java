package org.galteza.pdf2;

import java.awt.color.ColorSpace;

/**
 * A one-component color space whose value picks an entry from a palette of colors in a
 * base color space. The value 0 to 1 is scaled to an index of the given number of bits.
 */
final class IndexColorSpace extends ColorSpace {

    private final ColorSpace base;
    private final int max;
    private final byte[] data;

    /**
     * @param base the color space of the palette entries
     * @param bits the number of bits in an index
     * @param data the palette, one byte per base component per entry
     */
    IndexColorSpace(ColorSpace base, int bits, byte[] data) {
        super(ColorSpace.TYPE_GRAY, 1);
        this.base = base;
        this.max = (1 << bits) - 1;
        this.data = data;
    }

    private float[] lookup(float v) {
        int n = base.getNumComponents();
        int entries = data.length / n;
        int index = Math.max(0, Math.min(entries - 1, Math.round(v * max)));
        float[] c = new float[n];
        for (int i=0;i<n;i++) {
            c[i] = (data[index*n+i] & 0xFF) / 255f;
        }
        return c;
    }

    public float[] toRGB(float[] v) {
        return base.toRGB(lookup(v[0]));
    }

    public float[] toCIEXYZ(float[] v) {
        return base.toCIEXYZ(lookup(v[0]));
    }

    public float[] fromRGB(float[] rgb) {
        throw new UnsupportedOperationException();
    }

    public float[] fromCIEXYZ(float[] xyz) {
        throw new UnsupportedOperationException();
    }
}
