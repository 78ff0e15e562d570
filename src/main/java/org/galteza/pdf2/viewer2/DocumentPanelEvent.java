package org.galteza.pdf2.viewer2;

/**
 * Tells a {@link DocumentPanelListener} of a change to a {@link DocumentPanel}. The type is
 * one of "created", "activated", "deactivated", "closing", "loaded", "pageChanged",
 * "permissionChanged" or "redrawn".
 */
public class DocumentPanelEvent {

    private final String type;
    private final DocumentPanel panel;

    public DocumentPanelEvent(String type, DocumentPanel panel) {
        this.type = type;
        this.panel = panel;
    }

    /**
     * Return the type of the event.
     */
    public String getType() {
        return type;
    }

    /**
     * Return the DocumentPanel the event is about.
     */
    public DocumentPanel getDocumentPanel() {
        return panel;
    }

    public String toString() {
        return "DocumentPanelEvent:" + type;
    }
}
