package org.galteza.pdf2;

/**
 * A PDF number, integer or real.
 */
public final class PDFNumber extends PDFObject {

    private final double value;
    private final boolean integer;

    public PDFNumber(int value) {
        this.value = value;
        this.integer = true;
    }

    public PDFNumber(long value) {
        this.value = value;
        this.integer = true;
    }

    public PDFNumber(float value) {
        this.value = value;
        this.integer = value == (int)value;
    }

    public PDFNumber(double value) {
        this.value = value;
        this.integer = value == (long)value;
    }

    /**
     * Write an integer as PDF writes it, followed by nothing.
     */
    static void writeNumber(int value, java.io.OutputStream out) throws java.io.IOException {
        write(Integer.toString(value), out);
    }

    public int intValue() {
        return (int)value;
    }

    public float floatValue() {
        return (float)value;
    }

    public double doubleValue() {
        return value;
    }

    void write(PDFWriter writer, java.io.OutputStream out, EncryptionHandler eh, int num, int gen) throws java.io.IOException {
        write(toString(), out);
    }

    public boolean equals(Object o) {
        return o instanceof PDFNumber && ((PDFNumber)o).value == value;
    }

    public int hashCode() {
        return Double.valueOf(value).hashCode();
    }

    /**
     * Return the number as PDF writes it: an integer, or a real with no exponent and at
     * most five decimal places.
     */
    public String toString() {
        if (integer) {
            return Long.toString((long)value);
        }
        String s = new java.math.BigDecimal(value).setScale(5, java.math.RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString();
        if (s.startsWith("0.")) {
            s = s.substring(1);
        } else if (s.startsWith("-0.")) {
            s = "-" + s.substring(2);
        }
        return s;
    }
}
