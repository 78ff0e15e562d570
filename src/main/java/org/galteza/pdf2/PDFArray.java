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

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void add(PDFObject o) {
        list.add(o);
    }

    public void set(int i, PDFObject o) {
        list.set(i, o);
    }

    public PDFObject remove(int i) {
        return list.remove(i);
    }

    public void clear() {
        list.clear();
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

    /**
     * Return the item at the given index as it is stored, a reference not resolved.
     */
    PDFObject getRaw(int i) {
        return list.get(i);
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
