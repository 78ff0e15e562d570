package org.galteza.pdf2.bitmap;

/**
 * A color space that converts 8-bit samples to 8-bit RGB directly.
 */
public interface ColorConverter {

    /**
     * Convert the components, each 0 to 255, to red, green and blue values of 0 to 255.
     * @param colorvalue the components
     * @param rgb an array of at least three ints to fill
     * @return the rgb array
     */
    int[] toRGB(int[] colorvalue, int[] rgb);
}
