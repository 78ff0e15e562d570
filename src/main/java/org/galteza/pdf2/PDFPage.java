package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A page of a PDF document. Canvases and images drawn on it are added to its content when it is
 * flushed, which happens at the latest when the document is rendered.
 */
public class PDFPage extends PDFDictionary {

    private PDF pdf;
    private ByteArrayOutputStream pending;
    private int nextResource;
    private FontResources fontResources;

    /**
     * Return the fonts of this page that are prepared before the document is written.
     */
    FontResources getFontResources() {
        if (fontResources == null) {
            fontResources = new FontResources();
        }
        return fontResources;
    }

    /**
     * Create a page of a named size: A0 to A6, Letter or Legal, portrait unless the name ends
     * with "-landscape", such as "A4-landscape".
     * @throws IllegalArgumentException if the size is not known
     */
    public PDFPage(String size) {
        this(width(size), height(size));
    }

    /**
     * Create a page of the given width and height in points.
     */
    public PDFPage(int width, int height) {
        put("Type", new PDFName("Page"));
        PDFArray box = new PDFArray(4);
        box.add(new PDFNumber(0));
        box.add(new PDFNumber(0));
        box.add(new PDFNumber(width));
        box.add(new PDFNumber(height));
        put("MediaBox", box);
        put("Resources", new PDFDictionary());
    }

    /**
     * Create a page holding the entries of a page dictionary that was read.
     */
    PDFPage(PDFDictionary dict) {
        super(dict);
    }

    private static int[] size(String name) {
        boolean landscape = name.endsWith("-landscape");
        String n = landscape ? name.substring(0, name.length()-10) : name;
        int[] s;
        if (n.equalsIgnoreCase("Letter")) {
            s = new int[] { 612, 792 };
        } else if (n.equalsIgnoreCase("Legal")) {
            s = new int[] { 612, 1008 };
        } else if (n.length() == 2 && (n.charAt(0) == 'A' || n.charAt(0) == 'a') && n.charAt(1) >= '0' && n.charAt(1) <= '6') {
            // A0 is 841 by 1189 mm; each next size halves the longer side, rounded down
            int w = 841, h = 1189;
            for (int i='0';i<n.charAt(1);i++) {
                int t = w;
                w = h/2;
                h = t;
            }
            s = new int[] { (int)Math.round(w*72/25.4), (int)Math.round(h*72/25.4) };
        } else {
            throw new IllegalArgumentException("Unknown page size \""+name+"\"");
        }
        return landscape ? new int[] { s[1], s[0] } : s;
    }

    private static int width(String name) {
        return size(name)[0];
    }

    private static int height(String name) {
        return size(name)[1];
    }

    void setPDF(PDF pdf) {
        this.pdf = pdf;
    }

    /**
     * Return the document this page belongs to, or null if it has not been added to one.
     */
    public PDF getPDF() {
        return pdf;
    }

    /**
     * Return the number of this page in its document, from 1, or 0 if it is in none.
     */
    public int getPageNumber() {
        if (pdf != null) {
            for (int i=0;i<pdf.getNumberOfPages();i++) {
                if (pdf.getPage(i) == this) {
                    return i+1;
                }
            }
        }
        return 0;
    }

    /**
     * Return the named box of the page, such as "MediaBox" or "CropBox", as the x and y of its
     * lower-left and upper-right corners. A box that is not set is the box PDF takes in its
     * place: the CropBox for the BleedBox, TrimBox and ArtBox, the MediaBox for the CropBox.
     */
    public float[] getBox(String name) {
        PDFArray a = getArray(name);
        if (a == null) {
            if (name.equals("BleedBox") || name.equals("TrimBox") || name.equals("ArtBox")) {
                return getBox("CropBox");
            } else if (name.equals("CropBox")) {
                return getBox("MediaBox");
            }
            return null;
        }
        float[] f = new float[4];
        for (int i=0;i<4;i++) {
            f[i] = a.getNumber(i).floatValue();
        }
        return new float[] { Math.min(f[0], f[2]), Math.min(f[1], f[3]), Math.max(f[0], f[2]), Math.max(f[1], f[3]) };
    }

