/*
 * Action that activates the panel's PDFViewer by calling activate(true), doing nothing when the
 * panel has no viewer.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ViewerOnAction extends AbstractAction
{

    final DocumentPanel docPanel;

    ViewerOnAction(String string, DocumentPanel docPanel)
    {
        super(string);
        this.docPanel = docPanel;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        PDFViewer pdfViewer = this.docPanel.getViewer();
        if(pdfViewer != null)
            pdfViewer.activate(true);
    }
}
