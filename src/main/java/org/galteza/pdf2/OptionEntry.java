/*
 * Presents one element of a choice field's option array as a Map.Entry, reading and writing that
 * element in place through the iterator's set and map. Each element is either a lone string used
 * as both key and value, or a two-item array holding the export value first and the display text
 * second.
 */
package org.galteza.pdf2;

import java.util.Map;

final class OptionEntry implements Map.Entry {
    
    private final int index;
    private final OptionEntryIterator it;
    
    OptionEntry(OptionEntryIterator it, int index) {
        this.it = it;
        this.index = index;
    }

    /**
     * The key is the display text: item 1 of a pair, or the lone string, decoded with the field's
     * current encoding.
     */
    public Object getKey() {
        PDFObject o = it.set.map.options.get(index);
        if (o instanceof PDFArray) {
            return ((PDFArray)o).getString(1).decode(it.set.map.choice.getEncoding());
        } else {
            return ((PDFString)o).decode(it.set.map.choice.getEncoding());
        }
    }

    /**
     * The value is the export text: item 0 of a pair, or the lone string itself.
     */
    public Object getValue() {
        PDFObject o = it.set.map.options.get(index);
        if (o instanceof PDFArray) {
            return ((PDFArray)o).getString(0).decode(it.set.map.choice.getEncoding());
        } else {
            return ((PDFString)o).decode(it.set.map.choice.getEncoding());
        }
    }
    
    /**
     * Every call marks the field dirty, even when nothing changes.
     */
    public Object setValue(Object value) {
        PDFObject o = it.set.map.options.get(index);
        it.set.map.choice.markDirty();
        // A null value drops the separate export value by replacing the pair with its display
        // string, so the element becomes a lone string again.
        if (value == null) {
            if (o instanceof PDFArray) {
                PDFObject oldval = ((PDFArray)o).get(0);
                it.set.map.options.set(index, ((PDFArray)o).get(1));
                return oldval instanceof PDFString ? ((PDFString)oldval).decode(it.set.map.choice.getEncoding()) : null;
            } else {
                return null;
            }
        } else {
            if (o instanceof PDFArray) {
                PDFObject oldval = ((PDFArray)o).get(0);
                ((PDFArray)o).set(0, new PDFString((String)value, it.set.map.choice.getEncoding()));
                return oldval instanceof PDFString ? ((PDFString)oldval).decode(it.set.map.choice.getEncoding()) : null;
            } else {
                // A lone string becomes a pair [value, old string]; null is returned even though
                // the earlier value equalled the key.
                PDFArray array = new PDFArray(2);
                array.add(new PDFString((String)value, it.set.map.choice.getEncoding()));
                array.add(o);
                it.set.map.options.set(index, array);
                return null;
            }
        }
    }
}
