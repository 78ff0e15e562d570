package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;

/**
 * An event passed to a {@link ViewerWidget} when it is activated.
 */
public class ViewerEvent {

    private final PDFViewer viewer;
    private final DocumentPanel panel;
    private final ActionEvent event;

    /**
     * An event caused by a button or menu item; the document panel is the viewer's active one.
     */
    public ViewerEvent(ActionEvent event, PDFViewer viewer) {
        this.event = event;
        this.viewer = viewer;
        this.panel = viewer == null ? null : viewer.getActiveDocumentPanel();
    }

    /**
     * An event acting on the given document panel, which may be null.
     */
    public ViewerEvent(PDFViewer viewer, DocumentPanel panel) {
        this.event = null;
        this.viewer = viewer;
        this.panel = panel;
    }

    public PDFViewer getViewer() {
        return viewer;
    }

    public DocumentPanel getDocumentPanel() {
        return panel;
    }

}
