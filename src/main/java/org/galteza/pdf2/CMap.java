package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A CMap: maps character codes to CIDs and to Unicode text. A CMap read from a stream
 * holds the mappings it lists; one built in code holds the Unicode mappings added to it,
 * and can be written out as a ToUnicode CMap.
 */
class CMap implements Serializable {

    static final long serialVersionUID = 1L;

    private String name;
    private int wmode;
    private final Map<Integer,Integer> cids = new TreeMap<Integer,Integer>();
    private final Map<Integer,String> unicodes = new TreeMap<Integer,String>();

    CMap() {
    }

    /**
     * Return the predefined CMap of that name: the Identity CMaps map each two-byte code
     * to the same CID, the UCS-2 CMaps each code to the same Unicode value.
     */
    static CMap getCMap(String name) {
        if (name.startsWith("Identity")) {
            return new IdentityCMap(name);
        }
        return new UCS2CMap(name);
    }

    String getName() {
        return name;
    }

    /**
     * Return true if a code of numbits bytes is a whole character code.
     */
    public boolean isCompleteCode(int charcode, int numbits) {
        return true;
    }

    public int getCID(int charcode) {
        Integer cid = cids.get(charcode);
        return cid == null ? 0 : cid;
    }

    public int getMaxCID() {
        int max = 0;
        for (Integer cid : cids.values()) {
            max = Math.max(max, cid);
        }
        return max;
    }

    /**
     * Return 0 for horizontal writing, 1 for vertical.
     */
    int getWritingMode() {
        return wmode;
    }

    /**
     * Return the text of the character code, or null if it has none.
     */
    public String getUnicode(int charcode) {
        return unicodes.get(charcode);
    }

    /**
     * Map the two-byte code to the text.
     */
    void addUnicode(int charcode, String text) {
        unicodes.put(charcode, text);
    }

