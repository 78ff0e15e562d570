package org.galteza.pdf2.viewer2;

import javax.swing.JPanel;

import org.galteza.pdf2.PDFPage;

/**
 * The part of a {@link DocumentPanel} that shows the pages of its document.
 */
public abstract class DocumentViewport extends JPanel {

    private DocumentPanel docPanel;

    /**
     * Called when the panel's document is set; the viewport shows the pages of
     * <code>panel.getPDF()</code>.
     */
    public void setDocumentPanel(DocumentPanel panel) {
        this.docPanel = panel;
    }

    public DocumentPanel getDocumentPanel() {
        return docPanel;
    }

    /**
     * Return the page being shown, or null if there is none.
     */
    public abstract PDFPage getRenderingPage();

    /**
     * Show the given page.
     */
    public abstract void setPage(PDFPage page);

    /**
     * Return the index of the page after the given one, or -1 if it is the last.
     */
    public int getNextSelectablePageIndex(PDFPage page) {
        int i = indexOf(page);
        return i >= 0 && i+1 < docPanel.getPDF().getNumberOfPages() ? i+1 : -1;
    }

    /**
     * Return the index of the page before the given one, or -1 if it is the first.
     */
    public int getPreviousSelectablePageIndex(PDFPage page) {
        int i = indexOf(page);
        return i > 0 ? i-1 : -1;
    }

    /**
     * Return the index of the given page in the panel's document, or -1.
     */
    int indexOf(PDFPage page) {
        for (int i=0;i<docPanel.getPDF().getNumberOfPages();i++) {
            if (docPanel.getPDF().getPage(i) == page) {
                return i;
            }
        }
        return -1;
    }
}
