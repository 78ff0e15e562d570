package org.galteza.pdf2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.MissingResourceException;

/**
 * A stamp annotation, similar to a rubber stamp on a paper document. An
 * AnnotationStamp displays a particular shape in the formatting defined by
 * a {@link PDFCanvas}. The PDFCanvas is either loaded from a named stamp
 * resource or supplied directly.
 */
public final class AnnotationStamp extends PDFAnnotation {

    private static final String[] strings = {
        /* 0 */ decode(toChars("")),
        /* 1 */ decode(toChars("")),
        /* 2 */ decode(toChars("")),
        /* 3 */ decode(toChars("")),
        /* 4 */ decode(toChars("")),
        /* 5 */ decode(toChars("")),
    };

    AnnotationStamp(PDFDictionary dict) {
        super(dict);
    }

    // Canvases already loaded, keyed by type and height, held weakly
    private static final HashMap cache = new HashMap();
    /**
     * Creates an AnnotationStamp from a named stamp resource, drawn at the
     * given height. If no resource is found under the name itself, it is
     * looked up again with a package prefix.
     *
     * @throws IllegalArgumentException if no resource with that name
     * is found.
     * @see #getType
     */
    public AnnotationStamp(String type, float height) {
        super(strings[5]);
        PDFCanvas stampcanvas = null;
        WeakReference precompiled = (WeakReference)cache.get(type + " " + height);
        if (precompiled != null) {
            stampcanvas = (PDFCanvas)precompiled.get();
        }
        if (stampcanvas == null) {
            try {
                stampcanvas = new PDFCanvas(type, height);
            }
            catch (MissingResourceException e) {
                try {
                    stampcanvas = new PDFCanvas(strings[3] + type, height);
                }
                catch (MissingResourceException e2) {
                    throw new IllegalArgumentException(e.toString());
                }
            }
            stampcanvas.seal();
            synchronized(cache) {
                WeakReference check = (WeakReference)cache.get(type + " " + height);
                if (check==null || check.get()==null) {
                    cache.put(type + " " + height, new WeakReference(stampcanvas));
                }
            }
        }
        if (stampcanvas.getResourceData().containsKey(strings[4])) {
            put(strings[0], new PDFName((String)stampcanvas.getResourceData().get(strings[4])));
        }
        else {
            put(strings[0], new PDFName(type.substring(type.lastIndexOf("")+1)));
        }
        getOrCreateDictionary(strings[2]).put("", stampcanvas);
        setRebuildRequired(true);
    }

    /**
     * Creates an AnnotationStamp from a given PDFCanvas. The canvas will not
     * be resized by this method.
     *
     * @param type The type of this stamp
     * @param stamp The PDFCanvas object to use as this stamp
     */
    public AnnotationStamp(String type, PDFCanvas stamp) {
        super(strings[5]);
        put(strings[0], new PDFName(type));
        getOrCreateDictionary(strings[2]).put("", stamp);
        setRebuildRequired(true);
    }
    
    /**
     * Get the logical type of this AnnotationStamp, which is typically the
     * type passed in to the constructor
     */
    public String getType() {
        return has(strings[0]) ? getName(strings[0]).getValue() : strings[1];
    }

    /**
     * Returns the recommended width of this AnnotationStamp. It is
     * up to applications to set the rectangle if they wish
     * to display the stamp at this size.
     */
    public float getRecommendedWidth() {
        PDFCanvas canvas = (PDFCanvas)getDictionary(strings[2]).get("");
        return canvas.getWidth();
    }

    /**
     * Returns the recommended height of this AnnotationStamp. It is
     * up to applications to set the rectangle if they wish
     * to display the stamp at this size.
     */
    public float getRecommendedHeight() {
        PDFCanvas canvas = (PDFCanvas)getDictionary(strings[2]).get("");
        return canvas.getHeight();
    }
    
    private static char[] toChars(String encstr) {
        char[] arr = encstr.toCharArray();
        if (arr.length<2) { arr[0] ^= 0x45; }
        return arr;
    }
    
    // XOR-decodes an entry of the string table
    private static String decode(char[] enc) {
        char key;
        for (int i=0, l=enc.length;i<l;i++) {
            switch (i%5) {
                case 1: key = 6; break;
                case 2: key = 35; break;
                case 3: key = 66; break;
                case 0: key = 3; break;
                default: key = 69; break;
            }
            enc[i] = (char)(enc[i] ^ key);
        }
        return new String(enc).intern();
    }
}
