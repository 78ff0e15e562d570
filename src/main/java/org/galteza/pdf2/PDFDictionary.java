package org.galteza.pdf2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A PDF dictionary: names mapped to objects, kept in the order they were put. Indirect
 * references are resolved when a value is read. A key whose value is the null object is taken
 * as absent, as PDF says.
 */
public class PDFDictionary extends PDFObject {

    private final Map<String,PDFObject> map;

    public PDFDictionary() {
        map = new LinkedHashMap<String,PDFObject>();
    }

    /**
     * Create a dictionary holding the same entries as another.
     */
    PDFDictionary(PDFDictionary clone) {
        map = new LinkedHashMap<String,PDFObject>(clone.map);
    }

    /**
     * Return the value for the key, with a reference resolved, or null if there is none.
     */
    public PDFObject get(String key) {
        PDFObject o = map.get(key);
        if (o instanceof PdfIndirectReference) {
            o = ((PdfIndirectReference)o).resolve();
        }
        return o == NULL ? null : o;
    }

    /**
     * Return the value for the key as it is stored, a reference not resolved.
     */
    PDFObject getRaw(String key) {
        return map.get(key);
    }

    /**
     * Set the value for a key. A null value removes the key.
     * @throws UnsupportedOperationException if the dictionary is sealed
     */
    public void put(String key, PDFObject value) {
        if (isSealed()) {
            throw new UnsupportedOperationException("Dictionary is sealed");
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * Put every entry of another dictionary into this one.
     */
    public void putAll(PDFDictionary dict) {
        for (Map.Entry<String,PDFObject> e : dict.map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * Remove a key, returning its value as it was stored.
     */
    public PDFObject remove(String key) {
        if (isSealed()) {
            throw new UnsupportedOperationException("Dictionary is sealed");
        }
        return map.remove(key);
    }

    /**
     * Return true if the dictionary has a value for the key.
     */
    public boolean has(String key) {
        return get(key) != null;
    }

    /**
     * Return true if the key counts as an entry of this dictionary: it has a value that is not
     * the null object.
     */
    boolean isIncluded(String key) {
        return has(key);
    }

    /**
     * Return true if a value held in this dictionary may not be changed.
     */
    boolean isReadOnly(PDFObject object) {
        return isSealed();
    }

    public int size() {
        return map.size();
    }

    /**
     * Return the number of entries.
     */
    int count() {
        return map.size();
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(map.keySet());
    }

    /**
     * Return the entries as they are stored, references not resolved.
     */
    Set<Map.Entry<String,PDFObject>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    public PDFName getName(String key) {
        PDFObject o = get(key);
        return o instanceof PDFName ? (PDFName)o : null;
    }

    public PDFString getString(String key) {
        PDFObject o = get(key);
        return o instanceof PDFString ? (PDFString)o : null;
    }

    public PDFNumber getNumber(String key) {
        PDFObject o = get(key);
        return o instanceof PDFNumber ? (PDFNumber)o : null;
    }

    public PDFArray getArray(String key) {
        PDFObject o = get(key);
        return o instanceof PDFArray ? (PDFArray)o : null;
    }

    public PDFDictionary getDictionary(String key) {
        PDFObject o = get(key);
        return o instanceof PDFDictionary ? (PDFDictionary)o : null;
    }

    public PDFStream getStream(String key) {
        PDFObject o = get(key);
        return o instanceof PDFStream ? (PDFStream)o : null;
    }

    /**
     * Write the dictionary's entries; keys with the null object are left out.
     */
    void write(PDFWriter writer, java.io.OutputStream out, EncryptionHandler eh, int num, int gen) throws java.io.IOException {
        write("<<", out);
        for (Map.Entry<String,PDFObject> e : map.entrySet()) {
            if (e.getValue() != NULL) {
                write(new PDFName(e.getKey()).toString(), out);
                out.write(' ');
                writeValue(e.getValue(), writer, out, eh, num, gen);
                out.write('\n');
            }
        }
        write(">>", out);
    }

    /**
     * Return a plain dictionary holding copies of this one's values.
     */
    PDFObject copy(Map map) {
        PDFDictionary copy = (PDFDictionary)map.get(this);
        if (copy == null) {
            copy = new PDFDictionary();
            map.put(this, copy);
            copyInto(copy, map);
        }
        return copy;
    }

    /**
     * Put copies of this dictionary's values into another.
     */
    void copyInto(PDFDictionary copy, Map map) {
        for (Map.Entry<String,PDFObject> e : this.map.entrySet()) {
            copy.map.put(e.getKey(), e.getValue().copy(map));
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<<");
        for (Map.Entry<String,PDFObject> e : map.entrySet()) {
            sb.append(new PDFName(e.getKey())).append(' ').append(e.getValue());
        }
        return sb.append(">>").toString();
    }
}