    /**
     * Return the width of the page's MediaBox.
     */
    public int getWidth() {
        float[] f = getBox("MediaBox");
        return Math.round(f[2]-f[0]);
    }

    /**
     * Return the height of the page's MediaBox.
     */
    public int getHeight() {
        float[] f = getBox("MediaBox");
        return Math.round(f[3]-f[1]);
    }

    /**
     * Draw a canvas on the page, scaled to fill the rectangle from (x1,y1) to (x2,y2).
     */
    public void drawCanvas(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        canvas.flush();
        getContent().drawForm(canvas, x1, y1, x2, y2);
    }

    /**
     * Return the content drawn on the page since it was last flushed, to add to it.
     */
    Content getContent() {
        return new Content();
    }

    /**
     * The content drawn on a page since it was last flushed: what is written to it is added to the
     * page's content when the page is flushed.
     */
    final class Content {

        /**
         * Add content operators as they are.
         */
        void write(String s) {
            append(s);
        }

        /**
         * Return this content, whose output stream writes into it.
         */
        Content getStream() {
            return this;
        }

        /**
         * Return a stream whose bytes are added to the content as they are.
         */
        java.io.OutputStream getOutputStream() {
            return new java.io.OutputStream() {
                public void write(int b) {
                    buffer().write(b);
                }
                public void write(byte[] b, int off, int len) {
                    buffer().write(b, off, len);
                }
            };
        }

        private ByteArrayOutputStream buffer() {
            if (pending == null) {
                pending = new ByteArrayOutputStream();
            }
            return pending;
        }

        /**
         * Draw a Form XObject so that it fills the rectangle from (x1,y1) to (x2,y2): its BBox,
         * transformed by its Matrix, is mapped onto the rectangle, as an annotation's appearance
         * stream is mapped onto the annotation's rectangle.
         */
        void drawForm(PDFStream form, float x1, float y1, float x2, float y2) {
            PDFArray matrix = form.getArray("Matrix");
            float[] box = PDFArray.toRectangle(form.getArray("BBox"), matrix != null ? matrix : new PDFArray(1, 0, 0, 1, 0, 0));
            float sx = (x2-x1)/(box[2]-box[0]), sy = (y2-y1)/(box[3]-box[1]);
            String name = addResource("XObject", "X", form);
            append("q " + new PDFNumber(sx) + " 0 0 " + new PDFNumber(sy) + " "
                + new PDFNumber(x1-box[0]*sx) + " " + new PDFNumber(y1-box[1]*sy) + " cm /" + name + " Do Q\n");
        }
    }

