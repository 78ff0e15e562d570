package org.galteza.pdf2.bitmap;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes an image stream into a BufferedImage: either JPEG (DCT) data, or raw samples of the
 * given number of bits in the given color space, each row padded to a whole byte.
 */
public class ImageDecoder {

    protected final InputStream in;
    protected final int width, height, bpc;
    protected final boolean dct, invert;
    protected final ColorSpace cs;

    /**
     * @param in the image data
     * @param width the width in pixels
     * @param height the height in pixels
     * @param bpc the bits of each sample
     * @param dct true if the data is JPEG
     * @param invert true if the samples are inverted (a Decode of [1 0])
     * @param cs the color space of the samples
     */
    public ImageDecoder(InputStream in, int width, int height, int bpc, boolean dct, boolean invert, ColorSpace cs) {
        this.in = in;
        this.width = width;
        this.height = height;
        this.bpc = bpc;
        this.dct = dct;
        this.invert = invert;
        this.cs = cs;
    }

    /**
     * Decode the image
     * @param targetCS the color space to convert the image to, or null to keep its own
     */
    public BufferedImage getBufferedImage(ColorSpace targetCS) throws IOException {
        BufferedImage image;
        if (dct) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
            ImageInputStream iis = ImageIO.createImageInputStream(in);
            try {
                reader.setInput(iis);
                image = reader.read(0);
            } finally {
                reader.dispose();
                iis.close();
            }
            // The JDK inverts the four components of a JPEG, after any YCCK transform
            WritableRaster raster = image.getRaster();
            if (raster.getNumBands() == 4) {
                int[] samples = raster.getPixels(0, 0, raster.getWidth(), raster.getHeight(), (int[])null);
                for (int i=0;i<samples.length;i++) {
                    samples[i] = 255 - samples[i];
                }
                raster.setPixels(0, 0, raster.getWidth(), raster.getHeight(), samples);
            }
        } else {
            int ncomp = cs.getNumComponents();
            int rowlen = (width * ncomp * bpc + 7) / 8;
            byte[] data = new byte[rowlen * height];
            int off = 0, n;
            while (off < data.length && (n=in.read(data, off, data.length - off)) >= 0) {
                off += n;
            }
            if (invert) {
                for (int i=0;i<data.length;i++) {
                    data[i] = (byte)~data[i];
                }
            }
            ColorModel cm;
            SampleModel sm;
            if (bpc < 8) {
                int entries = 1 << bpc;
                byte[] ramp = new byte[entries];
                for (int i=0;i<entries;i++) {
                    ramp[i] = (byte)(i * 255 / (entries - 1));
                }
                cm = new IndexColorModel(bpc, entries, ramp, ramp, ramp);
                sm = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, bpc, rowlen, 0);
            } else {
                int[] bits = new int[ncomp];
                int[] offsets = new int[ncomp];
                for (int i=0;i<ncomp;i++) {
                    bits[i] = 8;
                    offsets[i] = i;
                }
                cm = new ComponentColorModel(cs, bits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, ncomp, rowlen, offsets);
            }
            WritableRaster raster = Raster.createWritableRaster(sm, new DataBufferByte(data, data.length), null);
            image = new BufferedImage(cm, raster, false, new Hashtable<Object,Object>());
        }
        if (targetCS != null && targetCS != image.getColorModel().getColorSpace()) {
            image = new ColorConvertOp(targetCS, null).filter(image, null);
        }
        return image;
    }
}
