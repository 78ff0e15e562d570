package org.galteza.pdf2.viewer2;

import org.galteza.pdf2.PDFAction;

/**
 * Examine PDFAction object, and potentially react to it. If {@link #matches(DocumentPanel, PDFAction)}
 * returns true for an action, {@link #run(DocumentPanel, PDFAction)} can be called to handle it.
 */
public abstract class ActionHandler extends ViewerFeature {
    
    /**
     * The name is passed unchanged to ViewerFeature.
     */
    public ActionHandler(String name) {
        super(name);
    }

    /**
     * Returns true if the passed action should be handled by this handler.
     * @param panel the DocumentPanel in use
     * @param action the action
     * @return true if this <code>ActionHandler</code> object should receive notifications
     */
    public abstract boolean matches(DocumentPanel panel, PDFAction action);

    /**
     * Run the <code>ActionHandler</code> for the specified action.
     * @param panel the DocumentPanel in use
     * @param action the action
     */
    public abstract void run(DocumentPanel panel, PDFAction action);

    /**
     * A developer-friendly representation of this object
     */
    public String toString() {
        // The result is "ActionHandler:" followed by the ViewerFeature string, so handlers can be
        // told apart from other features.
        return "ActionHandler:"+super.toString();
    }

}
