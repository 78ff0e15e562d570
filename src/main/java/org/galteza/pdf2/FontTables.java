package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galteza.util.BackedInputStream;
import org.galteza.util.SparseArray;

/**
 * Reads the tables of an OpenType or TrueType font, or of one font of a TrueType
 * Collection: cmap, head, hhea, hmtx, maxp, OS/2, name, post, kern, glyf and loca, CFF,
 * and the feature lists of GSUB and GPOS. Metrics are in font units.
 */
class FontTables {

    /** The tables a subset font program keeps. */
    private static final List<String> SUBSET_TABLES = Arrays.asList("cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "name", "prep");

    private final byte[] data;
    private final Map<String,int[]> tables = new TreeMap<String,int[]>();
    private int unitsPerEm = 1000, macStyle, locFormat, numGlyphs, numHMetrics;
    private int ascender, descender, lineGap;
    private int[] bbox = new int[4];
    private int[] advances = new int[0];
    private final Map<Integer,String> names = new HashMap<Integer,String>();
    private final List<String> otherNames = new ArrayList<String>();
    private final SparseArray<Integer> unicodeCmap = new SparseArray<Integer>();
    private final SparseArray<Integer> symbolCmap = new SparseArray<Integer>();
    private final Map<Long,Integer> kerning = new HashMap<Long,Integer>();
    private int cmapCount;
    private boolean hasUnicode, hasSymbol, hasMacRoman;
    private CFFFont cff;

    /**
     * Read the font; idx chooses the font of a collection and is ignored otherwise.
     */
    FontTables(InputStream in, int idx) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copy(in, out);
        data = out.toByteArray();
        int start = 0;
        if (data.length >= 12 && u32(0) == 0x74746366) { // "ttcf"
            start = (int)u32(12 + 4 * idx);
        }
        // A TrueType font starts with version 1.0 or "true", a CFF font with "OTTO"
        long version = data.length >= start + 12 ? u32(start) : 0;
        if (version != 0x00010000 && version != 0x74727565 && version != 0x4F54544F) {
            throw new IOException("Not an OpenType font");
        }
        int count = u16(start + 4);
        for (int i = 0; i < count; i++) {
            int rec = start + 12 + 16 * i;
            tables.put(new String(data, rec, 4, StandardCharsets.ISO_8859_1), new int[] { (int)u32(rec + 8), (int)u32(rec + 12) });
        }
        int head = offset("head");
        if (head >= 0) {
            unitsPerEm = u16(head + 18);
            for (int i = 0; i < 4; i++) {
                bbox[i] = s16(head + 36 + 2 * i);
            }
            macStyle = u16(head + 44);
            locFormat = s16(head + 50);
        }
        int maxp = offset("maxp");
        if (maxp >= 0) {
            numGlyphs = u16(maxp + 4);
        }
        int hhea = offset("hhea");
        if (hhea >= 0) {
            ascender = s16(hhea + 4);
            descender = s16(hhea + 6);
            lineGap = s16(hhea + 8);
            numHMetrics = u16(hhea + 34);
        }
        int hmtx = offset("hmtx");
        if (hmtx >= 0) {
            advances = new int[numHMetrics];
            for (int i = 0; i < numHMetrics; i++) {
                advances[i] = u16(hmtx + 4 * i);
            }
        }
        readCmap();
        readNames();
        readKern();
        if (offset("CFF ") >= 0) {
            cff = new CFFFont(data, offset("CFF "));
        }
    }

    private int offset(String tag) {
        int[] t = tables.get(tag);
        return t == null ? -1 : t[0];
    }

    private int u8(int p) {
        return data[p] & 0xFF;
    }

    private int u16(int p) {
        return ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
    }

    private int s16(int p) {
        return (short)u16(p);
    }

    private long u32(int p) {
        return ((long)u16(p) << 16) | u16(p + 2);
    }

