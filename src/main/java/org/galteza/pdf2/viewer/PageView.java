/*
 * Shows text that describes the viewport's current page. setDocument and each viewportChanged call
 * rebuild the text from the document: the 1-based page number, the page size and every one of the
 * five named boxes that the page reports. If there is no document, or the page number is past the
 * end, the text is blanked instead. writeAsTIFFComplete does nothing.
 */
package org.galteza.pdf2.viewer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;

/**
 * Shows the number, size and boxes of the page in a viewport, following it as it changes.
 */
public class PageView extends JPanel implements PDFViewport.ViewportObserver {

    private final PDFViewport viewport;
    private final JTextArea text = new JTextArea(10, 20);
    private PDF document;

    public PageView(PDFViewport viewport) {
        super(new java.awt.BorderLayout());
        this.viewport = viewport;
        text.setEditable(false);
        add(new JScrollPane(text));
    }

    /**
     * Show the current page of the given document.
     */
    public void setDocument(PDF document) {
        this.document = document;
        update();
    }

    private void update() {
        // The viewport's page numbers start at 0, so in a 3-page document page number 3 is past
        // the end and clears the text.
        if (document == null || viewport.getPageNumber() >= document.getNumberOfPages()) {
            text.setText("");
            return;
        }
        PDFPage page = document.getPage(viewport.getPageNumber());
        StringBuffer sb = new StringBuffer();
        // The page number is shown from 1, so viewport page 0 reads "Page 1 of 3".
        sb.append("Page ").append(viewport.getPageNumber()+1).append(" of ").append(document.getNumberOfPages()).append('\n');
        sb.append("Size ").append(page.getWidth()).append(" x ").append(page.getHeight()).append('\n');
        String[] boxes = { "MediaBox", "CropBox", "BleedBox", "TrimBox", "ArtBox" };
        for (int i=0;i<boxes.length;i++) {
            float[] b = page.getBox(boxes[i]);
            // A box the page does not report (null) is left out. A box that is shown lists its
            // four numbers in array order.
            if (b != null) {
                sb.append(boxes[i]).append(' ').append(b[0]).append(' ').append(b[1]).append(' ').append(b[2]).append(' ').append(b[3]).append('\n');
            }
        }
        text.setText(sb.toString());
    }

    public void viewportChanged(double horizontal, double vertical) {
        update();
    }

    public void writeAsTIFFComplete() {
    }
}
