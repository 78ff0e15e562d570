package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * An image stream that can also give its image directly as a BufferedImage.
 */
interface ImageStreamSource {

    /**
     * Return true if the image can be decoded
     */
    boolean canReadImage();

    /**
     * Return the decoded image
     * @param cs the color space the samples are in
     */
    BufferedImage getBufferedImage(ColorSpace cs) throws IOException;
}
