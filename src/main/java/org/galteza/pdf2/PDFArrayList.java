package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A List view of a {@link PDFArray}: changes to the list are made to the array.
 */
class PDFArrayList extends AbstractList {

    /**
     * The object that holds the array.
     */
    final Object parent;
    final PDFArray array;

    PDFArrayList(Object parent, PDFArray array) {
        this.parent = parent;
        this.array = array;
    }

    public Object get(int i) {
        return array.get(i);
    }

    public int size() {
        return array.size();
    }

    public Object set(int i, Object o) {
        Object old = array.get(i);
        array.set(i, (PDFObject)o);
        return old;
    }

    public void add(int i, Object o) {
        array.add(i, (PDFObject)o);
    }

    public Object remove(int i) {
        Object old = array.get(i);
        array.remove(i);
        return old;
    }
}
