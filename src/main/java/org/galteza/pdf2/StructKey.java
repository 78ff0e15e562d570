package org.galteza.pdf2;

/**
 * The key of a page's entry in the structure parent tree: the page's StructParents number. It
 * equals another StructKey or a PDFNumber of the same value, so it can be compared with the
 * keys of the tree's Nums arrays.
 */
final class StructKey {

    private final int key;

    StructKey(int key) {
        this.key = key;
    }

    public boolean equals(Object o) {
        if (o instanceof StructKey) {
            return ((StructKey)o).key == key;
        } else if (o instanceof PDFNumber) {
            PDFNumber n = (PDFNumber)o;
            return n.doubleValue() == key;
        }
        return false;
    }

    public int hashCode() {
        return key;
    }

    public String toString() {
        return Integer.toString(key);
    }
}
