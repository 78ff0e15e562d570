package org.galteza.util.graphics;

import java.awt.color.ColorSpace;

/**
 * A color space of named colorants (inks), each converted to a fallback color space
 * for display.
 */
public interface SeparationColorSpace {

    /**
     * Return the number of colorants
     */
    int getNumComponents();

    /**
     * Return the name of a colorant
     */
    String getName(int i);

    /**
     * Return the color space colorant values are converted to
     */
    ColorSpace getFallbackColorSpace();

    /**
     * Convert colorant values to values in the fallback color space
     */
    float[] toFallback(float[] colorvalue);

    /**
     * Return a copy of this space with a different fallback color space
     */
    ColorSpace remap(ColorSpace baseColorSpace);
}
