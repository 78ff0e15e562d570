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
     * The built-in encoding of the ZapfDingbats font, for the characters of check boxes and radio
     * buttons: a dingbat character, such as U+2714 (a check mark), is written as the font's code
     * for it, such as '4'. Other characters are written as codes themselves; codes with no
     * character are read as themselves.
     */
    public static final TextEncoding ZAP = new TextEncoding(false, false) {
        public String decode(byte[] b) {
            char[] c = new char[b.length];
            for (int i=0;i<b.length;i++) {
                int code = b[i]&0xFF;
                c[i] = ZAPF_DINGBATS[code] == 0 ? (char)code : ZAPF_DINGBATS[code];
            }
            return new String(c);
        }

        public byte[] encode(String s) {
            byte[] b = new byte[s.length()];
            for (int i=0;i<b.length;i++) {
                int code = new String(ZAPF_DINGBATS).indexOf(s.charAt(i));
                b[i] = (byte)(code < 0 ? s.charAt(i) : code);
            }
            return b;
        }
    };

    /**
     * The characters of ZapfDingbats' codes; 0 marks a code with no character.
     */
    private static final char[] ZAPF_DINGBATS = zapfDingbats();

    private static char[] zapfDingbats() {
        char[] t = new char[256];
        t[0x20] = ' ';
        // Most codes follow the Dingbats block: U+2701-U+275E, U+2768-U+2775, U+2761-U+27BE
        for (int c=0x21;c<0x7F;c++) {
            t[c] = (char)(0x26E0+c);
        }
        for (int c=0x80;c<0x8E;c++) {
            t[c] = (char)(0x26E8+c);
        }
        for (int c=0xA1;c<0xFF;c++) {
            t[c] = (char)(0x26C0+c);
        }
        // The circled digits U+2460-U+2469
        for (int c=0xAC;c<0xB6;c++) {
            t[c] = (char)(0x23B4+c);
        }
        // The others, as code and character
        int[] other = {
            0x25, 0x260E, 0x2A, 0x261B, 0x2B, 0x261E, 0x48, 0x2605, 0x6C, 0x25CF, 0x6E, 0x25A0,
            0x73, 0x25B2, 0x74, 0x25BC, 0x75, 0x25C6, 0x77, 0x25D7, 0xA8, 0x2663, 0xA9, 0x2666,
            0xAA, 0x2665, 0xAB, 0x2660, 0xD5, 0x2192, 0xD6, 0x2194, 0xD7, 0x2195, 0xF0, 0
        };
        for (int i=0;i<other.length;i+=2) {
            t[other[i]] = (char)other[i+1];
        }
        return t;
    }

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

    /**
     * Write the bytes that hold the given text to a stream.
     */
    void write(String s, java.io.OutputStream out) throws java.io.IOException {
        out.write(encode(s));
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
