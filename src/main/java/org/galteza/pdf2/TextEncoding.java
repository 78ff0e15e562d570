package org.galteza.pdf2;

import java.nio.charset.StandardCharsets;

/**
 * How the text of a PDF string is turned into bytes and back.
 * <ul>
 * <li>{@link #PDF_2}: text strings as PDF 2.0 reads them: UTF-16BE or UTF-8 after their byte
 * order mark, otherwise PDFDocEncoding; written in PDFDocEncoding where every character has a
 * code there, otherwise in UTF-16BE.</li>
 * <li>{@link #UCS}: the same, without the UTF-8 form.</li>
 * <li>{@link #UCSALWAYS}: read as UCS, always written in UTF-16BE.</li>
 * </ul>
 */
public class TextEncoding {

    public static final TextEncoding UCS = new TextEncoding(false, false);
    public static final TextEncoding UCSALWAYS = new TextEncoding(false, true);
    public static final TextEncoding PDF_2 = new TextEncoding(true, false);

    /**
     * PDFDocEncoding's codes 0x18-0x1F and 0x80-0xA0, where it differs from ISO-8859-1. 0 marks
     * a code with no character.
     */
    private static final char[] PDFDOC_LOW = {
        '\u02D8', '\u02C7', '\u02C6', '\u02D9', '\u02DD', '\u02DB', '\u02DA', '\u02DC'
    };
    private static final char[] PDFDOC_HIGH = {
        '\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192', '\u2044',
        '\u2039', '\u203A', '\u2212', '\u2030', '\u201E', '\u201C', '\u201D', '\u2018',
        '\u2019', '\u201A', '\u2122', '\uFB01', '\uFB02', '\u0141', '\u0152', '\u0160',
        '\u0178', '\u017D', '\u0131', '\u0142', '\u0153', '\u0161', '\u017E', 0,
        '\u20AC'
    };

    private final boolean utf8;
    private final boolean alwaysUnicode;

    private TextEncoding(boolean utf8, boolean alwaysUnicode) {
        this.utf8 = utf8;
        this.alwaysUnicode = alwaysUnicode;
    }

    /**
     * Return the text that the bytes of a string hold.
     */
    public String decode(byte[] b) {
        if (b.length >= 2 && (b[0]&0xFF) == 0xFE && (b[1]&0xFF) == 0xFF) {
            return new String(b, 2, b.length-2, StandardCharsets.UTF_16BE);
        }
        if (utf8 && b.length >= 3 && (b[0]&0xFF) == 0xEF && (b[1]&0xFF) == 0xBB && (b[2]&0xFF) == 0xBF) {
            return new String(b, 3, b.length-3, StandardCharsets.UTF_8);
        }
        char[] c = new char[b.length];
        for (int i=0;i<b.length;i++) {
            c[i] = toUnicode(b[i]&0xFF);
        }
        return new String(c);
    }

    /**
     * Return the bytes that hold the given text.
     */
    public byte[] encode(String s) {
        if (!alwaysUnicode) {
            byte[] b = new byte[s.length()];
            int i;
            for (i=0;i<b.length;i++) {
                int c = fromUnicode(s.charAt(i));
                if (c < 0) {
                    break;
                }
                b[i] = (byte)c;
            }
            if (i == b.length) {
                return b;
            }
        }
        byte[] u = s.getBytes(StandardCharsets.UTF_16BE);
        byte[] b = new byte[u.length+2];
        b[0] = (byte)0xFE;
        b[1] = (byte)0xFF;
        System.arraycopy(u, 0, b, 2, u.length);
        return b;
    }

    private static char toUnicode(int c) {
        if (c >= 0x18 && c < 0x20) {
            return PDFDOC_LOW[c-0x18];
        } else if (c >= 0x80 && c <= 0xA0) {
            return PDFDOC_HIGH[c-0x80];
        }
        return (char)c;
    }

    private static int fromUnicode(char c) {
        if (c < 0x18 || (c >= 0x20 && c < 0x80) || (c > 0xA0 && c < 0x100 && c != 0xAD)) {
            return c;
        }
        for (int i=0;i<PDFDOC_LOW.length;i++) {
            if (PDFDOC_LOW[i] == c) {
                return 0x18+i;
            }
        }
        for (int i=0;i<PDFDOC_HIGH.length;i++) {
            if (PDFDOC_HIGH[i] == c && c != 0) {
                return 0x80+i;
            }
        }
        return -1;
    }
}
