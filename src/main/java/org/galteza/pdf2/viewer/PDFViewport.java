/*
 * Renders one page of a PDF document into a panel at a chosen dpi and scroll position, both kept
 * in points, and shows the rendered part centred on a grey background. setDocument builds a parser
 * and one PagePainter per page; setPageNumber, setDPI and the setViewPosition overloads update the
 * shared scroll, clip and dpi fields and then start a RenderWorker. The worker either renders only
 * the clip region, for pages over 2000 pixels on their longer side, or renders the whole page once
 * and crops it. When it finishes it repaints, or starts again with the latest position if it was
 * interrupted meanwhile. Observers hear of position changes and finished TIFF exports, and the
 * document can also be printed.
 */
package org.galteza.pdf2.viewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.PagePainter;

/**
 * <p>A component which displays a PDF page.</p>
 *
 */
public class PDFViewport extends JPanel {

    /**
     * Default RGB model, passed to every on-screen page render.
     */
    private ColorModel colorModel;
    // Reference to this viewport, used by the inner classes
    PDFViewport self;

    // Page painters, one per page of the document.
    private PagePainter[] pagePainters;

    /**
     * Created by setDocument; supplies the page painters, the Pageable used for printing and the
     * TIFF export.
     */
    PDFParser parser;

    // Cache of the last rendered page.
    private BufferedImage pageImage;
    // Image currently displayed, cropped to the view.
    private BufferedImage viewImage;

    /**
     * Null until setDocument is given a document; most public methods throw NullPointerException
     * while it is null.
     */
    private PDF document;

    // Whether the page must be rerendered, or the rendered image can just be cropped.
    private boolean needsRender = false;

    /**
     * Pixels per inch of the rendering; a point is 1/72 inch, so pixels = points * dpi / 72.
     */
    double dpi;
    // Clip rectangle of the view. All stored in points
    double clipLeft, clipRight, clipBottom, clipTop;
    // Distance from the [00] corner, in points.
    double scrollX, scrollY;
    // Distance of the [00] corner from the absolute [00] corner. Necessary because PDFs are allowed to be offset from [00].
    double pageOriginX, pageOriginY;
    /**
     * Zero-based index used both for document.getPage and for pagePainters.
     */
    int pageNumber;
    // The height and width of the page, excluding the horizontal and vertical offsets. In points.
    double pageWidth, pageHeight;

    /**
     * The active worker, or null when none runs; setViewPosition starts a new one only while this
     * is null, and finished clears it.
     */
    RenderWorker renderer;

