package org.galteza.pdf2;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads what a font needs from a CFF table: whether the font is CID-keyed, the CID or the
 * glyph name of each glyph, and its built-in encoding. Of the standard strings only the
 * names of the ASCII characters (SIDs 0 to 95) are known; other standard names are null.
 */
class CFFFont {

    private static final String[] STANDARD = (".notdef space exclam quotedbl numbersign dollar percent ampersand quoteright "
        + "parenleft parenright asterisk plus comma hyphen period slash zero one two three four five six seven eight nine "
        + "colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft "
        + "backslash bracketright asciicircum underscore quoteleft a b c d e f g h i j k l m n o p q r s t u v w x y z "
        + "braceleft bar braceright asciitilde").split(" ");

    private final byte[] data;
    private final int base;
    private final Map<Integer,double[]> top = new HashMap<Integer,double[]>();
    private final int[] charset;     // SID or CID of each glyph
    private final String[] strings;  // the String INDEX
    private final int glyphCount;

    CFFFont(byte[] data, int base) {
        this.data = data;
        this.base = base;
        int p = base + u8(base + 2);                 // header size
        p = skipIndex(p);                            // Name INDEX
        int[] topDict = indexItem(p, 0);
        p = skipIndex(p);                            // Top DICT INDEX
        readDict(topDict[0], topDict[1]);
        int count = u16(p);
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            int[] s = indexItem(p, i);
            strings[i] = new String(data, s[0], s[1] - s[0], java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        glyphCount = u16(base + (int)op(17, 0));
        charset = new int[glyphCount];
        int cs = (int)op(15, 0);
        if (cs > 2) {
            int q = base + cs;
            int format = u8(q++);
            for (int g = 1; g < glyphCount; ) {
                if (format == 0) {
                    charset[g++] = u16(q);
                    q += 2;
                } else {
                    int first = u16(q), left = format == 1 ? u8(q + 2) : u16(q + 2);
                    q += format == 1 ? 3 : 4;
                    for (int i = 0; i <= left && g < glyphCount; i++) {
                        charset[g++] = first + i;
                    }
                }
            }
        } else {
            for (int g = 1; g < glyphCount; g++) {
                charset[g] = g;
            }
        }
    }

    private int u8(int p) {
        return data[p] & 0xFF;
    }

    private int u16(int p) {
        return ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
    }

    private int offset(int p, int size) {
        int v = 0;
        for (int i = 0; i < size; i++) {
            v = (v << 8) | u8(p + i);
        }
        return v;
    }

    // The start and end of item i of the INDEX at p
    private int[] indexItem(int p, int i) {
        int size = u8(p + 2);
        int dataStart = p + 3 + (u16(p) + 1) * size - 1;
        return new int[] { dataStart + offset(p + 3 + i * size, size), dataStart + offset(p + 3 + (i + 1) * size, size) };
    }

    private int skipIndex(int p) {
        int count = u16(p);
        return count == 0 ? p + 2 : indexItem(p, count - 1)[1];
    }

    // Reads the operators of a DICT and their operands; two-byte operators are 1200 + the second byte
    private void readDict(int p, int end) {
        double[] operands = new double[48];
        int n = 0;
        while (p < end) {
            int b = u8(p++);
            if (b <= 21) {
                int op = b == 12 ? 1200 + u8(p++) : b;
                double[] values = new double[n];
                System.arraycopy(operands, 0, values, 0, n);
                top.put(op, values);
                n = 0;
            } else if (b == 28) {
                operands[n++] = (short)u16(p);
                p += 2;
            } else if (b == 29) {
                operands[n++] = (u16(p) << 16) | u16(p + 2);
                p += 4;
            } else if (b == 30) {
                StringBuilder sb = new StringBuilder();
                for (boolean done = false; !done; p++) {
                    for (int nibble : new int[] { u8(p) >> 4, u8(p) & 15 }) {
                        if (done) {
                            break;
                        } else if (nibble < 10) {
                            sb.append((char)('0' + nibble));
                        } else if (nibble == 10) {
                            sb.append('.');
                        } else if (nibble == 11) {
                            sb.append('E');
                        } else if (nibble == 12) {
                            sb.append("E-");
                        } else if (nibble == 14) {
                            sb.append('-');
                        } else if (nibble == 15) {
                            done = true;
                        }
                    }
                }
                try {
                    operands[n++] = Double.parseDouble(sb.toString());
                } catch (NumberFormatException e) {
                    operands[n - 1] = 0;
                }
            } else if (b >= 32 && b <= 246) {
                operands[n++] = b - 139;
            } else if (b >= 247 && b <= 250) {
                operands[n++] = (b - 247) * 256 + u8(p++) + 108;
            } else if (b >= 251 && b <= 254) {
                operands[n++] = -(b - 251) * 256 - u8(p++) - 108;
            }
        }
    }

    private double op(int op, double otherwise) {
        double[] v = top.get(op);
        return v == null || v.length == 0 ? otherwise : v[0];
    }

    /** True if the font is CID-keyed (its Top DICT has a ROS). */
    boolean isCid() {
        return top.containsKey(1230);
    }

    /** The CID of the glyph of a CID-keyed font. */
    int toGlyph(int gid) {
        return gid < glyphCount ? charset[gid] : 0;
    }

    /** The number of CIDs (the highest CID plus one) of a CID-keyed font, else the number of glyphs. */
    int getGlyphCount() {
        if (!isCid()) {
            return glyphCount;
        }
        int max = 0;
        for (int cid : charset) {
            max = Math.max(max, cid);
        }
        return max + 1;
    }

    /** The name of the glyph, or null if it is not known. */
    String getGlyphName(int gid) {
        if (gid >= glyphCount) {
            return null;
        }
        int sid = charset[gid];
        return sid < STANDARD.length ? STANDARD[sid] : sid >= 391 && sid - 391 < strings.length ? strings[sid - 391] : null;
    }

    /** The names of the glyphs, by glyph. */
    String[] getGlyphNames() {
        String[] names = new String[glyphCount];
        for (int g = 0; g < glyphCount; g++) {
            names[g] = getGlyphName(g);
        }
        return names;
    }

    /** The glyph of each one-byte code in the font's built-in encoding; 0 where there is none. */
    int[] getEncoding() {
        int[] gids = new int[256];
        int enc = (int)op(16, 0);
        if (enc == 0) {
            for (int g = 1; g < glyphCount; g++) {
                if (charset[g] >= 1 && charset[g] <= 95) {
                    gids[charset[g] + 31] = g;
                }
            }
        } else if (enc > 1) {
            int q = base + enc;
            int format = u8(q) & 0x7F, n = u8(q + 1);
            if (format == 0) {
                for (int g = 1; g <= n && g < glyphCount; g++) {
                    gids[u8(q + 1 + g)] = g;
                }
            } else {
                int g = 1;
                for (int r = 0; r < n; r++) {
                    int first = u8(q + 2 + 2 * r), left = u8(q + 3 + 2 * r);
                    for (int i = 0; i <= left && first + i < 256 && g < glyphCount; i++) {
                        gids[first + i] = g++;
                    }
                }
            }
        }
        return gids;
    }
}
