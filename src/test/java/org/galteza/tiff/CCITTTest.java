/*
 * Compares CCITTDecoder with the JDK's TIFF writer. A bi-level image is compressed by ImageIO as
 * Group 4 (T.6), as two-dimensional T.4 and as Modified Huffman ("CCITT RLE"). The single strip is
 * cut out of the TIFF file, decoded, and compared byte for byte with the image's raster. The
 * boolean arguments to decode differ for each scheme.
 */
package org.galteza.tiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class CCITTTest {

    /**
     * A width of 203 is not a multiple of 8, so each packed row is 26 bytes, and its last byte has
     * 5 padding bits that the decoder must reproduce.
     */
    private static final int W = 203, H = 40;

    // A bi-level image of irregular stripes; in its data a 1 bit is white
    private static BufferedImage image() {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_BINARY);
        // The fixed seed gives the same image on every run.
        Random r = new Random(5);
        for (int y=0;y<H;y++) {
            for (int x=0;x<W;x++) {
                // A new random divisor is drawn for each pixel, so the stripes have irregular
                // widths. Any pixel past 2600/(y+1) is forced white: for y=39 that is x>65, so the
                // lower rows end in long white runs.
                if (((x / (1 + r.nextInt(9))) + y / 3) % 3 == 0 || x > 2600 / (y + 1)) {
                    img.setRGB(x, y, 0xFFFFFF);
                }
            }
        }
        return img;
    }

    private static byte[] data(BufferedImage img) {
        // TYPE_BYTE_BINARY packs 8 pixels into each byte, and each row is padded to whole bytes;
        // this is the raster's own backing array.
        return ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
    }

    // Compress with the JDK's TIFF writer and return the single strip's data
    private static byte[] tiffStrip(BufferedImage img, String compression) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(bo);
        w.setOutput(ios);
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionType(compression);
        w.write(null, new IIOImage(img, null, null), p);
        ios.close();
        // A TIFF file starts with "MM" for big-endian or "II" for little-endian, so the first byte
        // alone decides the byte order.
        ByteBuffer f = ByteBuffer.wrap(bo.toByteArray()).order(bo.toByteArray()[0] == 'M' ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Header bytes 4 to 7 hold the offset of the first IFD.
        int ifd = f.getInt(4), offset = 0, length = 0;
        // An IFD starts with a 2-byte entry count, and each entry is 12 bytes: tag, type, count,
        // then a 4-byte value at +8. That puts entry i's value at ifd + 2 + i*12 + 8 = ifd + 10 +
        // i*12.
        for (int i=0;i<f.getShort(ifd);i++) {
            int tag = f.getShort(ifd + 2 + i * 12) & 0xFFFF;
            // Tag 273 is StripOffsets and tag 279 is StripByteCounts; with a single strip, the
            // entry holds each value directly.
            if (tag == 273) offset = f.getInt(ifd + 10 + i * 12);
            if (tag == 279) length = f.getInt(ifd + 10 + i * 12);
        }
        // Only the compressed strip bytes are returned, without the TIFF header or IFD.
        return Arrays.copyOfRange(bo.toByteArray(), offset, offset + length);
    }

    @Test
    void decodesGroup4FromAnotherEncoder() throws IOException {
        BufferedImage img = image();
        byte[] decoded = CCITTDecoder.decode(tiffStrip(img, "CCITT T.6"), W, H, false, true, true, false);
        assertArrayEquals(data(img), decoded);
    }

    @Test
    void decodesTwoDimensionalT4FromAnotherEncoder() throws IOException {
        BufferedImage img = image();
        byte[] decoded = CCITTDecoder.decode(tiffStrip(img, "CCITT T.4"), W, H, false, true, false, false);
        assertArrayEquals(data(img), decoded);
    }

    @Test
    void decodesModifiedHuffmanFromAnotherEncoder() throws IOException {
        BufferedImage img = image();
        // Modified Huffman is the only scheme here that is called with the first flag true and the
        // second flag false.
        byte[] decoded = CCITTDecoder.decode(tiffStrip(img, "CCITT RLE"), W, H, true, false, false, false);
        assertArrayEquals(data(img), decoded);
    }
}
