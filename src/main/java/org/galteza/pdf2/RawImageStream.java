package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.RenderedImage;
import java.io.IOException;

import org.galteza.util.ByteBuffer;

/**
 * An image stream that can hand over its decoded samples without copying them: as a whole
 * image, or as a buffer of the samples.
 */
interface RawImageStream {

    /**
     * Return true if {@link #getRenderedImage} can be called
     */
    boolean canExtractRenderedImage();

    /**
     * Return the decoded image
     * @param cs the color space the samples are in
     */
    RenderedImage getRenderedImage(ColorSpace cs) throws IOException;

    /**
     * Return the decoded samples, or null if they are not held in memory
     */
    ByteBuffer getByteBuffer() throws IOException;
}
