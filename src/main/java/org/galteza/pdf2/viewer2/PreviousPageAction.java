/*
 * Action that moves to the previous page the viewport reports as selectable. It is enabled only
 * while such a page exists before the rendering page.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.galteza.pdf2.PDFPage;

final class PreviousPageAction extends AbstractAction
{
    final DocumentPanel docPanel;

    PreviousPageAction(String string, DocumentPanel docPanel)
    {
        super(string);
        this.docPanel = docPanel;
    }

    /**
     * Computed on every call rather than stored, so the enabled state follows the current
     * rendering page. A negative index means there is no earlier selectable page.
     */
    public boolean isEnabled()
    {
        DocumentViewport documentViewport = this.docPanel.getViewport();
        PDFPage pdfPage = documentViewport.getRenderingPage();
        return pdfPage != null && documentViewport.getPreviousSelectablePageIndex(pdfPage) >= 0;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        DocumentViewport documentViewport = this.docPanel.getViewport();
        PDFPage pdfPage = documentViewport.getRenderingPage();
        if(pdfPage != null)
        {
            // The index goes straight to setPageNumber; a negative result leaves the page
            // unchanged.
            int i = documentViewport.getPreviousSelectablePageIndex(pdfPage);
            if(i >= 0)
                this.docPanel.setPageNumber(i);
        }
    }
}
