package org.galteza.pdf2.viewer2;

/**
 * An event listener that listens for updates to a DocumentPanel.
 */
public interface DocumentPanelListener {

    /**
     * The documentUpdated method is called when a new DocumentPanelEvent has occurred
     * @param event An event representing the update
     */
    void documentUpdated(DocumentPanelEvent event);
    
}