    private void readCmap() {
        int cmap = offset("cmap");
        if (cmap < 0) {
            return;
        }
        cmapCount = u16(cmap + 2);
        int unicode = -1, symbol = -1, mac = -1;
        for (int i = 0; i < cmapCount; i++) {
            int platform = u16(cmap + 4 + 8 * i), encoding = u16(cmap + 6 + 8 * i);
            int sub = cmap + (int)u32(cmap + 8 + 8 * i);
            if (platform == 0 || (platform == 3 && (encoding == 1 || encoding == 10))) {
                if (unicode < 0 || u16(sub) == 12) {
                    unicode = sub;
                }
            } else if (platform == 3 && encoding == 0) {
                symbol = sub;
            } else if (platform == 1 && encoding == 0) {
                mac = sub;
            }
        }
        hasUnicode = unicode >= 0;
        hasSymbol = symbol >= 0;
        hasMacRoman = mac >= 0;
        if (unicode >= 0) {
            readSubtable(unicode, unicodeCmap);
        }
        if (symbol >= 0) {
            readSubtable(symbol, symbolCmap);
        }
        if (unicode < 0 && mac >= 0) {
            readSubtable(mac, unicodeCmap);
        }
    }

    // Reads a cmap subtable of format 0, 4, 6 or 12 into codes mapped to glyphs
    private void readSubtable(int p, SparseArray<Integer> map) {
        int format = u16(p);
        if (format == 0) {
            for (int c = 0; c < 256; c++) {
                put(map, c, u8(p + 6 + c));
            }
        } else if (format == 4) {
            int segs = u16(p + 6) / 2;
            int ends = p + 14, starts = ends + 2 * segs + 2, deltas = starts + 2 * segs, ranges = deltas + 2 * segs;
            for (int s = 0; s < segs; s++) {
                int end = u16(ends + 2 * s), start = u16(starts + 2 * s), delta = s16(deltas + 2 * s), range = u16(ranges + 2 * s);
                for (int c = start; c <= end && c != 0xFFFF; c++) {
                    int g;
                    if (range == 0) {
                        g = (c + delta) & 0xFFFF;
                    } else {
                        g = u16(ranges + 2 * s + range + 2 * (c - start));
                        g = g == 0 ? 0 : (g + delta) & 0xFFFF;
                    }
                    put(map, c, g);
                }
            }
        } else if (format == 6) {
            int first = u16(p + 6), count = u16(p + 8);
            for (int i = 0; i < count; i++) {
                put(map, first + i, u16(p + 10 + 2 * i));
            }
        } else if (format == 12) {
            long groups = u32(p + 12);
            for (int i = 0; i < groups; i++) {
                int g = p + 16 + 12 * i;
                long start = u32(g), end = u32(g + 4), glyph = u32(g + 8);
                for (long c = start; c <= end; c++) {
                    put(map, (int)c, (int)(glyph + c - start));
                }
            }
        }
    }

    private static void put(SparseArray<Integer> map, int code, int glyph) {
        if (glyph != 0) {
            map.put(code, Integer.valueOf(glyph));
        }
    }

    private void readNames() {
        int name = offset("name");
        if (name < 0) {
            return;
        }
        int count = u16(name + 2), strings = name + u16(name + 4);
        LinkedHashSet<String> others = new LinkedHashSet<String>();
        for (int i = 0; i < count; i++) {
            int rec = name + 6 + 12 * i;
            int platform = u16(rec), language = u16(rec + 4), id = u16(rec + 6), len = u16(rec + 8), off = u16(rec + 10);
            String s;
            if (platform == 3 || platform == 0) {
                s = new String(data, strings + off, len, StandardCharsets.UTF_16BE);
            } else if (platform == 1) {
                s = new String(data, strings + off, len, StandardCharsets.ISO_8859_1);
            } else {
                continue;
            }
            boolean english = platform == 1 ? language == 0 : platform == 0 || language == 0x409;
            if (english && (platform == 3 || !names.containsKey(id))) {
                names.put(id, s);
            }
            if (id == 1 || id == 4) {
                others.add(s);
            }
        }
        others.remove(names.get(1));
        others.remove(names.get(4));
        otherNames.addAll(others);
    }

