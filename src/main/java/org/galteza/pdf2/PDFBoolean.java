/*
 * Represents a PDF boolean with two shared instances; valueOf maps a Java boolean to one of them,
 * and write emits the same keyword that toString returns.
 */
package org.galteza.pdf2;

/**
 * A PDF boolean: there are two, {@link #TRUE} and {@link #FALSE}.
 */
public final class PDFBoolean extends PDFObject {

    public static final PDFBoolean TRUE = new PDFBoolean(true);
    public static final PDFBoolean FALSE = new PDFBoolean(false);

    private final boolean value;

    /**
     * Private, so TRUE and FALSE are the only instances and can be compared by identity.
     */
    private PDFBoolean(boolean value) {
        this.value = value;
    }

    public static PDFBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean booleanValue() {
        return value;
    }

    void write(PDFWriter writer, java.io.OutputStream out, EncryptionHandler eh, int num, int gen) throws java.io.IOException {
        write(toString(), out);
    }

    public String toString() {
        return value ? "true" : "false";
    }
}
