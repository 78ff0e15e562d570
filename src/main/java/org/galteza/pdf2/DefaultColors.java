package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * The default gray color space, and the default colors drawn with it.
 */
final class DefaultColors {

    /** Black, the default color of lines and text */
    static final Color FOREGROUND = CalibratedRGBColorSpace.grayColor(0);
    /** White, the default color of backgrounds */
    static final Color BACKGROUND = CalibratedRGBColorSpace.grayColor(1);

    private DefaultColors() {
    }

    /**
     * Return the gray color space: a calibrated gray with a D50 white point and a gamma of 2.2.
     */
    static ColorSpace getGray() {
        return CalibratedRGBColorSpace.getInstance();
    }
}