    private void readKern() {
        int kern = offset("kern");
        if (kern < 0 || u16(kern) != 0) {
            return;
        }
        int p = kern + 4;
        for (int t = u16(kern + 2); t > 0; t--) {
            int len = u16(p + 2), coverage = u16(p + 4);
            if ((coverage >> 8) == 0 && (coverage & 1) != 0) {
                int pairs = u16(p + 6);
                for (int i = 0; i < pairs; i++) {
                    int q = p + 14 + 6 * i;
                    kerning.put(((long)u16(q) << 16) | u16(q + 2), s16(q + 4));
                }
            }
            p += len;
        }
    }

    /** True if a table without which the font cannot be used is missing. */
    boolean isMissingTables() {
        return offset("head") < 0 || offset("hhea") < 0 || offset("hmtx") < 0 || offset("maxp") < 0 || offset("cmap") < 0
            || (offset("glyf") < 0 && offset("CFF ") < 0);
    }

    /** True if the glyphs are in a CFF table rather than glyf. */
    boolean isCFF() {
        return cff != null;
    }

    CFFFont getCFF() {
        return cff;
    }

    int getUnitsPerEm() {
        return unitsPerEm;
    }

    int getNumGlyphs() {
        return numGlyphs;
    }

    /** The font's bounding box: xMin, yMin, xMax, yMax. A new array each call. */
    int[] getBBox() {
        return bbox.clone();
    }

    int getAscender() {
        return ascender;
    }

    int getDescender() {
        return descender;
    }

    int getLineGap() {
        return lineGap;
    }

    boolean hasHorizontalHeader() {
        return offset("hhea") >= 0;
    }

    int getItalicAngle() {
        int post = offset("post");
        return post < 0 ? 0 : s16(post + 4);
    }

    int getUnderlinePosition() {
        int post = offset("post");
        return post < 0 ? -unitsPerEm / 10 : s16(post + 8);
    }

    int getUnderlineThickness() {
        int post = offset("post");
        return post < 0 ? unitsPerEm / 20 : s16(post + 10);
    }

    boolean isFixedPitch() {
        int post = offset("post");
        return post >= 0 && u32(post + 12) != 0;
    }

    private int os2(int field, int otherwise) {
        int os2 = offset("OS/2");
        return os2 < 0 || tables.get("OS/2")[1] < field + 2 ? otherwise : s16(os2 + field);
    }

    int getSubscriptSize() {
        return os2(12, unitsPerEm * 7 / 10);
    }

    /** The subscript baseline, below the baseline so usually negative. */
    int getSubscriptPosition() {
        return -os2(16, unitsPerEm * 14 / 100);
    }

    int getSuperscriptPosition() {
        return os2(24, unitsPerEm * 35 / 100);
    }

    int getStrikeoutThickness() {
        return os2(26, getUnderlineThickness());
    }

    int getStrikeoutPosition() {
        return os2(28, unitsPerEm / 4);
    }

    int getXHeight() {
        return os2(0, 0) >= 2 ? os2(86, 0) : getTop(getGlyphIndex('x'));
    }

    int getCapHeight() {
        return os2(0, 0) >= 2 ? os2(88, 0) : getTop(getGlyphIndex('H'));
    }

    boolean isBold() {
        return (macStyle & 1) != 0;
    }

    boolean isItalic() {
        return (macStyle & 2) != 0;
    }

    /** True if the OS/2 family class is one of the serif classes. */
    boolean isSerif() {
        int cls = os2(30, 0) >> 8;
        return cls >= 1 && cls <= 7 && cls != 6;
    }

    /** True if the font has a symbol cmap (platform 3, encoding 0). */
    boolean isSymbolic() {
        return hasSymbol;
    }

