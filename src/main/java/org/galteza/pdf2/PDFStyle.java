package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;

/**
 * How things are drawn on a {@link PDFCanvas}: the colors that lines are stroked and shapes
 * filled with, the width of lines and their dash pattern. A color that is null means that part is
 * not drawn.
 */
public class PDFStyle implements Cloneable {

    private Paint lineColor = Color.black, fillColor;
    private float lineWeighting = 1;
    private float[] lineDash;
    private float lineDashPhase;

    public PDFStyle() {
    }

    /**
     * Create a copy of another style.
     */
    public PDFStyle(PDFStyle style) {
        lineColor = style.lineColor;
        fillColor = style.fillColor;
        lineWeighting = style.lineWeighting;
        lineDash = style.lineDash;
        lineDashPhase = style.lineDashPhase;
    }

    public void setLineColor(Paint color) {
        lineColor = color;
    }

    public Paint getLineColor() {
        return lineColor;
    }

    public void setFillColor(Paint color) {
        fillColor = color;
    }

    public Paint getFillColor() {
        return fillColor;
    }

    /**
     * Set the width of lines, in points.
     */
    public void setLineWeighting(float width) {
        lineWeighting = width;
    }

    public float getLineWeighting() {
        return lineWeighting;
    }

    /**
     * Set the dash pattern of lines: the lengths of the dashes and the gaps between them, in
     * turn, and where in the pattern a line starts. Null draws solid lines.
     */
    public void setLineDash(float[] pattern, float phase) {
        lineDash = pattern;
        lineDashPhase = phase;
    }

    public float[] getLineDashPattern() {
        return lineDash;
    }

    public float getLineDashPhase() {
        return lineDashPhase;
    }
}
