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
    private final Set<String> modified = new java.util.HashSet<String>();
    private Map<String,PDFObject> internal;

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
     * Create an empty dictionary whose "Type" is the name given.
     */
    PDFDictionary(String type) {
        this();
        put("Type", PDFName.valueOf(type));
    }

    /**
     * Create a dictionary holding the same entries as another, with the "Type" given if it has none.
     */
    PDFDictionary(PDFDictionary clone, String type) {
        this(clone);
        if (type != null && !has("Type")) {
            put("Type", PDFName.valueOf(type));
        }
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
     * @return the value the key had, as it was stored, or null
     * @throws UnsupportedOperationException if the dictionary is sealed
     */
    public PDFObject put(String key, PDFObject value) {
        if (isSealed()) {
            throw new UnsupportedOperationException("Dictionary is sealed");
        }
        modified.add(key);
        return value == null ? map.remove(key) : map.put(key, value);
    }

    /**
     * Keep a value with this dictionary under a key, apart from its entries: the writer does not
     * write it. A null value removes it.
     */
    void putInternal(String key, PDFObject value) {
        if (internal == null) {
            internal = new java.util.HashMap<String,PDFObject>();
        }
        if (value == null) {
            internal.remove(key);
        } else {
            internal.put(key, value);
        }
    }

    /**
     * Return a value kept with {@link #putInternal}, or null.
     */
    PDFObject getInternal(String key) {
        return internal == null ? null : internal.get(key);
    }

    /**
     * Return true if the key has been put or removed since it was last cleared with
     * {@link #clearModified}.
     */
    boolean isModified(String key) {
        return modified.contains(key);
    }

    /**
     * Stop counting the key as modified, until it is put or removed again.
     */
    void clearModified(String key) {
        modified.remove(key);
    }

    /**
     * Count every key as modified, or none.
     */
    void setModified(boolean modified) {
        this.modified.clear();
        if (modified) {
            this.modified.addAll(map.keySet());
        }
    }

    /**
     * Set this dictionary up from its entries, then mark it clean: no key counts as modified.
     * Subclasses that hold state read from their entries set it up here.
     */
    void initialize() {
        setModified(false);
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
     * Return true if the key is present with the null object as its value.
     */
    boolean isNullEntry(String key) {
        return getRaw(key) == NULL;
    }

    /**
     * Set the XMP metadata of this dictionary as a Metadata stream; null removes it.
     */
    void setMetaData(String xmp) {
        setRawMetaData(xmp == null ? null : xmp.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Set the XMP metadata of this dictionary as a Metadata stream holding the bytes given,
     * which are UTF-8 XML; null removes it.
     */
    void setRawMetaData(byte[] xmp) {
        PDFStream stream = null;
        if (xmp != null) {
            stream = new PDFStream();
            stream.put("Type", PDFName.valueOf("Metadata"));
            stream.put("Subtype", PDFName.valueOf("XML"));
            stream.setData(xmp);
        }
        put("Metadata", stream);
    }

    /**
     * Return a reader of the XMP metadata of this dictionary, read from its Metadata stream as
     * UTF-8, or null if it has none.
     */
    java.io.Reader getMetaData() throws java.io.IOException {
        PDFStream stream = getStream("Metadata");
        return stream == null ? null : new java.io.InputStreamReader(stream.getInputStream(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Prepare this dictionary before it is written; a plain dictionary has nothing to do.
     */
    void prerender(FontResources resources) {
    }

    /**
     * Remove a key, returning its value as it was stored.
     */
    public PDFObject remove(String key) {
        if (isSealed()) {
            throw new UnsupportedOperationException("Dictionary is sealed");
        }
        modified.add(key);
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

    /**
     * Return true if the entry is written when the dictionary is written. Subclasses leave out
     * entries they keep for themselves.
     */
    boolean acceptEntry(Map.Entry<String,PDFObject> e) {
        return true;
    }

    /**
     * Put a new empty array under the key and return it.
     */
    PDFArray createArray(String key, int capacity) {
        PDFArray a = new PDFArray(capacity);
        put(key, a);
        return a;
    }

    /**
     * Return the dictionary under the key, putting a new empty one there first if there is none.
     */
    PDFDictionary getOrCreateDictionary(String key) {
        PDFDictionary d = getDictionary(key);
        if (d == null) {
            d = new PDFDictionary();
            put(key, d);
        }
        return d;
    }

    /**
     * Return true if the dictionary has no entries.
     */
    boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Remove every entry.
     */
    void clear() {
        if (isSealed()) {
            throw new UnsupportedOperationException("Dictionary is sealed");
        }
        modified.addAll(map.keySet());
        map.clear();
    }

    /**
     * Move the value under one key to another key, keeping its place among the entries.
     */
    void rename(String from, String to) {
        if (isSealed()) {
            throw new UnsupportedOperationException("Dictionary is sealed");
        }
        if (!from.equals(to) && map.containsKey(from)) {
            Map<String,PDFObject> copy = new LinkedHashMap<String,PDFObject>(map);
            map.clear();
            for (Map.Entry<String,PDFObject> e : copy.entrySet()) {
                if (e.getKey().equals(from)) {
                    map.put(to, e.getValue());
                } else if (!e.getKey().equals(to)) {
                    map.put(e.getKey(), e.getValue());
                }
            }
        }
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

    /**
     * Return an iterator over the entries of this dictionary.
     */
    DictionaryIterator entries() {
        return new DictionaryIterator(this);
    }

    /**
     * Return an iterator over the entries of this dictionary; the same as {@link #entries}.
     */
    DictionaryIterator iterator() {
        return entries();
    }

    /**
     * Walks the entries of a dictionary that have a value: call next() to move onto each entry.
     * The keys are taken when the iterator is made, so the dictionary may be changed meanwhile.
     */
    static final class DictionaryIterator {
        private final PDFDictionary dict;
        private final java.util.Iterator<String> keys;
        private String key;

        DictionaryIterator(PDFDictionary dict) {
            this.dict = dict;
            this.keys = new java.util.ArrayList<String>(dict.map.keySet()).iterator();
        }

        /**
         * Move onto the next entry, returning false if there are no more.
         */
        boolean next() {
            while (keys.hasNext()) {
                key = keys.next();
                if (dict.has(key)) {
                    return true;
                }
            }
            key = null;
            return false;
        }

        String getKey() {
            return key;
        }

        /**
         * Return the value of the current entry, with a reference resolved.
         */
        PDFObject getObject() {
            return dict.get(key);
        }

        /**
         * Return the value of the current entry as it is stored, a reference not resolved.
         */
        PDFObject getObjectOrRef() {
            return dict.getRaw(key);
        }

        PDFDictionary getDictionary() {
            return dict.getDictionary(key);
        }

        /**
         * Set the value of the current entry.
         */
        void setValue(PDFObject value) {
            dict.put(key, value);
        }

        /**
         * Remove the current entry from the dictionary.
         */
        void remove() {
            dict.remove(key);
        }
    }

    public PDFName getName(String key) {
        PDFObject o = get(key);
        return o instanceof PDFName ? (PDFName)o : null;
    }

    public PDFString getString(String key) {
        PDFObject o = get(key);
        return o instanceof PDFString ? (PDFString)o : null;
    }

    public PDFBoolean getBoolean(String key) {
        PDFObject o = get(key);
        return o instanceof PDFBoolean ? (PDFBoolean)o : null;
    }

    public PDFNumber getNumber(String key) {
        PDFObject o = get(key);
        return o instanceof PDFNumber ? (PDFNumber)o : null;
    }

    /**
     * Return true if the value of the key is a boolean.
     */
    boolean isBoolean(String key) {
        return get(key) instanceof PDFBoolean;
    }

    /**
     * Return true if the value of the key is a number.
     */
    boolean isNumber(String key) {
        return get(key) instanceof PDFNumber;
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
     * Return the value of the key as an action, a named destination resolved in the document of
     * this dictionary, or null if there is none.
     */
    PDFAction getAction(String key) {
        return PDFAction.resolve(get(key), getPDF());
    }

    /**
     * Write the dictionary's entries; keys with the null object, and entries that
     * {@link #acceptEntry} refuses, are left out.
     */
    void write(PDFWriter writer, java.io.OutputStream out, EncryptionHandler eh, int num, int gen) throws java.io.IOException {
        write("<<", out);
        for (Map.Entry<String,PDFObject> e : map.entrySet()) {
            if (e.getValue() != NULL && acceptEntry(e)) {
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