    /** True if the font has a Unicode or Mac Roman cmap. */
    boolean hasUnicodeCmap() {
        return hasUnicode || hasMacRoman;
    }

    int getCmapCount() {
        return cmapCount;
    }

    boolean hasKernTable() {
        return !kerning.isEmpty();
    }

    /** False if the OS/2 embedding permissions forbid embedding. */
    boolean isEmbeddable() {
        return (os2(8, 0) & 2) == 0;
    }

    String getPostScriptName() {
        return names.get(6);
    }

    String getFullName() {
        return names.get(4);
    }

    String getFamilyName() {
        return names.get(1);
    }

    List<String> getOtherNames() {
        return otherNames;
    }

    /** The glyph of the Unicode character, or of the symbol code, or 0. */
    int getGlyphIndex(int ch) {
        Integer g = unicodeCmap.get(ch);
        if (g == null && hasSymbol) {
            g = symbolCmap.get(ch);
            if (g == null && ch < 256) {
                g = symbolCmap.get(0xF000 + ch);
            }
        }
        return g == null ? 0 : g;
    }

    int getAdvance(int gid) {
        return advances.length == 0 ? 0 : advances[Math.min(gid, advances.length - 1)];
    }

    int getKerning(int left, int right) {
        Integer k = kerning.get(((long)left << 16) | right);
        return k == null ? 0 : k;
    }

    // The offset of the glyph in glyf and its length, or null if the font has no glyf
    private int[] glyph(int gid) {
        int loca = offset("loca"), glyf = offset("glyf");
        if (loca < 0 || glyf < 0 || gid < 0 || gid >= numGlyphs) {
            return null;
        }
        int a = locFormat == 0 ? u16(loca + 2 * gid) * 2 : (int)u32(loca + 4 * gid);
        int b = locFormat == 0 ? u16(loca + 2 * gid + 2) * 2 : (int)u32(loca + 4 * gid + 4);
        return new int[] { glyf + a, b - a };
    }

    /** True if the glyph exists and has an outline or is in the CFF. */
    boolean hasGlyph(int gid) {
        if (cff != null) {
            return gid > 0 && gid < numGlyphs;
        }
        int[] g = glyph(gid);
        return g != null && g[1] > 0;
    }

    private int glyphBound(int gid, int field, int otherwise) {
        int[] g = glyph(gid);
        return g == null || g[1] == 0 ? otherwise : s16(g[0] + 2 + 2 * field);
    }

    int getLeft(int gid) {
        return glyphBound(gid, 0, bbox[0]);
    }

    int getBottom(int gid) {
        return glyphBound(gid, 1, descender);
    }

    int getRight(int gid) {
        return glyphBound(gid, 2, bbox[2]);
    }

    int getTop(int gid) {
        return glyphBound(gid, 3, ascender);
    }

    /**
     * The glyph names of the post table by glyph, or null if it has none. Names of the
     * standard Macintosh set are left null.
     */
    String[] getPostGlyphNames() {
        int post = offset("post");
        if (post < 0 || u32(post) != 0x20000) {
            return null;
        }
        int count = u16(post + 32);
        List<String> extra = new ArrayList<String>();
        int p = post + 34 + 2 * count, end = post + tables.get("post")[1];
        while (p < end) {
            int len = u8(p);
            extra.add(new String(data, p + 1, len, StandardCharsets.ISO_8859_1));
            p += len + 1;
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            int idx = u16(post + 34 + 2 * i);
            result[i] = idx >= 258 && idx - 258 < extra.size() ? extra.get(idx - 258) : null;
        }
        return result;
    }

    /** A CMap mapping each glyph of the Unicode cmap to its character. */
    CMap getGlyphToUnicode() {
        CMap cmap = new CMap();
        for (SparseArray.Iterator<Integer> it = unicodeCmap.iterator(); it.next(); ) {
            if (it.getKey() < 0x10000 && cmap.getUnicode(it.getValue()) == null) {
                cmap.addUnicode(it.getValue(), String.valueOf((char)it.getKey()));
            }
        }
        return cmap;
    }

