package org.galteza.pdf2;

/**
 * A PDF name, such as <code>/Type</code>. Its value is held without the leading slash.
 */
public final class PDFName extends PDFObject {

    private final String value;

    public PDFName(String value) {
        this.value = value;
    }

    public static PDFName valueOf(String value) {
        return new PDFName(value);
    }

    /**
     * Return the name without its leading slash.
     */
    public String getValue() {
        return value;
    }

    /**
     * Return true if this name has the given value.
     */
    public boolean matches(String s) {
        return value.equals(s);
    }

    /**
     * A name equals another name or a String with the same value.
     */
    void write(PDFWriter writer, java.io.OutputStream out, EncryptionHandler eh, int num, int gen) throws java.io.IOException {
        write(toString(), out);
    }

    public boolean equals(Object o) {
        if (o instanceof PDFName) {
            return value.equals(((PDFName)o).value);
        }
        return value.equals(o);
    }

    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Return the name as PDF writes it: a slash, then its bytes, with each one outside the
     * regular characters written as <code>#xx</code>.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(value.length()+1);
        sb.append('/');
        byte[] b;
        try {
            b = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw wrapException(e);
        }
        for (int i=0;i<b.length;i++) {
            int c = b[i]&0xFF;
            if (c < 0x21 || c > 0x7E || c == '#' || PdfLexer.isDelimiter(c)) {
                sb.append('#').append(Character.forDigit(c>>4, 16)).append(Character.forDigit(c&15, 16));
            } else {
                sb.append((char)c);
            }
        }
        return sb.toString();
    }
}