    /**
     * Notified in registration order; a listener added twice is notified twice.
     */
    ArrayList observers = new ArrayList();

    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };

    // Message shown when writing a TIFF fails
    private static String writeErrorMessage = decodeTiffString(encodeTiffChars(""));

    /**
     * Keeps self so the anonymous and nested classes can hand this panel to dialogs and repaint
     * it.
     */
    PDFViewport() {
        this.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        this.setBackground(Color.GRAY);
        this.setDoubleBuffered(true);
        self = this;
        colorModel = ColorModel.getRGBdefault();
    }

    /**
     * True when the page at the current dpi would exceed 2000 pixels on its longer side; e.g. 612
     * by 792 points at 300 dpi gives 3300 pixels, so only the visible region is rendered. The
     * negated comparison also counts NaN as large.
     */
    private boolean isLargePage() {
            if(!(Math.max(pageWidth * dpi / 72d, pageHeight * dpi / 72d) <= 2000d))
                return true;
        return false;
    }

    /**
     * An image narrower or shorter than the panel is centred along that axis, otherwise its offset
     * is 0; e.g. a 400-pixel-wide image in a 600-pixel panel starts at x 100.
     */
    private Point2D.Double centeredOffset(int width, int height) {
        int horizontalOffset = 0;
        int verticalOffset = 0;
        if (width < this.getWidth() ) {
            horizontalOffset = (this.getWidth() - width) / 2;
        }
        if (height < this.getHeight() ) {
            verticalOffset = (this.getHeight() - height) / 2;
        }
        return new Point2D.Double(horizontalOffset, verticalOffset);
    }


    /**
     * Panel size in pixels converted to points; e.g. 600 pixels at 144 dpi is 300 points.
     */
    double visibleWidthPoints() {
        return Math.max(0, this.getWidth() / dpi * 72);
    }

    double visibleHeightPoints() {
        return Math.max(0, this.getHeight() / dpi * 72);
    }

    public double getMaxScrollX() {
        return computeMaxScrollX();
    }

    /**
     * Largest left offset that still fills the view, floored at 0 so a page narrower than the view
     * gives 0.
     */
    private double computeMaxScrollX() {
        return Math.max(pageWidth - visibleWidthPoints(), 0);
    }

    /**
     * Uses the integer page height and a visible height capped at the page height, so a page
     * shorter than the view gives about 0.
     */
    public double getMaxScrollY() {
        return getPageHeight() - computeVisibleHeight();
    }

    private double computeVisibleHeight() {
        return Math.min(visibleHeightPoints(), pageHeight);
    }

    private double toPixels(double points) {
        return points * dpi / 72d;
    }

    /**
     * Null drops the parser, painters and both cached images. A new document gets a fresh parser
     * and all its painters up front, then shows page 0 at offset 0,0 and 72 dpi, where one pixel
     * equals one point.
     */
    public void setDocument(PDF document) {
        if (document == null) {
            this.document = null;
            pagePainters = null;
            parser = null;
            viewImage = null;
            pageImage = null;
        } else {
            this.document = document;
            parser = new PDFParser(this.document);
            pagePainters = new PagePainter[parser.getNumberOfPages()];
            for (int i = 0; i < parser.getNumberOfPages(); i++)
                pagePainters[i] = parser.getPagePainter(i);
            setPageNumber(0, 0, 0, 72d);
        }
    }

    public void setPageNumber(int pageNumber) {
        setPageNumber(pageNumber, 0, 0, dpi);
    }

    /**
     * Only a zero dpi is rejected here; the scroll position x, y is clamped by setViewPosition
     * before observers see it.
     */
    public void setPageNumber(int pageNumber, double x, double y, double dpi) {
        if (document == null) {
            throw new NullPointerException(strings[0]);
        } else if (dpi == 0) {
            throw new IllegalArgumentException(strings[1]);
        }

        this.pageNumber = pageNumber;

        this.dpi = dpi;
        // The cached page image belongs to the previous page or dpi, so the next worker run must
        // render the whole page again.
        needsRender = true;

        PDFPage page = document.getPage(pageNumber);
        // The page size comes from the crop box, falling back to the media box; boxes are x0, y0,
        // x1, y1, so a crop box of 36 36 576 756 gives a 540 by 720 point page with its origin at
        // 36,36.
        float[] mediaBox = page.getBox(strings[6]);
        float[] cropBox = page.getBox(strings[7]);
        if(cropBox == null)
            cropBox = mediaBox;

        pageWidth = cropBox[2] - cropBox[0];
        pageHeight = cropBox[3] - cropBox[1];
        pageOriginX = cropBox[0];
        pageOriginY = cropBox[1];
        page.flush();

        // The position is applied before observers are notified so they receive the clamped
        // scrollX and scrollY.
        setViewPosition(x, y);

        for (Iterator i = observers.iterator(); i.hasNext();) {
            ViewportObserver observer = (ViewportObserver) i.next();
            observer.viewportChanged(scrollX, scrollY);
        }
    }

    // The position is clamped to the page; a coordinate of -1 leaves the view unchanged.
    public void setViewPosition(double x, double y) {
            if (document == null) {
                    throw new NullPointerException(strings[0]);
            } else if(x == -1 || y == -1) {
                    return;
        }

            // vlc is y measured from the other end of the page; for a 792-point page and y 100 it
            // is 692.
            double vlc = getPageHeight() - y;

            scrollX = x;

            // A page wider than the view clamps x to 0 through computeMaxScrollX; e.g. width 600,
            // visible 400 and x 350 give 200. A page that fits is pinned at offset 0.
            if(visibleWidthPoints() < pageWidth) {
                    clipLeft = Math.max( 0, scrollX );
                    clipLeft = Math.min( computeMaxScrollX(), clipLeft );

                    scrollX = clipLeft;
            } else {
                    scrollX = 0;
                    clipLeft = 0;
            }

            scrollY = y; //bottom

            // Same clamping vertically through vlc; e.g. page 792, visible 300 and y 600 give vlc
            // 192, raised to 300, so scrollY becomes 492, the largest offset.
            if(visibleHeightPoints() < pageHeight) {
                    clipBottom = Math.min( pageHeight, vlc );
                    clipBottom = Math.max( computeVisibleHeight(), clipBottom );

                    scrollY = (self.getPageHeight() - clipBottom);
            } else {
                    scrollY = 0;
                    clipBottom = pageHeight;
            }

            // The right edge stops at the page width and clipTop is clipBottom minus the visible
            // height, floored at 0; all four are still relative to the page origin here.
            clipRight = Math.min( clipLeft + visibleWidthPoints(), pageWidth );
            clipTop = Math.max( clipBottom - visibleHeightPoints(), 0 );

            // Shifted into the page's own coordinates, since a page may start away from 0,0.
            clipLeft += pageOriginX;
            clipBottom += pageOriginY;
            clipRight += pageOriginX;
            clipTop += pageOriginY;

            // A clip with no width or height, such as from a zero-sized panel, renders nothing.
            if (clipRight - clipLeft == 0 || clipTop - clipBottom == 0)
                    return;

            // Only one worker runs at a time. With none active a new one starts, receiving the
            // four clip edges in its x, y, width and height slots. Otherwise the active worker is
            // flagged, and its finished method starts again with the latest scroll values, so
            // rapid scrolling coalesces into one pending render.
            if (renderer == null) {
                    renderer = new RenderWorker(this, pageNumber, clipLeft, clipBottom, clipRight, clipTop, dpi);
                renderer.start();
            } else if (!renderer.interrupted()) {
                    renderer.interrupt();
             }
    }

    /**
     * Zero and negative dpi are rejected. The current offsets are reapplied, so they are clamped
     * again against the view size at the new dpi before observers hear of them.
     */
    public void setDPI(double dpi) {
        if (dpi <= 0) {
            throw new IllegalArgumentException(strings[1]);
        }

        needsRender = true;
        this.dpi = dpi;
        setViewPosition(scrollX, scrollY);

        for (Iterator i = observers.iterator(); i.hasNext();) {
            ViewportObserver observer = (ViewportObserver) i.next();
            observer.viewportChanged(scrollX, scrollY);
        }
    }

    /**
     * Changes zoom and position together without notifying observers, unlike setDPI.
     */
    public void setViewPosition(double x, double y, double dpi) {
        if (dpi <= 0) {
            throw new IllegalArgumentException(strings[1]);
        }

        needsRender = true;
        this.dpi = dpi;
        setViewPosition(x, y);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public Point2D getViewPosition() {
        return new Point2D.Double(scrollX, scrollY);
    }

    public double getDPI() {
        return dpi;
    }

    /**
     * Truncated to whole points for the scroll bars; 595.3 gives 595.
     */
    int getPageWidth() {
            return (int)pageWidth;
    }

    int getPageHeight() {
            return (int)pageHeight;
    }

    /**
     * The export runs on its own thread with its own dpi and colour model, separate from the
     * on-screen ones. The stream is closed after a successful write; after success or an
     * IOException, each observer's writeAsTIFFComplete is called from that thread.
     */
    public void writeAsTIFF( final OutputStream out, final int dpi, final ColorModel colorModel ) {
        if (document == null)
            throw new NullPointerException(strings[0]);
        new Thread() {
            public void run() {
                try {
                    parser.writeAsTIFF(out, dpi, colorModel );
                    out.close();
                } catch (IOException e) {
                    ErrorDialog.showError(e, writeErrorMessage, self);
                }

                for (Iterator i = observers.iterator(); i.hasNext();) {
                    ViewportObserver observer = (ViewportObserver) i.next();
                    observer.writeAsTIFFComplete();
                }
            }
        }.start();
    }

    /**
     * Paints grey, then a black area the image's size offset 3 pixels right and down as a shadow,
     * the image over it, and an outline.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (viewImage != null) {
            int width = viewImage.getWidth(this);
            int height = viewImage.getHeight(this);
            Point2D.Double offset = centeredOffset(width, height);
            g.setColor(Color.BLACK);
            g.fillRect((int) offset.x + 3, (int) offset.y + 3, width, height);
            g.drawImage(viewImage, (int) offset.x, (int) offset.y, this);
            g.drawRect((int) offset.x, (int) offset.y, width, height);
        }
    }

    public void addObserver(ViewportObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ViewportObserver observer) {
        observers.remove(observer);
    }

    /**
     * Renders the viewport's current page in the background: construct writes the viewport's image
     * fields directly, and finished either repaints or starts a new render if the worker was
     * flagged meanwhile.
     */
    static class RenderWorker extends org.galteza.util.SwingWorker {
        private final PDFViewport owner;
        /**
         * Set by interrupt and read by finished to decide whether to render again.
         */
        boolean interruptedFlag;

        int pageIndex;
        double dpi;
        double x;
        double y;
        double width;
        double height;

        private static String strings = decodeString(encodeChars(""));

        RenderWorker(PDFViewport owner, int pageIndex, double x, double y, double width, double height, double dpi) {
            this.owner = owner;
            this.pageIndex = pageIndex;
            this.dpi = dpi;
            this.x = x;
            this.width = width;
            this.y = y;
            this.height = height;
        }

        /**
         * For large pages the painter renders just the clip region into viewImage. Otherwise the
         * whole page is rendered only when needsRender is set, and viewImage is cropped from the
         * cached pageImage from the scroll offset in pixels to its far edges; e.g. at 144 dpi a
         * scrollX of 50 points starts the crop at pixel 100.
         */
        public Object construct() {
                double transX = 0, transY = 0;

                try {
                    if (owner.isLargePage() ) {
                            owner.viewImage = owner.pagePainters[pageIndex].getSubImage( x, y, width, height, (float)dpi, owner.colorModel );
                    } else {
                        if (owner.needsRender) {
                            owner.pageImage = owner.pagePainters[pageIndex].getImage((float) dpi, owner.colorModel);
                        }
                        if (owner.pageImage != null) {
                            // compute width and height of cropped image
                            double cropWidth =  owner.pageImage.getWidth() - owner.toPixels(owner.scrollX);
                            double cropHeight = owner.pageImage.getHeight() - owner.toPixels(owner.scrollY);

                                transX = owner.toPixels(owner.scrollX);
                                transY = owner.toPixels(owner.scrollY);

                            owner.viewImage = owner.pageImage.getSubimage( (int)transX, (int)transY, (int)cropWidth, (int)cropHeight );
                        }
                    }
                } catch (Exception e) {
                    // Any failure clears both images, so paintComponent shows only the grey
                    // background, and reports the error in a dialog.
                    owner.pageImage = null;
                    owner.viewImage = null;
                        ErrorDialog.showError(e, strings, owner.self);
                }
            return null;
        }

        public void finished() {
            // Clearing renderer before calling setViewPosition lets that call start a fresh worker
            // for the latest position.
            if (owner.renderer.interrupted()) {
                owner.renderer = null;
                owner.setViewPosition(owner.scrollX, owner.scrollY);
            } else {
                owner.renderer = null;
                // needsRender is cleared only after an uninterrupted run, so an interrupted full
                // render is redone.
                owner.needsRender = false;
                owner.self.repaint();
            }
        }

        /**
         * Flags this worker and asks the page's painter to stop rendering.
         */
        public void interrupt() {
            this.interruptedFlag = true;
            owner.pagePainters[pageIndex].interrupt();
        }

        public boolean interrupted() {
                return interruptedFlag;
        }
        
        /** Convert the string to a char array, masking the first char of a single-char string */
        private static char[] encodeChars(String str) {
           char[] c = str.toCharArray();
           if (c.length < 2)
              c[0] ^= 90;
           return c;
        }
        
        /** Decode a char array produced by {@link PDFViewport.RenderWorker#encodeChars} */
        private static String decodeString(char[] c) {
            for (int i = 0, l = c.length; i < l; i++) {
                      c[i] ^= ((i%5) == 0 ? 112 : (i%5) == 1 ? 7 : (i%5) == 2 ? 26 : (i%5) == 3 ? 89 : 90);
            }
           return new String(c).intern();
        }
    }

    /**
     * viewportChanged receives the clamped scroll offsets in points; PDFScrollPane implements both
     * callbacks.
     */
    public interface ViewportObserver {
        public void viewportChanged(double horizontal, double vertical);

        public void writeAsTIFFComplete();
    }

    /**
     * Prints through the parser as a Pageable, but only when some print service accepts pageable
     * jobs; otherwise a warning dialog is shown. The job name comes from a document info entry
     * when present, else a fixed name. Printing starts only if the user confirms the dialog, and a
     * PrinterException is only written to the error stream.
     */
    public void print() {
        if (document == null)
            throw new NullPointerException(strings[0]);
        PrintService[] service = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
        if (service.length > 0) {
            try {
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                printerJob.setPageable(parser);
                if (document.getInfo(strings[3]) != null)
                    printerJob.setJobName(document.getInfo(strings[3]));
                else
                    printerJob.setJobName(strings[2]);
                if (printerJob.printDialog())
                    printerJob.print();
            } catch (PrinterException pe) {
                pe.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(self, strings[5], strings[4], JOptionPane.WARNING_MESSAGE);
        }
    }

   /** Convert the string to a char array, masking the first char of a single-char string */
   private static char[] encodeChars(String str) {
      char[] c = str.toCharArray();
      if (c.length < 2)
         c[0] ^= 32;
      return c;
   }
   
   /** Decode a char array produced by {@link PDFViewport#encodeChars} */
   private static String decodeString(char[] c) {
	    for (int i = 0, l = c.length; i < l; i++) {
         c[i] ^= ((i%5) == 0 ? 70 : (i%5) == 1 ? 14 : (i%5) == 2 ? 47 : (i%5) == 3 ? 25 : 32);
	    }
      return new String(c).intern();
   }

   /** Convert the string to a char array, masking the first char of a single-char string */
   private static char[] encodeTiffChars(String str) {
      char[] c = str.toCharArray();
      if (c.length < 2)
         c[0] ^= 67;
      return c;
   }

   /** Decode a char array produced by {@link PDFViewport#encodeTiffChars} */
   private static String decodeTiffString(char[] c) {
	    for (int i = 0, l = c.length; i < l; i++) {
         c[i] ^= ((i%5) == 0 ? 97 : (i%5) == 1 ? 11 : (i%5) == 2 ? 2 : (i%5) == 3 ? 102 : 67);
	    }
      return new String(c).intern();
   }

}