    /** The tags of the features listed by GSUB and GPOS. */
    Collection<String> getFeatureTags() {
        LinkedHashSet<String> tags = new LinkedHashSet<String>();
        for (String table : new String[] { "GSUB", "GPOS" }) {
            int t = offset(table);
            if (t >= 0) {
                int list = t + u16(t + 6);
                for (int i = u16(list) - 1; i >= 0; i--) {
                    tags.add(new String(data, list + 2 + 6 * i, 4, StandardCharsets.ISO_8859_1).trim());
                }
            }
        }
        return tags;
    }

    /**
     * The glyph of each one-byte code: the code's character in the base encoding
     * (WinAnsiEncoding if named) looked up in the Unicode cmap, or for a symbolic font the
     * code looked up in the symbol cmap.
     */
    int[] getCodeToGlyph(String baseEncoding, boolean symbolic) {
        int[] gids = new int[256];
        char[] unicodes = SingleByteEncoding.winAnsi();
        for (int c = 0; c < 256; c++) {
            if (symbolic) {
                gids[c] = getGlyphIndex(c);
            } else if (unicodes[c] != 0) {
                Integer g = unicodeCmap.get(unicodes[c]);
                gids[c] = g == null ? 0 : g;
            }
        }
        return gids;
    }

    /**
     * The Unicode characters mapped to glyphs: all of the Unicode cmap if codeToGlyph is
     * null, otherwise the characters of the codes that have a glyph.
     */
    SparseArray<Integer> getUnicodeMap(boolean symbolic, int[] codeToGlyph, String baseEncoding) {
        if (codeToGlyph == null) {
            return new SparseArray<Integer>(unicodeCmap);
        }
        SparseArray<Integer> map = new SparseArray<Integer>();
        char[] unicodes = SingleByteEncoding.winAnsi();
        for (int c = 0; c < 256; c++) {
            if (codeToGlyph[c] != 0) {
                map.put(symbolic ? c : (int)unicodes[c], Integer.valueOf(codeToGlyph[c]));
            }
        }
        return map;
    }

