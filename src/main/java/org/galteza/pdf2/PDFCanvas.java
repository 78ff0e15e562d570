package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A surface to draw on, which writes PDF content operators. A canvas is a Form XObject: it is
 * drawn on a page, or on another canvas, with {@link PDFPage#drawCanvas}.
 * <p>
 * Shapes are stroked with the line color and filled with the fill color of the current
 * {@link PDFStyle}, where those are set.
 */
public class PDFCanvas extends PDFStream {

    private final float width, height;
    private final StringBuilder content = new StringBuilder();
    private PDFStyle style = new PDFStyle();
    private int nextResource;
    private boolean sealed;

    /**
     * Create an empty canvas of the given width and height, in points.
     */
    public PDFCanvas(float width, float height) {
        this.width = width;
        this.height = height;
        put("Type", new PDFName("XObject"));
        put("Subtype", new PDFName("Form"));
        PDFArray bbox = new PDFArray(4);
        bbox.add(new PDFNumber(0));
        bbox.add(new PDFNumber(0));
        bbox.add(new PDFNumber(width));
        bbox.add(new PDFNumber(height));
        put("BBox", bbox);
        put("Resources", new PDFDictionary());
        applyStyle();
    }

    /**
     * Create a canvas holding what is drawn on a page: its content, with its resources, moved so
     * the lower-left corner of the page's MediaBox is at 0,0.
     */
    public PDFCanvas(PDFPage page) {
        this(page.getWidth(), page.getHeight());
        page.flush();
        float[] box = page.getBox("MediaBox");
        if (page.getDictionary("Resources") != null) {
            put("Resources", page.getDictionary("Resources"));
        }
        content.setLength(0);
        content.append("q 1 0 0 1 ").append(new PDFNumber(-box[0])).append(' ').append(new PDFNumber(-box[1])).append(" cm\n");
        PDFObject contents = page.get("Contents");
        PDFArray a = new PDFArray();
        if (contents instanceof PDFArray) {
            a = (PDFArray)contents;
        } else if (contents != null) {
            a.add(contents);
        }
        try {
            for (int i=0;i<a.size();i++) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                PDFObject.copy(a.getStream(i).getInputStream(), b);
                content.append(PDFObject.bytesToString(b.toByteArray())).append('\n');
            }
        } catch (IOException e) {
            throw wrapException(e);
        }
        content.append("Q\n");
        applyStyle();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Append PDF content operators to the canvas as they are.
     */
    public void appendRaw(String s) {
        if (sealed) {
            throw new IllegalStateException("Canvas is sealed");
        }
        content.append(s);
    }

    private void op(String s) {
        appendRaw(s);
        appendRaw("\n");
    }

    private static String n(float f) {
        return new PDFNumber(f).toString();
    }

    /**
     * Set the style that following drawing uses.
     */
    public void setStyle(PDFStyle style) {
        this.style = new PDFStyle(style);
        applyStyle();
    }

    /**
     * Write the operators that set the current style's colors, line width and dash pattern.
     */
    public void applyStyle() {
        if (style.getLineColor() != null) {
            op(color(style.getLineColor(), false));
        }
        if (style.getFillColor() != null) {
            op(color(style.getFillColor(), true));
        }
        op(n(style.getLineWeighting()) + " w");
        float[] dash = style.getLineDashPattern();
        StringBuilder sb = new StringBuilder("[");
        for (int i=0;dash!=null && i<dash.length;i++) {
            sb.append(i == 0 ? "" : " ").append(n(dash[i]));
        }
        op(sb.append("] ").append(n(style.getLineDashPhase())).append(" d").toString());
    }

    private static String color(Paint p, boolean fill) {
        if (!(p instanceof Color)) {
            throw new IllegalArgumentException("Unsupported paint "+p);
        }
        float[] c = ((Color)p).getRGBColorComponents(null);
        return n(c[0]) + " " + n(c[1]) + " " + n(c[2]) + (fill ? " rg" : " RG");
    }

    /**
     * The operator that paints the current path with the style: fill, stroke, both or neither.
     */
    private String paint() {
        boolean fill = style.getFillColor() != null, stroke = style.getLineColor() != null;
        return fill && stroke ? "B" : fill ? "f" : stroke ? "S" : "n";
    }

    /**
     * Draw a line from (x1,y1) to (x2,y2) with the line color.
     */
    public void drawLine(float x1, float y1, float x2, float y2) {
        op(n(x1) + " " + n(y1) + " m " + n(x2) + " " + n(y2) + " l S");
    }

    /**
     * Draw the rectangle whose opposite corners are (x1,y1) and (x2,y2).
     */
    public void drawRectangle(float x1, float y1, float x2, float y2) {
        op(rect(x1, y1, x2, y2) + " " + paint());
    }

    private static String rect(float x1, float y1, float x2, float y2) {
        return n(Math.min(x1, x2)) + " " + n(Math.min(y1, y2)) + " " + n(Math.abs(x2-x1)) + " " + n(Math.abs(y2-y1)) + " re";
    }

    /**
     * Limit following drawing to the rectangle whose opposite corners are (x1,y1) and (x2,y2),
     * until the state saved before it is restored.
     */
    public void clipRectangle(float x1, float y1, float x2, float y2) {
        op(rect(x1, y1, x2, y2) + " W n");
    }

    /**
     * Draw a circle of radius r centred on (x,y), made of four Bezier curves.
     */
    public void drawCircle(float x, float y, float r) {
        float k = r*0.5523f;
        op(n(x+r) + " " + n(y) + " m "
            + n(x+r) + " " + n(y+k) + " " + n(x+k) + " " + n(y+r) + " " + n(x) + " " + n(y+r) + " c "
            + n(x-k) + " " + n(y+r) + " " + n(x-r) + " " + n(y+k) + " " + n(x-r) + " " + n(y) + " c "
            + n(x-r) + " " + n(y-k) + " " + n(x-k) + " " + n(y-r) + " " + n(x) + " " + n(y-r) + " c "
            + n(x+k) + " " + n(y-r) + " " + n(x+r) + " " + n(y-k) + " " + n(x+r) + " " + n(y) + " c h " + paint());
    }

    /**
     * Draw the closed polygon through the points (x[i],y[i]).
     */
    public void drawPolygon(float[] x, float[] y) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<x.length;i++) {
            sb.append(n(x[i])).append(' ').append(n(y[i])).append(i == 0 ? " m " : " l ");
        }
        op(sb.append("h ").append(paint()).toString());
    }

    /**
     * Start a new path at (x,y).
     */
    public void pathMove(float x, float y) {
        op(n(x) + " " + n(y) + " m");
    }

    /**
     * Add a straight line from the current point to (x,y) to the path.
     */
    public void pathLine(float x, float y) {
        op(n(x) + " " + n(y) + " l");
    }

    /**
     * Paint the path with the style.
     */
    public void pathPaint() {
        op(paint());
    }

    /**
     * Save the graphics state: the style and the clip.
     */
    public void save() {
        op("q");
    }

    /**
     * Restore the graphics state last saved.
     */
    public void restore() {
        op("Q");
    }

    /**
     * Draw another canvas on this one, scaled to fill the rectangle from (x1,y1) to (x2,y2).
     */
    public void drawCanvas(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        canvas.flush();
        PDFDictionary resources = getDictionary("Resources");
        PDFDictionary xobjects = resources.getDictionary("XObject");
        if (xobjects == null) {
            resources.put("XObject", xobjects = new PDFDictionary());
        }
        String name;
        do {
            name = "X" + (++nextResource);
        } while (xobjects.has(name));
        xobjects.put(name, canvas);
        op("q " + n((x2-x1)/canvas.getWidth()) + " 0 0 " + n((y2-y1)/canvas.getHeight()) + " " + n(x1) + " " + n(y1) + " cm /" + name + " Do Q");
    }

    /**
     * Store what has been drawn as the canvas's data, compressed.
     */
    public void flush() {
        PDFStreamWriter w = new PDFStreamWriter(this);
        remove("Filter");
        try {
            w.write(PDFObject.toBytes(content.toString()));
        } catch (IOException e) {
            throw wrapException(e);
        }
        w.close();
    }

    /**
     * Flush the canvas and allow no more drawing on it.
     */
    void seal() {
        flush();
        sealed = true;
    }
}
