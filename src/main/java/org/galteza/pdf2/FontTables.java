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
import java.util.function.IntFunction;

import org.galteza.util.BackedInputStream;
import org.galteza.util.SparseArray;

/**
 * Reads the tables of an OpenType or TrueType font, or of one font of a TrueType
 * Collection: cmap, head, hhea, hmtx, maxp, OS/2, name, post, kern, glyf and loca, CFF,
 * and the lookups of GSUB and GPOS with the glyph classes of GDEF. Metrics are in font units.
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
    private LayoutEngine layout;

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
        for (LayoutEngine.Table table : getLayoutEngine().tables) {
            tags.addAll(table.features.keySet());
        }
        return tags;
    }

    /**
     * The glyphs of the text laid out with the lookups of the features that the style has on.
     * Adjustments are in 1000ths of an em; a glyph that stands for more than one character, such
     * as a ligature, has the character -1.
     */
    Glyph[] layout(String text, PDFStyle style) {
        LayoutEngine engine = getLayoutEngine();
        List<LayoutEngine.Glyph> list = new ArrayList<LayoutEngine.Glyph>();
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            list.add(engine.new Glyph(getGlyphIndex(text.codePointAt(i)), i, false));
        }
        engine.apply(list, style);
        Glyph[] glyphs = new Glyph[list.size()];
        for (int i = 0; i < glyphs.length; i++) {
            LayoutEngine.Glyph g = list.get(i);
            glyphs[i] = new Glyph(g.getFirstIndex() == g.getLastIndex() ? text.codePointAt(g.getFirstIndex()) : -1, g.getCID());
            glyphs[i].xoff = Math.round(g.xPlacement * 1000 / unitsPerEm);
            glyphs[i].yoff = Math.round(g.yPlacement * 1000 / unitsPerEm);
            glyphs[i].xadvance = Math.round(g.xAdvance * 1000 / unitsPerEm);
        }
        return glyphs;
    }

    /**
     * The OpenType layout of the font, read once: the lookups of GSUB and GPOS as subtables of a
     * LayoutEngine, with the lookups of each feature, and the glyph classes of GDEF.
     */
    LayoutEngine getLayoutEngine() {
        if (layout == null) {
            int[] widths = new int[numGlyphs];
            for (int i = 0; i < numGlyphs; i++) {
                widths[i] = getAdvance(i);
            }
            int gdef = offset("GDEF");
            layout = new LayoutEngine(widths, gdef < 0 ? new SparseArray<Integer>() : classDef(gdef, gdef + 4));
            readLookups("GSUB");
            readLookups("GPOS");
        }
        return layout;
    }

    // Reads the lookups of GSUB or GPOS into a table of the layout, and the lookups of each feature
    private void readLookups(String tag) {
        int t = offset(tag);
        if (t < 0) {
            return;
        }
        boolean gpos = tag.equals("GPOS");
        int features = t + u16(t + 6), lookups = t + u16(t + 8);
        LayoutEngine.Table table = new LayoutEngine.Table(tag.toLowerCase(), u16(lookups));
        layout.tables.add(table);
        for (int i = 0; i < u16(features); i++) {
            BitSet indexes = table.features.computeIfAbsent(new String(data, features + 2 + 6 * i, 4, StandardCharsets.ISO_8859_1).trim(), k -> new BitSet());
            int f = features + u16(features + 6 + 6 * i);
            for (int j = 0; j < u16(f + 2); j++) {
                indexes.set(u16(f + 4 + 2 * j));
            }
        }
        for (int i = 0; i < table.subtables.length; i++) {
            int l = lookups + u16(lookups + 2 + 2 * i);
            LayoutEngine.LookupTable lookup = new LayoutEngine.LookupTable(table, i, u16(l + 2));
            for (int j = 0; j < u16(l + 4); j++) {
                int type = u16(l), s = l + u16(l + 6 + 2 * j);
                // An extension subtable holds the type of the subtable it points to
                if (type == (gpos ? 9 : 7)) {
                    type = u16(s + 2);
                    s += (int)u32(s + 4);
                }
                readSubtable(lookup, gpos ? type + 10 : type, s);
            }
        }
    }

    // Reads a subtable at s into the lookup; type is the GSUB lookup type, or the GPOS type plus 10
    private void readSubtable(LayoutEngine.LookupTable lookup, int type, int s) {
        int format = u16(s);
        // Only context subtables have a format 3, and these start with no coverage table
        int[] covered = format == 3 ? null : coverageGlyphs(s + u16(s + 2));
        switch (type) {
        case 1:
            if (format == 1) {
                new SingleDeltaSubst(layout, lookup, map(covered, Integer::valueOf), s16(s + 4));
            } else {
                new SingleMapSubst(layout, lookup, map(covered, i -> u16(s + 6 + 2 * i)));
            }
            break;
        case 2:
        case 3:
            SparseArray<Object> sequences = map(covered, i -> shorts(s + u16(s + 6 + 2 * i) + 2, u16(s + u16(s + 6 + 2 * i))));
            if (type == 2) {
                new MultipleSubst(layout, lookup, sequences);
            } else {
                new AlternateSubst(layout, lookup, sequences);
            }
            break;
        case 4:
            int[][][] ligatures = new int[u16(s + 4)][][];
            for (int i = 0; i < ligatures.length; i++) {
                int set = s + u16(s + 6 + 2 * i);
                ligatures[i] = new int[u16(set)][];
                for (int j = 0; j < ligatures[i].length; j++) {
                    // The component count takes the place of the first component, which is left out
                    int l = set + u16(set + 2 + 2 * j);
                    ligatures[i][j] = shorts(l + 2, u16(l + 2));
                    ligatures[i][j][0] = u16(l);
                }
            }
            new LigatureSubst(layout, lookup, map(covered, Integer::valueOf), ligatures);
            break;
        case 5:
        case 17:
            if (format == 1) {
                new ContextSubst1(layout, lookup, map(covered, Integer::valueOf), ruleSets(s, s + 4, covered, false), lookup);
            } else if (format == 2) {
                new ContextSubst2(layout, lookup, map(covered, Integer::valueOf), classDef(s, s + 4), ruleSets(s, s + 6, null, false), lookup);
            } else {
                new ContextSubst3(layout, lookup, coverages(s, s + 6, u16(s + 2)), lookup, lookups(s + 6 + 2 * u16(s + 2), u16(s + 4)));
            }
            break;
        case 6:
        case 18:
            if (format == 1) {
                new ChainedContextSubst1(layout, lookup, map(covered, Integer::valueOf), (LayoutEngine.ChainRule[][])ruleSets(s, s + 4, covered, true), lookup);
            } else if (format == 2) {
                new ChainedContextSubst2(layout, lookup, map(covered, Integer::valueOf), classDef(s, s + 8),
                    (LayoutEngine.ChainRule[][])ruleSets(s, s + 10, null, true), classDef(s, s + 6), classDef(s, s + 4), lookup);
            } else {
                int p = s + 2;
                SparseArray[] backtrack = coverages(s, p + 2, u16(p));
                p += 2 + 2 * backtrack.length;
                SparseArray[] input = coverages(s, p + 2, u16(p));
                p += 2 + 2 * input.length;
                SparseArray[] lookahead = coverages(s, p + 2, u16(p));
                p += 2 + 2 * lookahead.length;
                new ChainedContext3Subtable(layout, lookup, input, backtrack, lookahead, lookup, lookups(p + 2, u16(p)));
            }
            break;
        case 11:
            if (format == 1) {
                new SinglePosFormat1Subtable(layout, lookup, map(covered, Integer::valueOf), value(s + 6, u16(s + 4)));
            } else {
                new SinglePosFormat2Subtable(layout, lookup, map(covered, i -> value(s + 8 + i * 2 * Integer.bitCount(u16(s + 4) & 0xFF), u16(s + 4))));
            }
            break;
        case 12:
            int format1 = u16(s + 4), format2 = u16(s + 6);
            int size1 = 2 * Integer.bitCount(format1 & 0xFF), size2 = 2 * Integer.bitCount(format2 & 0xFF);
            if (format == 1) {
                new PairPosFormat1Subtable(layout, lookup, map(covered, i -> {
                    int set = s + u16(s + 10 + 2 * i);
                    LayoutEngine.PairValueRecord[] pairs = new LayoutEngine.PairValueRecord[u16(set)];
                    for (int j = 0, r = set + 2; j < pairs.length; j++, r += 2 + size1 + size2) {
                        pairs[j] = new LayoutEngine.PairValueRecord(u16(r), value(r + 2, format1), value(r + 2 + size1, format2));
                    }
                    return pairs;
                }));
            } else {
                LayoutEngine.ValueRecord[][][] values = new LayoutEngine.ValueRecord[u16(s + 12)][u16(s + 14)][];
                for (int i = 0, r = s + 16; i < values.length; i++) {
                    for (int j = 0; j < values[i].length; j++, r += size1 + size2) {
                        values[i][j] = new LayoutEngine.ValueRecord[] { value(r, format1), value(r + size1, format2) };
                    }
                }
                new PairPosFormat2Subtable(layout, lookup, map(covered, Integer::valueOf), classDef(s, s + 8), classDef(s, s + 10), values);
            }
            break;
        case 13:
            new CursivePosSubtable(layout, lookup, map(covered, i -> new LayoutEngine.Anchor[] { anchor(s, s + 6 + 4 * i, 0), anchor(s, s + 8 + 4 * i, 0) }));
            break;
        case 14:
        case 15:
        case 16:
            // The marks, with their classes, then the anchors of each base, ligature component or mark for each class
            int marks = s + u16(s + 8), classes = u16(s + 6), bases = s + u16(s + 10);
            SparseArray<Object> markAnchors = map(covered, i -> anchor(marks, marks + 4 + 4 * i, u16(marks + 2 + 4 * i)));
            int[] targets = coverageGlyphs(s + u16(s + 4));
            if (type == 15) {
                new MarkToLigatureSubtable(layout, lookup, markAnchors, map(targets, i -> {
                    int attach = bases + u16(bases + 2 + 2 * i);
                    List<List<LayoutEngine.Anchor>> components = new ArrayList<List<LayoutEngine.Anchor>>();
                    for (int j = 0; j < u16(attach); j++) {
                        components.add(anchors(attach, attach + 2 + 2 * classes * j, classes));
                    }
                    return components;
                }));
            } else {
                new MarkToBaseOrMarkSubtable(layout, lookup, markAnchors, type - 10, map(targets, i -> anchors(bases, bases + 2 + 2 * classes * i, classes)));
            }
            break;
        }
    }

    // A map from each of the glyphs to the value of its index
    private static SparseArray<Object> map(int[] glyphs, IntFunction<Object> value) {
        SparseArray<Object> map = new SparseArray<Object>();
        for (int i = 0; i < glyphs.length; i++) {
            map.put(glyphs[i], value.apply(i));
        }
        return map;
    }

    // n unsigned shorts from p
    private int[] shorts(int p, int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = u16(p + 2 * i);
        }
        return a;
    }

    // The glyphs of a coverage table, in the order of their coverage indexes
    private int[] coverageGlyphs(int p) {
        if (u16(p) == 1) {
            return shorts(p + 4, u16(p + 2));
        }
        int[] glyphs = new int[0];
        for (int i = 0; i < u16(p + 2); i++) {
            int r = p + 4 + 6 * i, first = u16(r), index = u16(r + 4) - first;
            glyphs = Arrays.copyOf(glyphs, Math.max(glyphs.length, index + u16(r + 2) + 1));
            for (int g = first; g <= u16(r + 2); g++) {
                glyphs[index + g] = g;
            }
        }
        return glyphs;
    }

    // The n coverage tables whose offsets from s are at p, each a map from glyph to coverage index
    private SparseArray[] coverages(int s, int p, int n) {
        SparseArray[] a = new SparseArray[n];
        for (int i = 0; i < n; i++) {
            a[i] = map(coverageGlyphs(s + u16(p + 2 * i)), Integer::valueOf);
        }
        return a;
    }

    // The class definition table whose offset from s is at p, as a map from each glyph it lists to
    // its class; empty where the offset is 0
    private SparseArray<Integer> classDef(int s, int p) {
        SparseArray<Integer> map = new SparseArray<Integer>();
        if (u16(p) == 0) {
            return map;
        }
        p = s + u16(p);
        if (u16(p) == 1) {
            for (int i = 0; i < u16(p + 4); i++) {
                map.put(u16(p + 2) + i, Integer.valueOf(u16(p + 6 + 2 * i)));
            }
        } else {
            for (int i = 0; i < u16(p + 2); i++) {
                int r = p + 4 + 6 * i;
                for (int g = u16(r); g <= u16(r + 2); g++) {
                    map.put(g, Integer.valueOf(u16(r + 4)));
                }
            }
        }
        return map;
    }

    // The rule sets of a context or chained context subtable at s, their count at p: set i is for
    // the glyph firsts[i] (format 1) or, where firsts is null, for the class i (format 2)
    private LayoutEngine.ContextRule[][] ruleSets(int s, int p, int[] firsts, boolean chained) {
        LayoutEngine.ContextRule[][] sets = chained ? new LayoutEngine.ChainRule[u16(p)][] : new LayoutEngine.ContextRule[u16(p)][];
        for (int i = 0; i < sets.length; i++) {
            if (u16(p + 2 + 2 * i) != 0) {
                int set = s + u16(p + 2 + 2 * i);
                sets[i] = chained ? new LayoutEngine.ChainRule[u16(set)] : new LayoutEngine.ContextRule[u16(set)];
                for (int j = 0; j < sets[i].length; j++) {
                    sets[i][j] = rule(set + u16(set + 2 + 2 * j), firsts == null ? i : firsts[i], chained);
                }
            }
        }
        return sets;
    }

    // A rule at p whose input starts with first. The input is read from the count before it,
    // which takes the place of the first glyph or class that the rule leaves out.
    private LayoutEngine.ContextRule rule(int p, int first, boolean chained) {
        if (!chained) {
            int[] input = shorts(p + 2, u16(p));
            input[0] = first;
            return new LayoutEngine.ContextRule(input, lookups(p + 2 + 2 * input.length, u16(p + 2)));
        }
        int[] backtrack = shorts(p + 2, u16(p));
        p += 2 + 2 * backtrack.length;
        int[] input = shorts(p, u16(p));
        input[0] = first;
        p += 2 * input.length;
        int[] lookahead = shorts(p + 2, u16(p));
        p += 2 + 2 * lookahead.length;
        return new LayoutEngine.ChainRule(backtrack, input, lookahead, lookups(p + 2, u16(p)));
    }

    // n sequence lookup records from p, each packed as sequence index << 16 | lookup index
    private int[] lookups(int p, int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = u16(p + 4 * i) << 16 | u16(p + 4 * i + 2);
        }
        return a;
    }

    // A value record at p in the value format given; device tables are not read
    private LayoutEngine.ValueRecord value(int p, int format) {
        int[] v = new int[4];
        for (int i = 0; i < 4; i++) {
            if ((format & 1 << i) != 0) {
                v[i] = s16(p);
                p += 2;
            }
        }
        return new LayoutEngine.ValueRecord(v[0], v[1], v[2], v[3]);
    }

    // The anchor whose offset from s is at p, with the mark class given, or null where the offset is 0
    private LayoutEngine.Anchor anchor(int s, int p, int markClass) {
        return u16(p) == 0 ? null : new LayoutEngine.Anchor(s16(s + u16(p) + 2), s16(s + u16(p) + 4), markClass);
    }

    // The n anchors whose offsets from s are at p, one for each mark class
    private List<LayoutEngine.Anchor> anchors(int s, int p, int n) {
        List<LayoutEngine.Anchor> a = new ArrayList<LayoutEngine.Anchor>();
        for (int i = 0; i < n; i++) {
            a.add(anchor(s, p + 2 * i, 0));
        }
        return a;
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
