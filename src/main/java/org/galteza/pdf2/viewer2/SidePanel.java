package org.galteza.pdf2.viewer2;

/**
 * A panel shown in a tab beside the document in a {@link DocumentPanel}.
 */
public interface SidePanel {

    /**
     * Return the name of the panel.
     */
    String getName();

    /**
     * Called when the side panel area is opened with this panel selected.
     */
    void panelVisible();

    /**
     * Called when the side panel area is closed while this panel was selected.
     */
    void panelHidden();
}
