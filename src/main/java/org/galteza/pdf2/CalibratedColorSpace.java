package org.galteza.pdf2;

import java.awt.color.ColorSpace;

/**
 * A CIE-based color space given by a white point. Images in such a space are converted to
 * sRGB a pixel at a time when they are rendered.
 */
abstract class CalibratedColorSpace extends ColorSpace {

    final float[] whitePoint, blackPoint;

    CalibratedColorSpace(int type, int numComponents, float[] whitePoint, float[] blackPoint) {
        super(type, numComponents);
        this.whitePoint = whitePoint;
        this.blackPoint = blackPoint;
    }

    /**
     * Return a copy of the white point
     */
    float[] getWhitePoint() {
        return whitePoint.clone();
    }
}