    /**
     * The font program to embed: the CFF table of a CFF font, otherwise a TrueType font
     * made of this font's tables. With glyphs null all glyphs and tables are kept. Otherwise
     * the font is a subset: only those glyphs, glyph 0 and the components of composite glyphs
     * keep their outlines, the others are emptied so that glyph ids do not change, and glyphs
     * is extended to the glyphs kept. A subset keeps the tables a PDF needs, with cmap for
     * simple fonts, which map codes through it, and name for font readers that need it.
     * CFF fonts are not subset: their table is always returned whole.
     */
    BackedInputStream getFontProgram(BitSet glyphs) throws IOException {
        if (cff != null) {
            int[] t = tables.get("CFF ");
            byte[] b = new byte[t[1]];
            System.arraycopy(data, t[0], b, 0, t[1]);
            return BackedInputStream.getInstance(b);
        }
        Map<String,byte[]> program = new TreeMap<String,byte[]>();
        for (Map.Entry<String,int[]> e : tables.entrySet()) {
            int[] t = e.getValue();
            if (glyphs == null || SUBSET_TABLES.contains(e.getKey())) {
                program.put(e.getKey(), Arrays.copyOfRange(data, t[0], t[0] + t[1]));
            }
        }
        if (glyphs != null) {
            BitSet wanted = (BitSet)glyphs.clone();
            wanted.set(0);
            for (int gid = wanted.nextSetBit(0); gid >= 0; gid = wanted.nextSetBit(gid + 1)) {
                keepGlyph(gid, glyphs);
            }
            ByteArrayOutputStream glyf = new ByteArrayOutputStream(), loca = new ByteArrayOutputStream();
            for (int gid = 0; gid <= numGlyphs; gid++) {
                if (locFormat == 0) {
                    writeShort(loca, glyf.size() / 2);
                } else {
                    writeInt(loca, glyf.size());
                }
                if (gid < numGlyphs && glyphs.get(gid)) {
                    int[] g = glyph(gid);
                    glyf.write(data, g[0], g[1]);
                }
            }
            program.put("glyf", glyf.toByteArray());
            program.put("loca", loca.toByteArray());
        }
        // The head's checkSumAdjustment is 0 while the checksums are taken, then set from the
        // checksum of the whole font
        Arrays.fill(program.get("head"), 8, 12, (byte)0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = program.size();
        int pow = Integer.highestOneBit(n);
        int log = Integer.numberOfTrailingZeros(pow);
        writeInt(out, 0x00010000);
        writeShort(out, n);
        writeShort(out, pow * 16);
        writeShort(out, log);
        writeShort(out, n * 16 - pow * 16);
        int offset = 12 + 16 * n, head = 0;
        for (Map.Entry<String,byte[]> e : program.entrySet()) {
            byte[] t = e.getValue();
            if (e.getKey().equals("head")) {
                head = offset;
            }
            out.write(e.getKey().getBytes(StandardCharsets.ISO_8859_1));
            writeInt(out, (int)checksum(t));
            writeInt(out, offset);
            writeInt(out, t.length);
            offset += (t.length + 3) & ~3;
        }
        for (byte[] t : program.values()) {
            out.write(t);
            for (int i = t.length; (i & 3) != 0; i++) {
                out.write(0);
            }
        }
        byte[] b = out.toByteArray();
        long adjust = 0xB1B0AFBAL - checksum(b);
        for (int i = 0; i < 4; i++) {
            b[head + 8 + i] = (byte)(adjust >> (24 - 8 * i));
        }
        return BackedInputStream.getInstance(b);
    }

    // Marks the glyph as kept, and the components of a composite glyph, at any depth
    private void keepGlyph(int gid, BitSet glyphs) {
        glyphs.set(gid);
        int[] g = glyph(gid);
        if (g == null || g[1] == 0 || s16(g[0]) >= 0) {
            return;
        }
        int p = g[0] + 10, flags;
        do {
            flags = u16(p);
            int component = u16(p + 2);
            if (!glyphs.get(component)) {
                keepGlyph(component, glyphs);
            }
            // Arguments are words (flag 1) or bytes; then a scale (8), an x and y scale (0x40)
            // or a two by two matrix (0x80)
            p += 4 + ((flags & 1) != 0 ? 4 : 2) + ((flags & 8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : (flags & 0x80) != 0 ? 8 : 0);
        } while ((flags & 0x20) != 0);
    }

    private static long checksum(byte[] b) {
        long sum = 0;
        for (int i = 0; i < b.length; i += 4) {
            long word = 0;
            for (int j = 0; j < 4; j++) {
                word = (word << 8) | (i + j < b.length ? b[i + j] & 0xFF : 0);
            }
            sum += word;
        }
        return sum & 0xFFFFFFFFL;
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v >>> 16);
        writeShort(out, v & 0xFFFF);
    }

    /**
     * Write a CSS font-face rule for this font, its source being filename; each of params is
     * written as a further property.
     */
    void writeCSSFontFace(Appendable writer, String filename, Map<String,String> params) throws IOException {
        writer.append("@font-face {\n");
        writer.append("  font-family: \"").append(getFamilyName() == null ? "Unknown" : getFamilyName()).append("\";\n");
        writer.append("  src: url(\"").append(filename).append("\");\n");
        writer.append("  font-weight: ").append(isBold() ? "bold" : "normal").append(";\n");
        writer.append("  font-style: ").append(isItalic() ? "italic" : "normal").append(";\n");
        if (params != null) {
            for (Map.Entry<String,String> e : params.entrySet()) {
                writer.append("  ").append(e.getKey()).append(": ").append(e.getValue()).append(";\n");
            }
        }
        writer.append("}\n");
    }
}
