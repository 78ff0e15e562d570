package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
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
    private final java.util.Map<String,String> resourceData = new java.util.HashMap<String,String>();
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
     * Create an empty canvas of the given width and height, in points, times the scale.
     */
    public PDFCanvas(float width, float height, float scale) {
        this(width*scale, height*scale);
    }

    /**
     * Create an empty canvas of the given width and height, in points, with the given resources:
     * the dictionary itself if shared is true, so that what the canvas adds to its resources is
     * added there, otherwise a copy of it.
     */
    PDFCanvas(float width, float height, PDFDictionary resources, boolean shared) {
        this(width, height);
        put("Resources", shared ? resources : new PDFDictionary(resources));
    }

    /**
     * Create a canvas from a named resource, drawn at the given height with its width in
     * proportion. The resource is the properties bundle
     * <code>org.galteza.pdf2.resources.</code><i>name</i>, whose "Width" and "Height" give its size
     * and "Content" its content operators; its other entries are its {@link #getResourceData data}.
     * @throws java.util.MissingResourceException if there is no such resource
     */
    public PDFCanvas(String name, float height) {
        this(scaledWidth(java.util.ResourceBundle.getBundle("org.galteza.pdf2.resources." + name), height), height);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("org.galteza.pdf2.resources." + name);
        float h = Float.parseFloat(bundle.getString("Height"));
        content.append("q ").append(n(height/h)).append(" 0 0 ").append(n(height/h)).append(" 0 0 cm\n");
        content.append(bundle.getString("Content")).append("\nQ\n");
        for (java.util.Enumeration<String> e=bundle.getKeys();e.hasMoreElements();) {
            String key = e.nextElement();
            if (!key.equals("Width") && !key.equals("Height") && !key.equals("Content")) {
                resourceData.put(key, bundle.getString(key));
            }
        }
    }

    private static float scaledWidth(java.util.ResourceBundle bundle, float height) {
        return Float.parseFloat(bundle.getString("Width")) * height / Float.parseFloat(bundle.getString("Height"));
    }

    /**
     * Return the entries of the resource this canvas was made from, other than its size and
     * content; empty for a canvas not made from a resource.
     */
    public java.util.Map<String,String> getResourceData() {
        return java.util.Collections.unmodifiableMap(resourceData);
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

    /**
     * The operators that set a paint: a Color as RGB, any other paint as a Pattern color, the
     * pattern added to the resources.
     */
    private String color(Paint p, boolean fill) {
        if (!(p instanceof Color)) {
            if (p instanceof PDFPattern) {
                ((PDFPattern)p).getCanvas().flush();
            }
            PDFDictionary pattern = p instanceof PDFPattern ? ((PDFPattern)p).getCanvas() : p instanceof GradientPaint ? LinearGradientPattern.create((GradientPaint)p) : GradientPattern.create(p);
            String name = addResource("Pattern", "P", pattern);
            return fill ? "/Pattern cs /" + name + " scn" : "/Pattern CS /" + name + " SCN";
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
     * Draw an arc of the circle of radius r centred on (x,y) with the line color, counter-clockwise
     * from one angle to another, in degrees from the positive x axis. Each quarter of a turn or
     * less is one Bezier curve.
     */
    public void drawCircleArc(float x, float y, float r, float start, float end) {
        float sweep = end - start;
        while (sweep <= 0) {
            sweep += 360;
        }
        int n = (int)Math.ceil(sweep / 90);
        double step = Math.toRadians(sweep / n), a = Math.toRadians(start);
        double k = 4.0 / 3 * Math.tan(step / 4);
        StringBuilder sb = new StringBuilder();
        sb.append(n((float)(x + r*Math.cos(a)))).append(' ').append(n((float)(y + r*Math.sin(a)))).append(" m");
        for (int i=0;i<n;i++) {
            double b = a + step;
            sb.append(' ').append(n((float)(x + r*(Math.cos(a) - k*Math.sin(a))))).append(' ').append(n((float)(y + r*(Math.sin(a) + k*Math.cos(a)))));
            sb.append(' ').append(n((float)(x + r*(Math.cos(b) + k*Math.sin(b))))).append(' ').append(n((float)(y + r*(Math.sin(b) - k*Math.cos(b)))));
            sb.append(' ').append(n((float)(x + r*Math.cos(b)))).append(' ').append(n((float)(y + r*Math.sin(b)))).append(" c");
            a = b;
        }
        op(sb.append(" S").toString());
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
     * Scale what is drawn after this by the given factors.
     */
    public void scaleContent(float sx, float sy) {
        op(n(sx)+" 0 0 "+n(sy)+" 0 0 cm");
    }

    /**
     * Draw another canvas on this one, scaled to fill the rectangle from (x1,y1) to (x2,y2).
     */
    public void drawCanvas(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        canvas.flush();
        String name = addResource("XObject", "X", canvas);
        op("q " + n((x2-x1)/canvas.getWidth()) + " 0 0 " + n((y2-y1)/canvas.getHeight()) + " " + n(x1) + " " + n(y1) + " cm /" + name + " Do Q");
    }

    /**
     * Draw an image, scaled to fill the rectangle from (x1,y1) to (x2,y2).
     */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
        String name = addResource("XObject", "Im", image);
        op("q " + n(x2-x1) + " 0 0 " + n(y2-y1) + " " + n(x1) + " " + n(y1) + " cm /" + name + " Do Q");
    }

    /**
     * Draw the text of a layout box with the top left corner of the box at (x,y).
     */
    public void drawLayoutBox(LayoutBox box, float x, float y) {
        box.draw(this, x, y);
    }

    /**
     * Draw a Form XObject stream, scaled from its BBox to fill the rectangle from (x1,y1) to (x2,y2).
     */
    public void drawStream(PDFStream stream, float x1, float y1, float x2, float y2) {
        PDFArray bbox = stream.getArray("BBox");
        float bx = bbox.getNumber(0).floatValue(), by = bbox.getNumber(1).floatValue();
        float bw = bbox.getNumber(2).floatValue() - bx, bh = bbox.getNumber(3).floatValue() - by;
        String name = addResource("XObject", "X", stream);
        float sx = (x2-x1)/bw, sy = (y2-y1)/bh;
        op("q " + n(sx) + " 0 0 " + n(sy) + " " + n(x1-bx*sx) + " " + n(y1-by*sy) + " cm /" + name + " Do Q");
    }

    // Add an object to the resources of a type under a new name that starts with prefix; return the name
    private String addResource(String type, String prefix, PDFObject value) {
        PDFDictionary resources = getDictionary("Resources");
        PDFDictionary entries = resources.getDictionary(type);
        if (entries == null) {
            resources.put(type, entries = new PDFDictionary());
        }
        String name;
        do {
            name = prefix + (++nextResource);
        } while (entries.has(name));
        entries.put(name, value);
        return name;
    }

    /**
     * Append a number to the content, as PDF writes it.
     */
    public void appendNumber(float f) {
        appendRaw(n(f));
    }

    /**
     * Append a space to the content.
     */
    public void appendSpace() {
        appendRaw(" ");
    }

    /**
     * Store what has been drawn as the canvas's data, compressed.
     */
    public void flush() {
        PDFStreamWriter w = new PDFStreamWriter(this);
        remove("Filter");
        w.write(PDFObject.toBytes(content.toString()));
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
