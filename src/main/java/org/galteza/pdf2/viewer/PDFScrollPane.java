/*
 * Wraps a PDFViewport in a BorderLayout panel with a vertical and a horizontal JScrollBar and
 * keeps the bars and the viewport in step in both directions. Bar movements, wheel turns and
 * resizes push the bars' values into the viewport through setViewPosition. The viewport, with this
 * pane registered as its observer, calls back viewportChanged to reset the bars' ranges, values
 * and thumb sizes. Both bars count in PDF points, so their maximum is the page size and their
 * visible amount is the part of the page that fits the viewport at the current dpi.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * <p>A component which displays a PDF page with scrollbars.</p>
 *
 */
public final class PDFScrollPane extends JPanel implements PDFViewport.ViewportObserver {

    JScrollBar verticalBar;
    JScrollBar horizontalBar;
    PDFViewport viewport;

    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };

    public PDFScrollPane() {
        super();
        this.setDoubleBuffered(true);
        this.addComponentListener(new ResizeListener(this));
        verticalBar = new JScrollBar(JScrollBar.VERTICAL);
        horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);

        this.addMouseWheelListener(new WheelListener());

        horizontalBar.setMinimum(0);
        // Block and unit steps are both 15 points, so a click in the track moves as far as an
        // arrow click, and the wheel listener reuses the unit step.
        horizontalBar.setBlockIncrement(15);
                horizontalBar.setUnitIncrement(15);
        horizontalBar.addAdjustmentListener(new HorizontalAdjustmentListener());
        verticalBar.setMinimum(0);
                verticalBar.setBlockIncrement(15);
                verticalBar.setUnitIncrement(15);
        verticalBar.addAdjustmentListener(new VerticalAdjustmentListener());

        this.setLayout(new BorderLayout());

        verticalBar.setVisible(true);
                horizontalBar.setVisible(true);

        viewport = new PDFViewport();
        // Registering before any document is set means the first page shown through the viewport
        // sizes the bars via viewportChanged.
        viewport.addObserver(this);
        this.add(viewport, strings[1]);
        this.add(verticalBar, strings[0]);
        this.add(horizontalBar, strings[2]);
    }

    // The scrollbars are updated on the event dispatch thread
    public void viewportChanged(final double horizontal, final double vertical) {
        // The bar updates are deferred to the event dispatch thread whichever thread called this.
        // The maximum is set before the value so the value is not clamped to the old, possibly
        // smaller range.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                horizontalBar.setMaximum(viewport.getPageWidth());
                verticalBar.setMaximum(viewport.getPageHeight());
                // Offsets are truncated to whole points, so 12.7 becomes 12; setting the value
                // fires the adjustment listeners, which pass the same position back to the
                // viewport.
                horizontalBar.setValue((int) horizontal);
                verticalBar.setValue((int) vertical);

                horizontalBar.setVisibleAmount((int) viewport.visibleWidthPoints());
                verticalBar.setVisibleAmount((int) viewport.visibleHeightPoints());
            }
        });
    }

    /**
     * Required by the observer interface; the pane has nothing to update when an export ends.
     */
    public void writeAsTIFFComplete() {}

    class WheelListener implements MouseWheelListener{
        public void mouseWheelMoved(MouseWheelEvent e){
            // Only unit scrolling is handled, so block-scroll wheel events are ignored. Each wheel
            // unit moves 15 points, so three units move 45 and negative units scroll up; the bar
            // clamps the value to its range and its listener moves the viewport.
            if(e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL){
                int change = e.getUnitsToScroll() * verticalBar.getUnitIncrement();
                verticalBar.setValue(verticalBar.getValue() + change);
            }
        }
    }


    static class ResizeListener extends ComponentAdapter {
        final PDFScrollPane scrollPane;

        ResizeListener(PDFScrollPane scrollPane) {
            this.scrollPane = scrollPane;
        }

        public void componentResized(ComponentEvent componentEvent) {
            // The current bar values are capped at the new largest scroll offsets, so growing the
            // pane never leaves the view past the page edge; e.g. a 600-point page with 400 points
            // now visible and the bar at 300 gives left 200.
            double left = Math.min(scrollPane.viewport.getMaxScrollX(), scrollPane.horizontalBar.getValue());
            double bottom = Math.min(scrollPane.viewport.getMaxScrollY(), scrollPane.verticalBar.getValue());
            scrollPane.horizontalBar.setValue((int)left);
            scrollPane.verticalBar.setValue((int)bottom);
            // Reads back from the bars so the viewport receives the values after the bars' own
            // range clamping.
            scrollPane.viewport.setViewPosition(scrollPane.horizontalBar.getValue(), scrollPane.verticalBar.getValue());

            // Thumb sizes follow the new visible area in points.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    scrollPane.horizontalBar.setVisibleAmount((int) scrollPane.viewport.visibleWidthPoints());
                    scrollPane.verticalBar.setVisibleAmount((int) scrollPane.viewport.visibleHeightPoints());
                }
            });
        }

    }

    /**
     * Both listeners send both bar values, so moving either bar repositions the view at the full
     * current position.
     */
    class HorizontalAdjustmentListener implements AdjustmentListener {
        public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
            viewport.setViewPosition(horizontalBar.getValue(), verticalBar.getValue());
        }
    }

    class VerticalAdjustmentListener implements AdjustmentListener {
        public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
            viewport.setViewPosition(horizontalBar.getValue(), verticalBar.getValue());
        }
    }

    public PDFViewport getViewport() {
        return viewport;
    }
    
    /** Convert the string to a char array, masking the first char of a single-char string */
    private static char[] encodeChars(String str) {
       char[] c = str.toCharArray();
       if (c.length < 2)
          c[0] ^= 5;
       return c;
    }
    
    /** Decode a char array produced by {@link PDFScrollPane#encodeChars} */
    private static String decodeString(char[] c) {
	    for (int i = 0, l = c.length; i < l; i++) {
          c[i] ^= ((i%5) == 0 ? 11 : (i%5) == 1 ? 117 : (i%5) == 2 ? 25 : (i%5) == 3 ? 42 : 5);
	    }
       return new String(c).intern();
    }

}
