package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * The device CMYK color space. Conversion to and from RGB is the plain one, with no
 * color management: red is (1-cyan)*(1-black) and so on.
 */
public final class CMYKColorSpace extends ColorSpace {

    private static final CMYKColorSpace instance = new CMYKColorSpace();
    private static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    /** Full black ink */
    public static final Color BLACK = getColor(0, 0, 0, 1);
    /** No ink */
    public static final Color WHITE = getColor(0, 0, 0, 0);
    /** No ink in the one-component space of the black ink alone */
    public static final Color BLACK0 = new Color(BlackColorSpace.instance, new float[] { 0 }, 1);

    private CMYKColorSpace() {
        super(ColorSpace.TYPE_CMYK, 4);
    }

    /**
     * Return the CMYK color space
     */
    public static ColorSpace getInstance() {
        return instance;
    }

    /**
     * Return a Color from cyan, magenta, yellow and black values in the range 0 to 1
     */
    public static Color getColor(float c, float m, float y, float k) {
        return new Color(instance, new float[] { c, m, y, k }, 1);
    }

    public float[] toRGB(float[] v) {
        float k = 1 - v[3];
        return new float[] { (1 - v[0]) * k, (1 - v[1]) * k, (1 - v[2]) * k };
    }

    public float[] fromRGB(float[] rgb) {
        float k = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        if (k >= 1) {
            return new float[] { 0, 0, 0, 1 };
        }
        return new float[] { (1 - rgb[0] - k) / (1 - k), (1 - rgb[1] - k) / (1 - k), (1 - rgb[2] - k) / (1 - k), k };
    }

    public float[] toCIEXYZ(float[] v) {
        return SRGB.toCIEXYZ(toRGB(v));
    }

    public float[] fromCIEXYZ(float[] xyz) {
        return fromRGB(SRGB.fromCIEXYZ(xyz));
    }

    /**
     * The space of the black ink alone: one component, the amount of ink.
     */
    private static final class BlackColorSpace extends ColorSpace {
        static final BlackColorSpace instance = new BlackColorSpace();

        BlackColorSpace() {
            super(ColorSpace.TYPE_GRAY, 1);
        }

        public float[] toRGB(float[] v) {
            float g = 1 - v[0];
            return new float[] { g, g, g };
        }

        public float[] fromRGB(float[] rgb) {
            return new float[] { 1 - (rgb[0] + rgb[1] + rgb[2]) / 3 };
        }

        public float[] toCIEXYZ(float[] v) {
            return SRGB.toCIEXYZ(toRGB(v));
        }

        public float[] fromCIEXYZ(float[] xyz) {
            return fromRGB(SRGB.fromCIEXYZ(xyz));
        }
    }
}
