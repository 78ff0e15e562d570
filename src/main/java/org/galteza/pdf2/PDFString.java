package org.galteza.pdf2;

/**
 * A PDF string: a sequence of bytes, which may hold text in one of the
 * {@link TextEncoding}s.
 */
public final class PDFString extends PDFObject implements Comparable<PDFString> {

    private byte[] value;
    private boolean hex, unicode, encrypted;
    private byte[] stored;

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
     * Set whether this string is written in UTF-16BE, whatever encoding its text is held in.
     */
    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    /**
     * Set whether the bytes of this string are those its file holds: the writer writes them as
     * they are, not encrypted. A signature handler's values are, as the file keeps them in clear
     * or the signing encrypts them itself.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Create a string that was decrypted as it was read, keeping the bytes it was stored as.
     */
    PDFString(byte[] value, byte[] stored) {
        this(value);
        this.stored = stored;
    }

    /**
     * Decrypt this string as its file holds it: for a string the file keeps in clear in an
     * encrypted object, such as a signature's Contents, the bytes it was stored as, not those it
     * was decrypted to when read. It is then written as it is.
     */
    void decrypt() {
        if (stored != null) {
            value = stored;
            stored = null;
        }
        encrypted = true;
    }

    /**
     * Write the string, in UTF-16BE if set to, and encrypted if the handler encrypts strings
     * and its bytes are not held as its file holds them.
     */
    void write(PDFWriter writer, java.io.OutputStream out, EncryptionHandler eh, int num, int gen) throws java.io.IOException {
        byte[] b = unicode ? TextEncoding.UCSALWAYS.encode(decode(TextEncoding.UCS)) : value;
        if (eh != null && eh.isStringEncrypted() && !encrypted) {
            java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
            java.io.OutputStream eout = eh.getEncryptionStream(bout, num, gen);
            eout.write(b);
            eout.close();
            b = bout.toByteArray();
        }
        write(toString(b, hex), out);
    }

    /**
     * Return a stream that writes each byte to out as two hexadecimal digits.
     */
    static java.io.FilterOutputStream hexStream(java.io.OutputStream out) {
        return new java.io.FilterOutputStream(out) {
            public void write(int b) throws java.io.IOException {
                out.write(Character.forDigit((b>>4)&15, 16));
                out.write(Character.forDigit(b&15, 16));
            }
        };
    }

    /**
     * Return a stream that writes bytes to out as the inside of a literal string, escaping
     * parentheses, backslashes and line ends.
     */
    static java.io.FilterOutputStream asciiStream(java.io.OutputStream out) {
        return new java.io.FilterOutputStream(out) {
            public void write(int b) throws java.io.IOException {
                b &= 0xFF;
                if (b == '(' || b == ')' || b == '\\') {
                    out.write('\\');
                    out.write(b);
                } else if (b == '\r') {
                    out.write('\\');
                    out.write('r');
                } else if (b == '\n') {
                    out.write('\\');
                    out.write('n');
                } else {
                    out.write(b);
                }
            }
        };
    }

    /**
     * Return the time as a PDF date, such as D:20240131235959+01'00'.
     */
    static String formatDate(java.util.Calendar cal) {
        int off = (cal.get(java.util.Calendar.ZONE_OFFSET) + cal.get(java.util.Calendar.DST_OFFSET)) / 60000;
        String s = String.format("D:%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", cal);
        if (off == 0) {
            return s + "Z";
        }
        return s + (off < 0 ? "-" : "+") + String.format("%02d'%02d'", Math.abs(off) / 60, Math.abs(off) % 60);
    }

    /**
     * Create a string holding the time as a PDF date.
     */
    public PDFString(java.util.Calendar cal) {
        this(formatDate(cal), TextEncoding.PDF_2);
    }

    /**
     * Create a string holding the time as a PDF date, in the default time zone.
     */
    public PDFString(java.util.Date date) {
        this(calendarOf(date));
    }

    private static java.util.Calendar calendarOf(java.util.Date date) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Parse a PDF date such as D:20240131235959+01'00'; every field after the year may be left
     * out. Return null if the text is not a date.
     */
    static java.util.Calendar toCalendar(String s) {
        if (s == null) {
            return null;
        }
        if (s.startsWith("D:")) {
            s = s.substring(2);
        }
        int[] f = { 0, 1, 1, 0, 0, 0 };
        int i = 0;
        for (int k=0;k<6 && i+(k==0?4:2)<=s.length() && Character.isDigit(s.charAt(i));k++) {
            int n = k==0 ? 4 : 2;
            try {
                f[k] = Integer.parseInt(s.substring(i, i+n));
            } catch (NumberFormatException e) {
                return null;
            }
            i += n;
        }
        if (i < 4) {
            return null;
        }
        int off = 0;
        if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
            String z = s.substring(i+1).replace("'", "");
            try {
                off = Integer.parseInt(z.substring(0, Math.min(2, z.length()))) * 60;
                if (z.length() >= 4) {
                    off += Integer.parseInt(z.substring(2, 4));
                }
            } catch (NumberFormatException e) {
                off = 0;
            }
            if (s.charAt(i) == '-') {
                off = -off;
            }
        }
        java.util.Calendar cal = new java.util.GregorianCalendar(new java.util.SimpleTimeZone(off*60000, "PDF"));
        cal.clear();
        cal.set(f[0], f[1]-1, f[2], f[3], f[4], f[5]);
        return cal;
    }

    public boolean equals(Object o) {
        return o instanceof PDFString && java.util.Arrays.equals(value, ((PDFString)o).value);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }

    /**
     * Compare the bytes of two strings, as unsigned values, the way name trees order their keys.
     */
    public int compareTo(PDFString s) {
        return java.util.Arrays.compareUnsigned(value, s.value);
    }

    /**
     * Compare this string with the bytes a text is stored as in the given encoding.
     */
    int compareTo(TextEncoding encoding, String text) {
        return compareTo(new PDFString(text, encoding));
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
