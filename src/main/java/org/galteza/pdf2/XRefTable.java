package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cross-reference table of one revision of a PDF: where each object is found, in the file or
 * in an object stream, and the object once it is loaded. Tables of earlier revisions are chained
 * through {@link #getPrevious}.
 */
final class XRefTable {

    private final Map<Integer,Entry> entries = new LinkedHashMap<Integer,Entry>();
    private PDFDictionary trailer;
    private XRefTable previous;

    /**
     * One object's place: a byte offset in the file, or the number of the object stream that
     * holds it and its index there.
     */
    final class Entry {
        private final int number, generation, offset, streamNumber, streamIndex;
        private volatile PDFObject object;
        private ObjectStream objectStream;

        Entry(int number, int generation, int offset, int streamNumber, int streamIndex) {
            this.number = number;
            this.generation = generation;
            this.offset = offset;
            this.streamNumber = streamNumber;
            this.streamIndex = streamIndex;
        }

        int getNumber() { return number; }
        int getGeneration() { return generation; }
        int getOffset() { return offset; }
        int getStreamNumber() { return streamNumber; }
        int getStreamIndex() { return streamIndex; }
        PDFObject getObject() { return object; }
        void setObject(PDFObject object) { this.object = object; }
        void setObjectStream(ObjectStream objectStream) { this.objectStream = objectStream; }
    }

    /**
     * Add an object found at a byte offset. An object already in the table keeps its entry, as
     * the newest section is read first.
     */
    void addEntry(int number, int generation, int offset) {
        if (!entries.containsKey(number)) {
            entries.put(number, new Entry(number, generation, offset, 0, 0));
        }
    }

    /**
     * Add an object held at the given index of an object stream, with generation 0.
     */
    void addCompressedEntry(int number, int streamNumber, int index) {
        if (!entries.containsKey(number)) {
            entries.put(number, new Entry(number, 0, 0, streamNumber, index));
        }
    }

    /**
     * Return the entry for the object from this table or an earlier revision's, or null.
     */
    Entry getEntry(int number, int generation) {
        for (XRefTable t=this;t!=null;t=t.previous) {
            Entry e = t.entries.get(number);
            if (e != null && e.generation == generation) {
                return e;
            }
        }
        return null;
    }

    /**
     * Return the loaded object of the entry that getEntry gives (the newest revision's), or null
     * if it is not loaded.
     */
    PDFObject getObject(int number, int generation) {
        Entry e = getEntry(number, generation);
        if (e != null && e.object != null) {
            return e.object;
        }
        return null;
    }

    /**
     * Put an object in place of another in this table and those of earlier revisions, so the
     * references that pointed to the old object resolve to the new one.
     * @param old the object replaced, or a reference to it
     */
    void replace(PDFObject old, PDFObject object) {
        if (old instanceof PdfIndirectReference) {
            old = ((PdfIndirectReference)old).resolve();
        }
        for (XRefTable t=this;t!=null;t=t.previous) {
            for (Entry e : t.entries.values()) {
                if (e.object == old) {
                    e.object = object;
                }
            }
        }
    }

    int size() {
        return entries.size();
    }

    /**
     * Return the number of objects in this table and the tables of earlier revisions, each
     * object number counted once.
     */
    int getObjectCount() {
        java.util.Set<Integer> numbers = new java.util.HashSet<Integer>();
        for (XRefTable t=this;t!=null;t=t.previous) {
            numbers.addAll(t.entries.keySet());
        }
        return numbers.size();
    }

    /**
     * Iterate over a snapshot of this table's entries.
     */
    Iterator<Entry> entries() {
        return new ArrayList<Entry>(entries.values()).iterator();
    }

    PDFDictionary getTrailer() { return trailer; }
    void setTrailer(PDFDictionary trailer) { this.trailer = trailer; }
    XRefTable getPrevious() { return previous; }
    void setPrevious(XRefTable previous) { this.previous = previous; }
}
