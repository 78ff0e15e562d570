package org.galteza.pdf2.viewer2;

/**
 * Tells how much of a DocumentPanel's document has been loaded. A document is read in full
 * before it is given to the panel, so it is loaded once the panel has it.
 */
public class LinearizedSupport {

    private final DocumentPanel panel;

    LinearizedSupport(DocumentPanel panel) {
        this.panel = panel;
    }

    /**
     * Return the loaded part of the document, from 0 to 1.
     */
    public float getLoadProgress() {
        return panel.getPDF() == null ? 0f : 1f;
    }
}
