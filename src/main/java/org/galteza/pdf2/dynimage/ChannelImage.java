package org.galteza.pdf2.dynimage;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;

import org.galteza.pdf2.CMYKColorSpace;

/**
 * An image with one 8-bit channel per component of its color space, plus alpha.
 */
class ChannelImage extends BufferedImage {

    /**
     * Create a transparent image
     * @param cs the color space of the image
     * @param width the width in pixels
     * @param height the height in pixels
     */
    ChannelImage(ColorSpace cs, int width, int height) {
        this(new ChannelColorModel(cs, null), width, height);
    }

    private ChannelImage(ChannelColorModel cm, int width, int height) {
        super(cm, cm.createCompatibleWritableRaster(width, height), false, null);
    }

    /**
     * A color space that converts as the space it wraps, and knows whether that space is
     * additive (light, such as RGB) or subtractive (ink, such as CMYK).
     */
    static final class ChannelColorSpace extends ColorSpace {
        private final ColorSpace base;

        ChannelColorSpace(ColorSpace base) {
            super(base.getType(), base.getNumComponents());
            this.base = base;
        }

        /**
         * Return false for ink spaces: CMYK, CMY and the black ink alone
         */
        boolean isAdditive() {
            return base.getType() != ColorSpace.TYPE_CMYK && base.getType() != ColorSpace.TYPE_CMY
                && base != CMYKColorSpace.BLACK0.getColorSpace();
        }

        public float[] toRGB(float[] v) {
            return base.toRGB(v);
        }

        public float[] fromRGB(float[] rgb) {
            return base.fromRGB(rgb);
        }

        public float[] toCIEXYZ(float[] v) {
            return base.toCIEXYZ(v);
        }

        public float[] fromCIEXYZ(float[] xyz) {
            return base.fromCIEXYZ(xyz);
        }

        public String getName(int i) {
            return base.getName(i);
        }
    }
}
