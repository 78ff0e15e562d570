/*
 * Action that jumps to the first page unless the page being rendered is already page 1.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.galteza.pdf2.PDFPage;

final class FirstPageAction extends AbstractAction
{
    final DocumentPanel docPanel;

    FirstPageAction(String string, DocumentPanel docPanel)
    {
        super(string);
        this.docPanel = docPanel;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        PDFPage firstPage = this.docPanel.getViewport().getRenderingPage();
        // getPageNumber is 1-based while setPageNumber takes a 0-based index, so page 1 is index
        // 0. With no rendering page nothing happens.
        if(firstPage != null && firstPage.getPageNumber() != 1)
            this.docPanel.setPageNumber(0);
    }
}
