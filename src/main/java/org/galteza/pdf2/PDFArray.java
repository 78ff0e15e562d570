package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF array. Indirect references in it are resolved when an item is read.
 */
public class PDFArray extends PDFObject {

    private final List<PDFObject> list;

    public PDFArray() {
        list = new ArrayList<PDFObject>();
    }

    /**
     * Create an empty array with room for the given number of items.
     */
    public PDFArray(int capacity) {
        list = new ArrayList<PDFObject>(capacity);
    }

    /**
     * Create an array of numbers.
     */
    PDFArray(float... values) {
        list = new ArrayList<PDFObject>(values.length);
        for (float f : values) {
            list.add(new PDFNumber(f));
        }
    }

    /**
     * Create an array of the red, green and blue components of a color, from 0 to 1.
     */
    PDFArray(java.awt.Color color) {
        this(color.getRGBColorComponents(null));
    }

    /**
     * Return an item as an action, a named destination resolved in this array's document, or null.
     */
    PDFAction getAction(int i) {
        return PDFAction.resolve(get(i), getPDF());
    }

    /**
     * Return the numbers of this array as floats, in the given array if it is large enough or
     * else in a new one.
     */
    float[] toFloatArray(float[] f) {
        if (f == null || f.length < list.size()) {
            f = new float[list.size()];
        }
        for (int i=0;i<list.size();i++) {
            f[i] = getNumber(i).floatValue();
        }
        return f;
    }

    /**
     * Return the rectangle given by the first four numbers of this array, two opposite corners.
     */
    java.awt.geom.Rectangle2D toRectangle() {
        float[] f = toFloatArray(null);
        return new java.awt.geom.Rectangle2D.Float(Math.min(f[0], f[2]), Math.min(f[1], f[3]), Math.abs(f[2]-f[0]), Math.abs(f[3]-f[1]));
    }

    /**
     * Return the bounds of a rectangle, given as two opposite corners, after it is transformed by
     * a matrix of six numbers, as x1, y1, x2, y2 with the lower left corner first.
     */
    static float[] toRectangle(PDFArray rect, PDFArray matrix) {
        float[] r = rect.toFloatArray(null), m = matrix.toFloatArray(null);
        float[] xs = { r[0], r[0], r[2], r[2] }, ys = { r[1], r[3], r[1], r[3] };
        float[] b = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (int i=0;i<4;i++) {
            float x = m[0]*xs[i] + m[2]*ys[i] + m[4];
            float y = m[1]*xs[i] + m[3]*ys[i] + m[5];
            b[0] = Math.min(b[0], x);
            b[1] = Math.min(b[1], y);
            b[2] = Math.max(b[2], x);
            b[3] = Math.max(b[3], y);
        }
        return b;
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void add(PDFObject o) {
        list.add(o);
    }

    /**
     * Insert an item at the given index.
     */
    void add(int i, PDFObject o) {
        list.add(i, o);
    }

    /**
     * Set the item at the given index, returning the item it replaced, with a reference resolved.
     */
    public PDFObject set(int i, PDFObject o) {
        PDFObject old = get(i);
        list.set(i, o);
        return old;
    }

    public PDFObject remove(int i) {
        return list.remove(i);
    }

    public void clear() {
        list.clear();
    }

    /**
     * Add every item of another array, as it is stored.
     */
    void addAll(PDFArray a) {
        list.addAll(a.list);
    }

    /**
     * Return true if the array holds the object, compared as stored and as resolved.
     */
    boolean contains(PDFObject o) {
        for (int i=0;i<list.size();i++) {
            if (list.get(i) == o || get(i) == o) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the item at the given index, with a reference resolved.
     */
    public PDFObject get(int i) {
        PDFObject o = list.get(i);
        if (o instanceof PdfIndirectReference) {
            o = ((PdfIndirectReference)o).resolve();
        }
        return o;
    }

    public PDFNumber getNumber(int i) {
        PDFObject o = get(i);
        return o instanceof PDFNumber ? (PDFNumber)o : null;
    }

    public PDFString getString(int i) {
        PDFObject o = get(i);
        return o instanceof PDFString ? (PDFString)o : null;
    }

    public PDFName getName(int i) {
        PDFObject o = get(i);
        return o instanceof PDFName ? (PDFName)o : null;
    }

    public PDFDictionary getDictionary(int i) {
        PDFObject o = get(i);
        return o instanceof PDFDictionary ? (PDFDictionary)o : null;
    }

    public PDFArray getArray(int i) {
        PDFObject o = get(i);
        return o instanceof PDFArray ? (PDFArray)o : null;
    }

    public PDFStream getStream(int i) {
        PDFObject o = get(i);
        return o instanceof PDFStream ? (PDFStream)o : null;
    }

    void write(PDFWriter writer, java.io.OutputStream out, EncryptionHandler eh, int num, int gen) throws java.io.IOException {
        out.write('[');
        for (int i=0;i<list.size();i++) {
            if (i > 0) {
                out.write(' ');
            }
            writeValue(list.get(i), writer, out, eh, num, gen);
        }
        out.write(']');
    }

    PDFObject copy(java.util.Map map) {
        PDFArray copy = (PDFArray)map.get(this);
        if (copy == null) {
            copy = new PDFArray(list.size());
            map.put(this, copy);
            for (int i=0;i<list.size();i++) {
                copy.list.add(list.get(i).copy(map));
            }
        }
        return copy;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i=0;i<list.size();i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
