package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Map;

import org.galteza.tiff.TiffImage;

/**
 * A stand-in for the page renderer. It does not draw the page's content: every image it returns
 * is blank, filled with the background, with the size of the page at the dpi asked and in the
 * ColorModel asked, and printing prints a blank page. PDFParser (TIFF output, printing), which
 * PDFViewport and AnnotationRebuilder go through, is the only one that makes it.
 */
public final class PagePainter implements Printable {

    private final PDFPage page;
    private final Map resources;
    private final boolean printable;
    private final FontRegistry fonts;
    private RenderingHints hints;
    private Paint background = Color.white;

    PagePainter(PDFPage page, Map resources, boolean printable, FontRegistry fonts) {
        this.page = page;
        this.resources = resources;
        this.printable = printable;
        this.fonts = fonts;
    }

    /**
     * Set the hints used when painting, or null for the defaults.
     */
    public void setRenderingHints(RenderingHints hints) {
        this.hints = hints;
    }

    /**
     * Set the paint the page is filled with before its content, or null to leave it
     * transparent. The default is white.
     */
    public void setBackground(Paint background) {
        this.background = background;
    }

    /**
     * Stop a paint in progress. The stand-in paints at once, so there is none to stop.
     */
    public void interrupt() {
    }

    /**
     * Return the page as an image at the given dots per inch, in the given ColorModel.
     */
    public BufferedImage getImage(float dpi, ColorModel colorModel) {
        float[] size = getPageSize();
        return createImage(Math.round(size[0] * dpi / 72), Math.round(size[1] * dpi / 72), colorModel);
    }

    /**
     * Return part of the page as an image. The part is given in pixels of the whole page drawn at
     * the given dots per inch: x and y of its top-left corner, its width and its height.
     */
    public BufferedImage getSubImage(double x, double y, double width, double height, float dpi, ColorModel colorModel) {
        return createImage((int)Math.ceil(width), (int)Math.ceil(height), colorModel);
    }

    /**
     * Return the page as a TIFF image, with its resolution set to the dots per inch given.
     */
    public TiffImage toTiffImage(int dpix, int dpiy, ColorModel colorModel) {
        float[] size = getPageSize();
        TiffImage image = new TiffImage(createImage(Math.round(size[0] * dpix / 72), Math.round(size[1] * dpiy / 72), colorModel));
        image.setResolution(dpix, dpiy);
        return image;
    }

    public int print(Graphics g, PageFormat format, int pageIndex) {
        if (background != null) {
            Graphics2D g2 = (Graphics2D)g;
            if (hints != null) {
                g2.addRenderingHints(hints);
            }
            g2.setPaint(background);
            g2.fill(new java.awt.geom.Rectangle2D.Double(format.getImageableX(), format.getImageableY(), format.getImageableWidth(), format.getImageableHeight()));
        }
        return PAGE_EXISTS;
    }

    /*
     * The width and height of the page as shown, in points: its CropBox, turned by its
     * orientation.
     */
    private float[] getPageSize() {
        float[] box = page.getBox("CropBox");
        float w = box[2] - box[0], h = box[3] - box[1];
        int orientation = page.getPageOrientation();
        return orientation == 90 || orientation == 270 ? new float[] { h, w } : new float[] { w, h };
    }

    /*
     * A blank image in the ColorModel asked, filled with the background. A
     * PDFParser.BlackAndWhiteColorModel gives a 1-bit image, black where the background's gray
     * level is below its threshold.
     */
    private BufferedImage createImage(int width, int height, ColorModel colorModel) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        BufferedImage image;
        if (colorModel instanceof PDFParser.BlackAndWhiteColorModel) {
            byte[] bw = { 0, (byte)0xff };
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, bw, bw, bw));
        } else {
            WritableRaster raster = colorModel.createCompatibleWritableRaster(width, height);
            image = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
        }
        if (background != null) {
            int rgb;
            if (background instanceof Color) {
                rgb = ((Color)background).getRGB();
            } else {
                rgb = 0xffffffff;
            }
            if (colorModel instanceof PDFParser.BlackAndWhiteColorModel) {
                int gray = (((rgb>>16)&0xff) * 30 + ((rgb>>8)&0xff) * 59 + (rgb&0xff) * 11) / 100;
                rgb = gray < ((PDFParser.BlackAndWhiteColorModel)colorModel).getBits() ? 0xff000000 : 0xffffffff;
            }
            WritableRaster raster = image.getRaster();
            Object pixel = image.getColorModel().getDataElements(rgb, null);
            for (int y=0;y<height;y++) {
                for (int x=0;x<width;x++) {
                    raster.setDataElements(x, y, pixel);
                }
            }
        }
        return image;
    }
}