    /**
     * Draw an image on the page, scaled to fill the rectangle from (x1,y1) to (x2,y2).
     */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
        String name = addResource("XObject", "Im", image);
        append("q " + new PDFNumber(x2-x1) + " 0 0 " + new PDFNumber(y2-y1) + " "
            + new PDFNumber(x1) + " " + new PDFNumber(y1) + " cm /" + name + " Do Q\n");
    }

    /**
     * Add an object to the page's resources under a new name, and return the name.
     */
    String addResource(String type, String prefix, PDFObject object) {
        PDFDictionary resources = getDictionary("Resources");
        if (resources == null) {
            put("Resources", resources = new PDFDictionary());
        }
        PDFDictionary dict = resources.getDictionary(type);
        if (dict == null) {
            resources.put(type, dict = new PDFDictionary());
        }
        String name;
        do {
            name = prefix + (++nextResource);
        } while (dict.has(name));
        dict.put(name, object);
        return name;
    }

    private void append(String s) {
        if (pending == null) {
            pending = new ByteArrayOutputStream();
        }
        try {
            PDFObject.write(s, pending);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    /**
     * Add what has been drawn since the last flush to the page's content, as a new content
     * stream. Content the page had before is wrapped in "q" and "Q", so its graphics state does
     * not carry over.
     */
    public void flush() {
        if (pending == null) {
            return;
        }
        PDFObject contents = get("Contents");
        PDFArray a = new PDFArray();
        boolean wrap = contents instanceof PDFArray || contents instanceof PDFStream;
        if (wrap) {
            PDFStream q = new PDFStream();
            q.setData(PDFObject.toBytes("q\n"));
            a.add(q);
        }
        if (contents instanceof PDFArray) {
            PDFArray c = (PDFArray)contents;
            for (int i=0;i<c.size();i++) {
                a.add(c.get(i));
            }
        } else if (contents instanceof PDFStream) {
            a.add(contents);
        }
        PDFStream s = new PDFStream();
        PDFStreamWriter w = new PDFStreamWriter(s);
        try {
            if (wrap) {
                w.write(PDFObject.toBytes("Q\n"));
            }
            pending.writeTo(w);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
        w.close();
        a.add(s);
        put("Contents", a.size() == 1 ? s : a);
        pending = null;
    }

    /**
     * Return how far the page is turned when shown: its Rotate entry as 0, 90, 180 or 270.
     */
    public int getPageOrientation() {
        PDFNumber n = getNumber("Rotate");
        int rotate = n == null ? 0 : (n.intValue() / 90 * 90) % 360;
        return rotate < 0 ? rotate + 360 : rotate;
    }

    /**
     * Return the page's content streams, decoded and read one after the other, with a line break
     * between each so no token runs into the next stream. A page with no content gives an empty
     * stream.
     */
    java.io.InputStream getContentInputStream() {
        PDFObject contents = get("Contents");
        java.util.List<Object> list = new java.util.ArrayList<Object>();
        if (contents instanceof PDFStream) {
            list.add(contents);
        } else if (contents instanceof PDFArray) {
            PDFArray a = (PDFArray)contents;
            for (int i=0;i<a.size();i++) {
                if (a.get(i) instanceof PDFStream) {
                    if (!list.isEmpty()) {
                        list.add(new java.io.ByteArrayInputStream(new byte[] { '\n' }));
                    }
                    list.add(a.get(i));
                }
            }
        }
        return new ConcatenatedInputStream(list.iterator());
    }

    /**
     * Return the transform from the coordinates the methods of this library take to the page's
     * own space. They take the page's space as it is, so this is the identity.
     */
    java.awt.geom.AffineTransform getUserSpaceTransform() {
        return new java.awt.geom.AffineTransform();
    }

    /**
     * Return the transform from the coordinates the methods of this library take to the page's
     * own space, as given by {@link #getUserSpaceTransform}.
     */
    org.galteza.util.SimpleAffineTransform getUserToPdfTransform() {
        return new org.galteza.util.SimpleAffineTransform(getUserSpaceTransform());
    }

    /**
     * Return the transform from the page's own space to the coordinates the methods of this
     * library take: the inverse of {@link #getUserToPdfTransform}.
     */
    org.galteza.util.SimpleAffineTransform getPdfToUserTransform() {
        try {
            return new org.galteza.util.SimpleAffineTransform(getUserSpaceTransform().createInverse());
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            throw wrapException(e);
        }
    }

    /**
     * Return the annotations on this page as a live list of the page's Annots array. An
     * annotation added to the list has its P entry set to this page; one removed loses it.
     */
    public java.util.List getAnnotations() {
        PDFArray annots = getArray("Annots");
        if (annots == null) {
            annots = new PDFArray();
            put("Annots", annots);
        }
        return new PDFArrayList(this, annots) {
            public void add(int i, Object o) {
                super.add(i, o);
                ((PDFDictionary)o).put("P", PDFPage.this);
            }

            public Object set(int i, Object o) {
                Object old = super.set(i, o);
                ((PDFDictionary)o).put("P", PDFPage.this);
                return old;
            }

            public Object remove(int i) {
                Object old = super.remove(i);
                if (old instanceof PDFDictionary && ((PDFDictionary)old).get("P") == PDFPage.this) {
                    ((PDFDictionary)old).remove("P");
                }
                return old;
            }
        };
    }
}
