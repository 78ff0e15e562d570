/*
 * A stand-in for the outside JBIG2 decoder that this package once held: only the members
 * org.galteza.pdf2.JBIG2ImageStream calls, handing the decoding on to
 * org.apache.pdfbox:jbig2-imageio.
 */
package org.galteza.util.jpedaljbig2.decoders;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;
import org.galteza.util.jpedaljbig2.JBIG2Exception;
import org.galteza.util.jpedaljbig2.image.JBIG2Bitmap;

/**
 * Decodes JBIG2 data as a PDF embeds it (no file header), with optional global segments.
 */
public final class JBIG2StreamDecoder {

    private byte[] globals;
    private final List<Page> pages = new ArrayList<Page>();

    /**
     * Set the data of the global segments (a PDF's JBIG2Globals stream)
     */
    public void setGlobalData(byte[] data) {
        this.globals = data;
    }

    /**
     * Decode every page of the data
     */
    public void decodeJBIG2(byte[] data) throws JBIG2Exception {
        try {
            JBIG2ImageReader reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
            try {
                if (globals != null) {
                    ImageInputStream gin = ImageIO.createImageInputStream(new ByteArrayInputStream(globals));
                    reader.setGlobals(reader.processGlobals(gin));
                }
                reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
                int n = reader.getNumImages(true);
                for (int i=0;i<n;i++) {
                    pages.add(new Page(toBitmap(reader.read(i, reader.getDefaultReadParam()))));
                }
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            throw new JBIG2Exception("JBIG2 decoding failed", e);
        } catch (RuntimeException e) {
            throw new JBIG2Exception("JBIG2 decoding failed", e);
        }
    }

    // Pack the image one bit per pixel, 1 for black
    private static JBIG2Bitmap toBitmap(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int rowlen = (w + 7) / 8;
        byte[] data = new byte[rowlen * h];
        for (int y=0;y<h;y++) {
            for (int x=0;x<w;x++) {
                if ((image.getRGB(x, y) & 0xFF) < 128) {
                    data[y*rowlen + (x>>3)] |= (byte)(0x80 >> (x&7));
                }
            }
        }
        return new JBIG2Bitmap(w, h, data);
    }

    /**
     * Return the page with the given number, counting from 1, or null if there is none
     */
    public Page findPageSegement(int page) {
        return page >= 1 && page <= pages.size() ? pages.get(page - 1) : null;
    }

    /**
     * A decoded page
     */
    public static final class Page {
        private final JBIG2Bitmap bitmap;

        Page(JBIG2Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public JBIG2Bitmap getPageBitmap() {
            return bitmap;
        }
    }
}
