package org.galteza.pdf2;

import java.awt.Color;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A note annotation, similar to a sticky comment.
 * <p>
 * Every AnnotationNote contains a {@link PopupAnnotation}, which is used
 * while the note is {@link #setOpen open}. While closed, the note is shown
 * with its {@link #setType note icon}.
 */
public final class AnnotationNote extends PDFAnnotation {

    private static final String[] strings = {
        /* 0 */ decode(toChars("")),
        /* 1 */ decode(toChars("")),
        /* 2 */ decode(toChars("")),
        /* 3 */ decode(toChars("")),
        /* 4 */ decode(toChars("")),
        /* 5 */ decode(toChars("")),
        /* 6 */ decode(toChars("")),
        /* 7 */ decode(toChars("")),
        /* 8 */ decode(toChars("")),
        /* 9 */ decode(toChars("")),
        /* 10 */ decode(toChars("")),
        /* 11 */ decode(toChars("")),
        /* 12 */ decode(toChars("")),
        /* 13 */ decode(toChars("")),
        /* 14 */ decode(toChars("")),
        /* 15 */ decode(toChars("")),
        /* 16 */ decode(toChars("")),
        /* 17 */ decode(toChars("")),
        /* 18 */ decode(toChars("")),
        /* 19 */ decode(toChars("")),
        /* 20 */ decode(toChars("")),
        /* 21 */ decode(toChars("")),
        /* 22 */ decode(toChars("")),
    };

    AnnotationNote(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Creates an AnnotationNote with the default note type and
     * a yellow background.
     */
    public AnnotationNote() {
        super(strings[1]);
        setType(strings[0], Color.yellow);
        setFlag(4, true);
        setFlag(5, true);
    }
    
    /**
     * Set the type of note, and the background colour of its icon.
     * The icon is drawn from a ResourceBundle named after the type;
     * if no such bundle exists, only the type is stored.
     *
     * @param type the name of the note type
     * @param color The desired background colour
     */
    public void setType(String type, Color color) {
        put(strings[4], new PDFName(type));
        setColor(color);
        
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(strings[22] + type, Locale.getDefault(), getClass().getClassLoader());
            PDFCanvas canvas = new PDFCanvas(Float.parseFloat(bundle.getString(strings[21])), Float.parseFloat(bundle.getString(strings[19])));
            PDFStyle style = new PDFStyle();
            style.setFillColor(color);
            style.setLineColor(Color.black);
            canvas.setStyle(style);
            canvas.applyStyle();
            canvas.appendRaw(bundle.getString(strings[20]));
            canvas.flush();
            
            getOrCreateDictionary(strings[5]).put("", canvas);
            float[] rect = super.getRectangle();
            if (rect != null) {
                PDFArray bbox = canvas.getDictionary().getArray(strings[6]);
                float w = bbox.getNumber(2).floatValue();
                float h = bbox.getNumber(3).floatValue();
                setRectangle(rect[0], rect[3]-h, rect[0]+w, rect[3]);
            }

            // Add or replace the contained PopupAnnotation
            PopupAnnotation pa = new PopupAnnotation(this);
            put(strings[3], pa);
            setRebuildRequired(true);
        }
        catch (MissingResourceException e) { }
    }

    /**
     * Returns the name of the type of this note.
     * @see #setType
     */
    public String getType() {
        PDFName name = getName(strings[4]);
        return name==null ? strings[0] : name.getValue();
    }
    
    /**
     * Set the rectangle occupied by this Note on the Page. This also sets
     * the rectangle of the PopupAnnotation used by this Note when it is open
     * or has no rectangle yet. While the Note is closed, its own rectangle
     * takes the size of its icon.
     */
    public void setRectangle(float x0, float y0, float x1, float y1) {
        if (x1<x0) {
            float x2 = x0;
            x0 = x1;
            x1 = x2;
        }
        if (y1<y0) {
            float y2 = y0;
            y0 = y1;
            y1 = y2;
        }
        PopupAnnotation pa = (PopupAnnotation)getDictionary(strings[3]);
        if (pa!=null && (isOpen() || pa.getRectangle() == null)) {
            pa.setRectangle(x0,y0,x1,y1);
        }

        if (!isOpen()) {
            if (has(strings[5])) {
                PDFArray bbox = getDictionary(strings[5]).getStream("").getDictionary().getArray(strings[6]);
                float w = bbox.getNumber(2).floatValue();
                float h = bbox.getNumber(3).floatValue();
                x1 = x0 + w;
                y0 = y1 - h;
            }
            super.setRectangle(x0,y0,x1,y1);
        }
    }

    /**
     * Get the rectangle occupied by this Note. Note that when this Note
     * is {@link #setOpen open}, this rectangle will be the location of
     * the popup. When closed it will be the location of the note itself. 
     */
    public float[] getRectangle() {
        float[] rect;
        if (has(strings[3]) && isOpen()) {
            rect = ((PopupAnnotation)getDictionary(strings[3])).getRectangle();
        }
        else {
            rect = super.getRectangle();
        }
        return rect;
    }

    /**
     * Set whether this Note should be displayed as open. If a PopupAnnotation
     * has not been set for the Note, a default one is added.
     */
    public void setOpen(boolean open) {
        PDFBoolean flag = open ? PDFBoolean.TRUE : PDFBoolean.FALSE;
        put(strings[2], flag);
        if (!has(strings[3])) {
            PopupAnnotation pa = new PopupAnnotation(this);
            put(strings[3], pa);
        }
        getDictionary(strings[3]).put(strings[2], flag);
    }

    /**
     * Return true if this Note is marked as displayed open
     */
    public boolean isOpen() {
        return has(strings[2]) ? getBoolean(strings[2]).booleanValue() : false;
    }

    /**
     * Set the status of this Note. Only a fixed set of status values
     * is accepted.
     *
     * @throws IllegalArgumentException if the status is null or not one of the supported values
     */
    public void setStatus(String status) {
        if (status==null) {
            throw new IllegalArgumentException(strings[14]);
        }
        else if (!status.equals(strings[11]) && !status.equals(strings[7]) && !status.equals(strings[15]) && !status.equals(strings[18]) && !status.equals(strings[13]) && !status.equals(strings[16]) && !status.equals(strings[12])) {
            throw new IllegalArgumentException(strings[8]);
        }
        else if (!status.equals(getStatus())) {
            touch();
            put(strings[17], new PDFName(status));
            put(strings[9], new PDFName(status.equals(strings[7]) || status.equals(strings[15]) ? strings[7] : strings[10]));
        }
    }

    /**
     * Retrieve the status of this Note, or null if there is no status set.
     */
    public String getStatus() {
        String status = null;
        if (has(strings[9])) {
            String state = getName(strings[9]).getValue();
            status = has(strings[17]) ? getName(strings[17]).getValue() : state.equals(strings[7]) ? strings[15] : strings[11];
        }
        return status;
    }
    
    private static char[] toChars(String encstr) {
        char[] arr = encstr.toCharArray();
        if (arr.length<2) { arr[0] ^= 0x12; }
        return arr;
    }
    
    // XOR-decodes an entry of the string table
    private static String decode(char[] enc) {
        char key;
        for (int i=0, l=enc.length;i<l;i++) {
            switch (i%5) {
                case 1: key = 33; break;
                case 2: key = 36; break;
                case 3: key = 1; break;
                case 0: key = 120; break;
                default: key = 18; break;
            }
            enc[i] = (char)(enc[i] ^ key);
        }
        return new String(enc).intern();
    }
}
