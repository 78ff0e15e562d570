package org.galteza.pdf2;

/**
 * A color space that holds resources, such as lookup tables, which can be let go once
 * an image has been converted with it.
 */
interface ReleasableColorSpace {

    /**
     * Let go of the resources held. The space stays usable, but may be slower.
     */
    void release();
}
