/*
 * Action that jumps to the last page unless that page is already the one being rendered.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.galteza.pdf2.PDFPage;

final class LastPageAction extends AbstractAction
{
    final DocumentPanel docPanel;

    LastPageAction(String string, DocumentPanel docPanel)
    {
        super(string);
        this.docPanel = docPanel;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        PDFPage lastPage = this.docPanel.getViewport().getRenderingPage();
        // For a 10-page PDF, a rendering page numbered 10 does nothing; any other page calls
        // setPageNumber(9), because the index is 0-based.
        if(lastPage != null && lastPage.getPageNumber() != this.docPanel.getPDF().getNumberOfPages())
            this.docPanel.setPageNumber(this.docPanel.getPDF().getNumberOfPages()-1);
    }
}
