package org.galteza.pdf2;

/**
 * A PDF string: a sequence of bytes, which may hold text in one of the
 * {@link TextEncoding}s.
 */
public final class PDFString extends PDFObject {

    private final byte[] value;
    private boolean hex;

    public PDFString(byte[] value) {
        this.value = value;
    }

    /**
     * Create a string holding text in the given encoding.
     */
    public PDFString(String text, TextEncoding encoding) {
        this(encoding.encode(text));
    }

    /**
     * Create a string holding text, in PDFDocEncoding where it can be, otherwise in UTF-16BE.
     */
    public PDFString(String text) {
        this(text, TextEncoding.UCS);
    }

    /**
     * Return the bytes of this string.
     */
    public byte[] getBytes() {
        return value;
    }

    /**
     * Return the text that this string holds in the given encoding.
     */
    public String decode(TextEncoding encoding) {
        return encoding.decode(value);
    }

    /**
     * Set whether this string is written in hexadecimal form.
     */
    public void setHex(boolean hex) {
        this.hex = hex;
    }

    /**
     * Write the string, encrypted if the handler encrypts strings.
     */
    void write(PDFWriter writer, java.io.OutputStream out, EncryptionHandler eh, int num, int gen) throws java.io.IOException {
        byte[] b = value;
        if (eh != null && eh.isStringEncrypted()) {
            java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
            java.io.OutputStream eout = eh.getEncryptionStream(bout, num, gen);
            eout.write(b);
            eout.close();
            b = bout.toByteArray();
        }
        write(toString(b, hex), out);
    }

    public boolean equals(Object o) {
        return o instanceof PDFString && java.util.Arrays.equals(value, ((PDFString)o).value);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }

    /**
     * Return the string as PDF writes it, as a literal string in parentheses or, if set to, in
     * hexadecimal in angle brackets.
     */
    public String toString() {
        return toString(value, hex);
    }

    static String toString(byte[] value, boolean hex) {
        StringBuilder sb = new StringBuilder(value.length+2);
        if (hex) {
            sb.append('<');
            for (int i=0;i<value.length;i++) {
                sb.append(Character.forDigit((value[i]>>4)&15, 16)).append(Character.forDigit(value[i]&15, 16));
            }
            return sb.append('>').toString();
        }
        sb.append('(');
        for (int i=0;i<value.length;i++) {
            char c = (char)(value[i]&0xFF);
            switch (c) {
                case '(': case ')': case '\\': sb.append('\\').append(c); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                default: sb.append(c);
            }
        }
        return sb.append(')').toString();
    }
}
