package org.galteza.pdf2;

/**
 * A reference to an object by its number and generation, such as <code>12 0 R</code>, resolved
 * through the cross-reference table of the document it was read from.
 */
final class PdfIndirectReference extends PDFObject {

    private final int number, generation;
    private final XRefTable xref;

    PdfIndirectReference(int number, int generation, XRefTable xref) {
        this.number = number;
        this.generation = generation;
        this.xref = xref;
    }

    int getObjectNumber() {
        return number;
    }

    int getGeneration() {
        return generation;
    }

    /**
     * Return the object this refers to, or {@link PDFObject#NULL} if the table has no such
     * object.
     */
    PDFObject resolve() {
        PDFObject o = xref == null ? null : xref.getObject(number, generation);
        return o == null ? NULL : o;
    }

    void write(PDFWriter writer, java.io.OutputStream out, EncryptionHandler eh, int num, int gen) throws java.io.IOException {
        writeValue(this, writer, out, eh, num, gen);
    }

    public String toString() {
        return number + " " + generation + " R";
    }
}
