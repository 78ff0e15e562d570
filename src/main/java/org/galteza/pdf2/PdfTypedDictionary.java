package org.galteza.pdf2;

/**
 * A dictionary with a "Type" entry that can be sealed
 * against further modification.
 */
class PdfTypedDictionary extends PDFDictionary {

    private boolean sealed;

    /**
     * Construct empty.
     */
    PdfTypedDictionary() {
    }

    /**
     * Construct empty with a "Type".
     */
    PdfTypedDictionary(String type) {
        super(type);
    }

    /**
     * Construct this dictionary as a copy of an existing one,
     * setting the "Type" if it is not already present.
     */
    PdfTypedDictionary(PDFDictionary clone, String type) {
        super(clone, type);
    }

    @Override
    final void seal() {
        this.sealed = true;
    }

    @Override
    final boolean isSealed() {
        return sealed;
    }

    @Override
    final boolean isReadOnly(PDFObject object) {
        // Once sealed, nested typed dictionaries and arrays stay writable until they are sealed
        // themselves, and every other value is read-only.
        if (isSealed()) {
            if (object instanceof PdfTypedDictionary || object instanceof PDFArray) {
                return object.isSealed();
            }
            return true;
        }
        return false;
    }
}
