package org.galteza.pdf2.viewer2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFParser;

/**
 * Shows one page of a document. The page is drawn in the background the first time the panel
 * is painted, and again when an annotation on it changes.
 */
public class PagePanel extends JPanel {

    final DocumentPanel docPanel;
    final PDFPage page;
    final int pageIndex;
    final float dpi;
    private final PageImageLoader loader;

    PagePanel(DocumentPanel docPanel, PDFPage page, int pageIndex) {
        super(null);
        this.docPanel = docPanel;
        this.page = page;
        this.pageIndex = pageIndex;
        this.dpi = 72f * docPanel.getZoom();
        setBackground(Color.WHITE);
        Dimension size = new Dimension(Math.round(page.getWidth()*dpi/72), Math.round(page.getHeight()*dpi/72));
        setMinimumSize(size);
        setPreferredSize(size);
        setMaximumSize(size);
        loader = new PageImageLoader(this);
        addAnnotationComponents();
    }

    /**
     * Put on the panel, over each annotation of the page, the component that the first of the
     * viewer's AnnotationComponentFactory features that matches it makes for it.
     */
    private void addAnnotationComponents() {
        if (docPanel.viewer == null || !page.has("Annots")) {
            return;
        }
        ViewerFeature[] features = docPanel.viewer.getFeatures();
        for (Iterator i=page.getAnnotations().iterator();i.hasNext();) {
            Object o = i.next();
            if (!(o instanceof PDFAnnotation)) {
                continue;
            }
            PDFAnnotation annot = (PDFAnnotation)o;
            for (int j=0;j<features.length;j++) {
                if (features[j] instanceof AnnotationComponentFactory && ((AnnotationComponentFactory)features[j]).matches(annot)) {
                    float[] r = annot.getRectangle();
                    JComponent c = ((AnnotationComponentFactory)features[j]).createComponent(this, annot);
                    c.setBounds(Math.round(r[0]*dpi/72), Math.round((page.getHeight()-r[3])*dpi/72), Math.round((r[2]-r[0])*dpi/72), Math.round((r[3]-r[1])*dpi/72));
                    add(c);
                    break;
                }
            }
        }
    }

    /**
     * Return the DocumentPanel this page is shown in.
     */
    public DocumentPanel getDocumentPanel() {
        return docPanel;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        BufferedImage[] images = (BufferedImage[])getClientProperty("images");
        Composite[] composites = (Composite[])getClientProperty("imagecomposites");
        if (images == null) {
            if (loader.currentTask == null) {
                loader.load();
            }
            return;
        }
        Graphics2D g2 = (Graphics2D)g;
        Composite c = g2.getComposite();
        for (int i=0;i<images.length;i++) {
            if (images[i] != null) {
                g2.setComposite(composites[i] == null ? c : composites[i]);
                g2.drawImage(images[i], 0, 0, this);
            }
        }
        g2.setComposite(c);
    }

    /**
     * Make sure the component holds the arrays of images and their composites that are drawn
     * on it: the page itself is image 0.
     */
    void updateImageArrays(JComponent component) {
        if (component.getClientProperty("images") == null) {
            component.putClientProperty("images", new BufferedImage[1]);
            component.putClientProperty("imagecomposites", new Composite[1]);
        }
    }

    /**
     * Draw the page again, after the given annotation on it has changed.
     */
    public void redrawAnnotation(PDFAnnotation annot) {
        loader.load();
        if (docPanel != null) {
            docPanel.setDirty(true);
        }
    }

    /**
     * Pass an event about this page on to the viewer's listeners, as a DocumentPanelEvent of
     * the same type.
     */
    void firePagePanelEvent(PagePanelEvent event) {
        if (docPanel != null && docPanel.viewer != null) {
            docPanel.viewer.fireDocumentPanelEvent(new DocumentPanelEvent(event.getType(), docPanel));
        }
    }

    /**
     * Draws the page in a background thread, then puts the image on the panel and repaints it
     * on the event thread.
     */
    static class PageImageLoader {
        final PagePanel panel;
        volatile PageRedrawBatch currentTask;
        boolean notifyListeners = true;

        PageImageLoader(PagePanel panel) {
            this.panel = panel;
        }

        void load() {
            final PageRedrawBatch batch = new PageRedrawBatch(this, panel.pageIndex);
            currentTask = batch;
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Thread thread = new Thread("PageImageLoader") {
                public void run() {
                    try {
                        BufferedImage image = new PDFParser(panel.docPanel.getPDF()).getPagePainter(panel.page).getImage(panel.dpi, ColorModel.getRGBdefault());
                        SwingUtilities.invokeLater(new PageImageUpdateTask(new PageImageLoadBatch(PageImageLoader.this, panel, 0), image, AlphaComposite.SrcOver));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    SwingUtilities.invokeLater(new PageRedrawTask(batch));
                }
            };
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Size the panel to the page image it now holds, before it is laid out and repainted.
         */
        void prepareRedraw(PageRedrawBatch batch) {
            BufferedImage[] images = (BufferedImage[])panel.getClientProperty("images");
            if (batch != null && images != null && images[0] != null) {
                Dimension size = new Dimension(images[0].getWidth(), images[0].getHeight());
                panel.setMinimumSize(size);
                panel.setPreferredSize(size);
                panel.setMaximumSize(size);
            }
        }

        /**
         * A rendered image and where it goes: the component and its index in the image array.
         */
        static class PageImageLoadBatch {
            final PageImageLoader loader;
            final JComponent component;
            final int index;

            PageImageLoadBatch(PageImageLoader loader, JComponent component, int index) {
                this.loader = loader;
                this.component = component;
                this.index = index;
            }
        }

        /**
         * One drawing of the page.
         */
        static class PageRedrawBatch {
            final PageImageLoader loader;
            final int pageIndex;

            PageRedrawBatch(PageImageLoader loader, int pageIndex) {
                this.loader = loader;
                this.pageIndex = pageIndex;
            }
        }
    }
}
