package org.galteza.pdf2;

/**
 * An object that a {@link PDFWriter} writes as an indirect object: its number, generation and,
 * once written, its offset in the file.
 */
final class PdfWriterObject {

    private final PDFObject object;
    private final int number, generation;
    private long offset = -1;

    PdfWriterObject(PDFObject object, int number, int generation) {
        this.object = object;
        this.number = number;
        this.generation = generation;
    }

    PDFObject getObject() { return object; }
    int getNumber() { return number; }
    int getGeneration() { return generation; }
    void setOffset(long offset) { this.offset = offset; }
}