    /**
     * Read the mappings, name and writing mode from a CMap program.
     */
    void read(InputStream in) throws IOException {
        List<String> tokens = tokenize(in);
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if (t.equals("/WMode") && i + 1 < tokens.size()) {
                wmode = Integer.parseInt(tokens.get(++i));
            } else if (t.equals("/CMapName") && i + 1 < tokens.size()) {
                name = tokens.get(++i).substring(1);
            } else if (t.equals("begincidchar") || t.equals("beginbfchar")) {
                boolean cid = t.equals("begincidchar");
                for (i++; i + 1 < tokens.size() && !tokens.get(i).startsWith("end"); i += 2) {
                    int code = hex(tokens.get(i));
                    String value = tokens.get(i + 1);
                    if (cid) {
                        cids.put(code, Integer.parseInt(value));
                    } else {
                        unicodes.put(code, text(value));
                    }
                }
            } else if (t.equals("begincidrange") || t.equals("beginbfrange")) {
                boolean cid = t.equals("begincidrange");
                for (i++; i + 2 < tokens.size() && !tokens.get(i).startsWith("end"); ) {
                    int lo = hex(tokens.get(i)), hi = hex(tokens.get(i + 1));
                    String value = tokens.get(i + 2);
                    i += 3;
                    if (value.equals("[")) {
                        for (int code = lo; !tokens.get(i).equals("]"); code++, i++) {
                            unicodes.put(code, text(tokens.get(i)));
                        }
                        i++;
                    } else if (cid) {
                        int first = Integer.parseInt(value);
                        for (int code = lo; code <= hi; code++) {
                            cids.put(code, first + code - lo);
                        }
                    } else {
                        String first = text(value);
                        for (int code = lo; code <= hi; code++) {
                            unicodes.put(code, first.substring(0, first.length() - 1) + (char)(first.charAt(first.length() - 1) + code - lo));
                        }
                    }
                }
            }
        }
    }

    // Splits a CMap program into tokens: <hex>, names, numbers, words, [ and ]
    private static List<String> tokenize(InputStream in) throws IOException {
        List<String> tokens = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        int c = in.read();
        while (c >= 0) {
            if (c == '%') {
                while (c >= 0 && c != '\n' && c != '\r') {
                    c = in.read();
                }
            } else if (c == '<' || c == '(') {
                int close = c == '<' ? '>' : ')';
                sb.setLength(0);
                sb.append((char)c);
                while ((c = in.read()) >= 0 && c != close) {
                    sb.append((char)c);
                }
                if (sb.length() == 1 && c == '<') {
                    sb.append('<');
                }
                tokens.add(sb.toString());
                c = in.read();
            } else if (c == '[' || c == ']') {
                tokens.add(String.valueOf((char)c));
                c = in.read();
            } else if (c <= ' ') {
                c = in.read();
            } else {
                sb.setLength(0);
                do {
                    sb.append((char)c);
                    c = in.read();
                } while (c > ' ' && c != '<' && c != '[' && c != ']' && c != '(' && c != '/' && c != '%');
                tokens.add(sb.toString());
            }
        }
        return tokens;
    }

    private static int hex(String token) {
        return Integer.parseInt(token.substring(1).trim(), 16);
    }

    // The text of a <hex> token read as UTF-16BE
    private static String text(String token) {
        String hex = token.substring(1).replaceAll("\\s", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            sb.append((char)Integer.parseInt(hex.substring(i, i + 4), 16));
        }
        return sb.toString();
    }

    /**
     * Write the Unicode mappings as a ToUnicode CMap program with two-byte codes.
     */
    void write(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
        sb.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        sb.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
        sb.append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
        List<Map.Entry<Integer,String>> entries = new ArrayList<Map.Entry<Integer,String>>(unicodes.entrySet());
        for (int i = 0; i < entries.size(); i += 100) {
            int n = Math.min(100, entries.size() - i);
            sb.append(n).append(" beginbfchar\n");
            for (int j = i; j < i + n; j++) {
                Map.Entry<Integer,String> e = entries.get(j);
                sb.append('<').append(hex4(e.getKey())).append("> <");
                for (int k = 0; k < e.getValue().length(); k++) {
                    sb.append(hex4(e.getValue().charAt(k)));
                }
                sb.append(">\n");
            }
            sb.append("endbfchar\n");
        }
        sb.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        PDFObject.write(sb.toString(), out);
    }

    private static String hex4(int v) {
        String s = Integer.toHexString(0x10000 | (v & 0xFFFF)).toUpperCase();
        return s.substring(1);
    }

    /**
     * A "dummy" CMap which treats each two-byte character code as a CID,
     * with a vertical writing mode if the name ends in "V".
     */
    static final class IdentityCMap extends CMap {
        final String name;
        static final long serialVersionUID = 7214879641795282847L;

        IdentityCMap(final String name) {
            this.name = name;
        }

        @Override
        String getName() {
            return name;
        }

        @Override
        public boolean isCompleteCode(int charcode, int numbits) {
            // Only two-byte codes are complete, so single bytes are always combined with the next one.
            return numbits == 2;
        }

        @Override
        public int getCID(int charcode) {
            return charcode;
        }

        @Override
        int getWritingMode() {
            // A name ending in "V" gives writing mode 1, the vertical mode; anything else gives 0.
            return name.endsWith("V") ? 1 : 0;
        }

        @Override
        public String getUnicode(int charcode) {
            // The cast keeps only the low 16 bits of the code.
            return Character.toString((char)charcode);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A "dummy" CMap which treats each 16-bit character code
     * as a Unicode value
     */
    static final class UCS2CMap extends CMap {
        final String name;
        static final long serialVersionUID = -8004546226992591071L;

        UCS2CMap(final String name) {
            this.name = name;
        }

        @Override
        String getName() {
            return name;
        }

        @Override
        public int getMaxCID() {
            // Matches the 16-bit code range, where each code is its own CID.
            return 65535;
        }

        @Override
        public String getUnicode(int charcode) {
            // The cast keeps only the low 16 bits, so each code maps straight to one UTF-16 char.
            return Character.toString((char)charcode);
        }
    }
}
