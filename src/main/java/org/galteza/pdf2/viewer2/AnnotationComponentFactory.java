package org.galteza.pdf2.viewer2;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.galteza.pdf2.PDFAnnotation;

/**
 * A feature that makes the components showing one kind of annotation on a {@link PagePanel}.
 */
public abstract class AnnotationComponentFactory extends ViewerFeature {

    public AnnotationComponentFactory(String name) {
        super(name);
    }

    /**
     * Whether this factory makes the components for the given annotation.
     */
    public abstract boolean matches(PDFAnnotation annot);

    /**
     * Return the component that shows the given annotation on the page panel.
     */
    public abstract JComponent createComponent(PagePanel pagepanel, PDFAnnotation annot);

    /**
     * Paint an annotation's component as a note: its background color with a border, and the
     * text centred on it.
     */
    public static void paintComponent(JComponent c, String text, Graphics g) {
        g.setColor(c.getBackground());
        g.fillRect(0, 0, c.getWidth()-1, c.getHeight()-1);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, c.getWidth()-1, c.getHeight()-1);
        if (text != null && text.length() > 0) {
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (c.getWidth()-fm.stringWidth(text))/2, (c.getHeight()+fm.getAscent()-fm.getDescent())/2);
        }
    }

    /**
     * Moves, or resizes from its lower-right corner, an annotation's component with the mouse.
     * When the mouse is released the annotation's rectangle is changed to match, and the change
     * is added to the document panel's undo list.
     */
    public static class RectangleDragger extends MouseInputAdapter {
        final PagePanel panel;
        final JComponent component;
        final PDFAnnotation annotation;
        private final boolean move;
        private Point start;
        private Rectangle bounds;

        public RectangleDragger(PagePanel panel, JComponent component, PDFAnnotation annotation, boolean move) {
            this.panel = panel;
            this.component = component;
            this.annotation = annotation;
            this.move = move;
        }

        public void mousePressed(MouseEvent e) {
            start = SwingUtilities.convertPoint(component, e.getPoint(), panel);
            bounds = component.getBounds();
        }

        public void mouseDragged(MouseEvent e) {
            if (start != null) {
                Point p = SwingUtilities.convertPoint(component, e.getPoint(), panel);
                int dx = p.x - start.x, dy = p.y - start.y;
                if (move) {
                    component.setLocation(bounds.x + dx, bounds.y + dy);
                } else {
                    component.setSize(Math.max(4, bounds.width + dx), Math.max(4, bounds.height + dy));
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (start == null) {
                return;
            }
            start = null;
            Rectangle now = component.getBounds();
            if (now.equals(bounds)) {
                return;
            }
            float scale = 72f / panel.dpi;
            float[] old = annotation.getRectangle();
            float x1 = old[0] + (now.x - bounds.x) * scale;
            float y2 = old[3] - (now.y - bounds.y) * scale;
            float x2 = x1 + now.width * scale;
            float y1 = y2 - now.height * scale;
            RectangleEdit edit = new RectangleEdit(this, move, old, x1, y1, x2, y2);
            annotation.setRectangle(x1, y1, x2, y2);
            annotation.rebuild();
            panel.getDocumentPanel().undoManager.addEdit(edit);
            panel.redrawAnnotation(annotation);
        }
    }
}
