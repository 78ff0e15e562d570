package org.galteza.tiff;

import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes JPEG compressed images, either a whole JPEG stream (old-style JPEG with a
 * JPEGInterchangeFormat) or strips that share the tables of the JPEGTables tag. Samples are
 * returned as the JPEG stores them, so YCbCr stays YCbCr.
 */
final class JPEGDecoder extends Decoder {

    JPEGDecoder(TiffImage image) {
        super(image);
    }

    InputStream decode(boolean color, boolean alpha) throws IOException {
        if (image.isJFIF()) {
            return new ByteArrayInputStream(readRaster(readAll(image.getUncompressedImageInputStream())));
        }
        return super.decode(color, alpha);
    }

    InputStream decodeStrip(InputStream strip, int rows) throws IOException {
        byte[] data = readAll(strip);
        byte[] tables = image.getTagByteArray(Tag.JPEGTables);
        if (tables != null && tables.length > 4) {
            // The tables without their EOI, then the strip without its SOI
            ByteArrayOutputStream out = new ByteArrayOutputStream(tables.length + data.length);
            out.write(tables, 0, tables.length - 2);
            out.write(data, 2, data.length - 2);
            data = out.toByteArray();
        }
        return new ByteArrayInputStream(readRaster(data));
    }

    // Decode a JPEG stream to its raw interleaved 8-bit samples
    private static byte[] readRaster(byte[] jpeg) throws IOException {
        Iterator<ImageReader> i = ImageIO.getImageReadersByFormatName("jpeg");
        if (!i.hasNext()) {
            throw new IOException("No JPEG reader");
        }
        ImageReader reader = i.next();
        ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg));
        try {
            reader.setInput(iis);
            Raster raster = reader.readRaster(0, null);
            int w = raster.getWidth(), h = raster.getHeight(), n = raster.getNumBands();
            if (raster.getDataBuffer() instanceof DataBufferByte && raster.getMinX() == 0 && raster.getMinY() == 0
                && ((DataBufferByte)raster.getDataBuffer()).getData().length == w*h*n) {
                return ((DataBufferByte)raster.getDataBuffer()).getData();
            }
            byte[] out = new byte[w*h*n];
            int[] px = new int[n];
            int p = 0;
            for (int y=0;y<h;y++) {
                for (int x=0;x<w;x++) {
                    raster.getPixel(raster.getMinX()+x, raster.getMinY()+y, px);
                    for (int c=0;c<n;c++) {
                        out[p++] = (byte)px[c];
                    }
                }
            }
            return out;
        } finally {
            reader.dispose();
            iis.close();
        }
    }
}
