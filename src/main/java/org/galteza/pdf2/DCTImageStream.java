package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.bitmap.ImageDecoder;
import org.galteza.util.ByteBuffer;

/**
 * JPEG (DCTDecode) data decoded by the JDK's ImageIO: its samples, eight bits each in the
 * order of the image's color components, and the decoded image itself.
 */
final class DCTImageStream extends ByteArrayInputStream implements RawImageStream {

    private final BufferedImage image;

    DCTImageStream(InputStream in) throws IOException {
        this(new ImageDecoder(in, 0, 0, 8, true, false, null).getBufferedImage(null));
    }

    private DCTImageStream(BufferedImage image) {
        super(samples(image));
        this.image = image;
    }

    private static byte[] samples(BufferedImage image) {
        int[] s = image.getRaster().getPixels(0, 0, image.getWidth(), image.getHeight(), (int[])null);
        byte[] b = new byte[s.length];
        for (int i=0;i<s.length;i++) {
            b[i] = (byte)s[i];
        }
        return b;
    }

    public boolean canExtractRenderedImage() {
        return true;
    }

    /**
     * Return the decoded image, in its own color space whatever the one given.
     */
    public BufferedImage getRenderedImage(ColorSpace cs) {
        return image;
    }

    /**
     * The samples are not held as a buffer; they are read from the stream.
     */
    public ByteBuffer getByteBuffer() {
        return null;
    }
}
