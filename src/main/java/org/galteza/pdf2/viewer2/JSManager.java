package org.galteza.pdf2.viewer2;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.security.AccessController;

import org.galteza.pdf2.JSCoreMethods;
import org.galteza.pdf2.PDF;

/**
 * The JavaScript core methods of the Swing viewer: scripts reach the document panels
 * through it, and a redraw request repaints them.
 */
public class JSManager extends JSCoreMethods {

    private final PDFViewer viewer;
    final DocumentPanel panel;

    /**
     * @param viewer the viewer whose panels the scripts work on, or null
     * @param panel the panel used when there is no viewer
     */
    public JSManager(PDFViewer viewer, DocumentPanel panel) {
        this.viewer = viewer;
        this.panel = panel;
    }

    /**
     * Return the viewer, or null if there is none.
     */
    public PDFViewer getViewer() {
        return viewer;
    }

    /**
     * Return the panel of the viewer that shows the given PDF, or the manager's own panel
     * if no panel of the viewer shows it.
     */
    public DocumentPanel getDocumentPanel(PDF pdf) {
        if (viewer != null) {
            DocumentPanel[] panels = viewer.getDocumentPanels();
            for (int i=0;i<panels.length;i++) {
                if (panels[i].getPDF() == pdf) {
                    return panels[i];
                }
            }
        }
        return panel;
    }

    /**
     * Return the mouse position over the panel showing the given PDF, in the panel's
     * coordinates, or (0,0) if the mouse is not over it.
     */
    public Point2D getLastMousePosition(PDF pdf) {
        Point p = getDocumentPanel(pdf).getMousePosition();
        return p == null ? new Point() : p;
    }

    /**
     * Repaint the document panels on the Swing event thread.
     */
    public void notifyForRedraw(Object target) {
        AccessController.doPrivileged(new RepaintScheduler(this));
    }
}
