package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galteza.util.SparseArray;

/**
 * OpenType layout: applies the GSUB and GPOS lookups of a font to a list of glyphs.
 * Substitutions replace, insert and remove glyphs in the list; positioning lookups
 * adjust the advances and offsets of the glyphs in it.
 */
class LayoutEngine {

    /**
     * True if the lookups write what they do to {@link #log}.
     */
    static final boolean debug = PDF.isDebugEnabled("OpenType");

    /**
     * The debug output of the lookups.
     */
    final StringBuilder log = new StringBuilder();

    private final int[] widths;
    private final SparseArray<Integer> glyphClasses;

    /**
     * The font's GSUB and GPOS tables, applied in this order.
     */
    final List<Table> tables = new ArrayList<Table>();

    /**
     * Create a new LayoutEngine.
     * @param widths the advance of each glyph, indexed by CID, in font units
     * @param glyphClasses the GDEF glyph class of each CID: 1 base, 2 ligature, 3 mark
     */
    LayoutEngine(int[] widths, SparseArray<Integer> glyphClasses) {
        this.widths = widths;
        this.glyphClasses = glyphClasses;
    }

    /**
     * Return the advance of the glyph with this CID, in font units.
     */
    int getGlyphWidth(int cid) {
        return widths[cid];
    }

    /**
     * Apply to the glyphs the lookups of the features that the style has on, named "opentype."
     * and the feature's tag: each table in turn, its lookups in the order of its lookup list, each
     * lookup at each glyph, where the first of its subtables that applies is the one used and the
     * next glyph tried is the first after those it matched or wrote.
     */
    void apply(List<Glyph> glyphs, PDFStyle style) {
        for (Table table : tables) {
            BitSet on = new BitSet();
            for (Map.Entry<String,BitSet> e : table.features.entrySet()) {
                if (style.getFontFeature("opentype." + e.getKey())) {
                    on.or(e.getValue());
                }
            }
            for (int i = on.nextSetBit(0); i >= 0; i = on.nextSetBit(i + 1)) {
                LookupTable lookup = table.subtables[i];
                for (int pos = 0; pos < glyphs.size(); pos++) {
                    int n = 0;
                    for (int j = 0; j < lookup.getSubtableCount() && (n = lookup.getSubtable(j).apply(glyphs, pos, 1)) == 0; j++) {
                    }
                    pos += Math.max(n - 1, 0);
                }
            }
        }
    }

    /**
     * A GSUB or GPOS table: its list of lookups, which context lookups refer to by index.
     */
    static class Table {
        final String name;
        final LookupTable[] subtables;
        /**
         * The indexes of the lookups of each feature, by the feature's tag.
         */
        final Map<String,BitSet> features = new TreeMap<String,BitSet>();

        /**
         * @param name "gsub" or "gpos"
         * @param count the number of lookups in the table
         */
        Table(String name, int count) {
            this.name = name;
            this.subtables = new LookupTable[count];
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * One lookup of a table: a list of subtables, tried in order, and the lookup flags that
     * say which glyphs the subtables step over when they match a sequence.
     */
    static class LookupTable {

        static final int IGNORE_BASE_GLYPHS = 2, IGNORE_LIGATURES = 4, IGNORE_MARKS = 8;

        private final Table table;
        private final int flags;
        private final List<LookupSubtable> list = new ArrayList<LookupSubtable>();

        /**
         * Create the lookup and put it at its index in the table.
         */
        LookupTable(Table table, int index, int flags) {
            this.table = table;
            this.flags = flags;
            table.subtables[index] = this;
        }

        Table getTable() {
            return table;
        }

        int getSubtableCount() {
            return list.size();
        }

        LookupSubtable getSubtable(int i) {
            return list.get(i);
        }

        /**
         * A subtable of the lookup. Each new one is added to the lookup it is created in.
         */
        abstract class LookupSubtable {

            LookupSubtable() {
                list.add(this);
            }

            /**
             * Apply the subtable at a position in the glyph list.
             * @param glyphs the glyphs, changed in place
             * @param pos the index of the glyph to start at
             * @param mode for alternate substitutions, the 1-based alternate to choose
             * @return 0 if the subtable did not apply, else the number of glyphs it matched or wrote
             */
            abstract int apply(List<Glyph> glyphs, int pos, int mode);

            /**
             * Return the glyph at a number of glyphs from pos in reading order (negative for
             * the glyphs before it), stepping over those the lookup ignores, or null if there
             * is none.
             */
            Glyph glyphAt(List<Glyph> glyphs, int pos, int offset) {
                int i = glyphIndex(glyphs, pos, offset);
                return i < 0 ? null : glyphs.get(i);
            }

            /**
             * Return the index in the list of the glyph that {@link #glyphAt} returns, or -1.
             */
            int glyphIndex(List<Glyph> glyphs, int pos, int offset) {
                int step = glyphs.get(pos).isReversed() ? -1 : 1;
                if (offset < 0) {
                    step = -step;
                    offset = -offset;
                }
                int i = pos;
                while (offset > 0) {
                    i += step;
                    if (i < 0 || i >= glyphs.size())
                        return -1;
                    Glyph g = glyphs.get(i);
                    if (!((flags & IGNORE_BASE_GLYPHS) != 0 && g.isBase() || (flags & IGNORE_LIGATURES) != 0 && g.isLigature() || (flags & IGNORE_MARKS) != 0 && g.isMark()))
                        offset--;
                }
                return i;
            }
        }
    }

    /**
     * A glyph in the list being laid out: its CID, the range of text indexes it stands for,
     * and its positioning adjustments in font units.
     */
    class Glyph {
        private final int cid;
        private final boolean reversed;
        private int firstIndex, lastIndex;
        /**
         * The joining form the shaper gave the glyph, matched by the GlyphMatchers.
         */
        int type;
        /**
         * Flags carried over from the text; a ligature takes them from its components.
         */
        int flags;
        /**
         * Adjustments to the glyph's position and to its advance.
         */
        float xPlacement, yPlacement, xAdvance, yAdvance;

        /**
         * Create a glyph for the character at a text index.
         * @param reversed true if the glyph is in a right-to-left run, which the list holds in
         * visual order, so the glyph that follows it in reading order is the one before it in the list
         */
        Glyph(int cid, int index, boolean reversed) {
            this.cid = cid;
            this.firstIndex = this.lastIndex = index;
            this.reversed = reversed;
        }

        /**
         * Create a glyph with a new CID that takes the place of another.
         */
        Glyph(Glyph glyph, int cid) {
            this.cid = cid;
            this.firstIndex = glyph.firstIndex;
            this.lastIndex = glyph.lastIndex;
            this.reversed = glyph.reversed;
            this.type = glyph.type;
            this.flags = glyph.flags;
        }

        int getCID() {
            return cid;
        }

        boolean isReversed() {
            return reversed;
        }

        int getFirstIndex() {
            return firstIndex;
        }

        int getLastIndex() {
            return lastIndex;
        }

        /**
         * Widen the range of text indexes this glyph stands for to include index.
         */
        void addIndex(int index) {
            firstIndex = Math.min(firstIndex, index);
            lastIndex = Math.max(lastIndex, index);
        }

        boolean isBase() {
            return getGlyphClass() == 1;
        }

        boolean isLigature() {
            return getGlyphClass() == 2;
        }

        boolean isMark() {
            return getGlyphClass() == 3;
        }

        private int getGlyphClass() {
            Integer c = glyphClasses.get(cid);
            return c == null ? 0 : c.intValue();
        }

        /**
         * Add a value record to the glyph's adjustments.
         */
        void adjust(ValueRecord v) {
            xPlacement += v.xPlacement;
            yPlacement += v.yPlacement;
            xAdvance += v.xAdvance;
            yAdvance += v.yAdvance;
        }

        /**
         * Place this glyph, a mark, at an offset from the glyph it attaches to.
         * @param span this glyph, the glyph it attaches to at the other end, and the glyphs
         * between them, in list order
         * @param x the offset from the other glyph's origin
         * @param y the offset from the other glyph's origin
         */
        void attach(List<Glyph> span, float x, float y) {
            boolean first = span.get(0) == this;
            Glyph target = first ? span.get(span.size() - 1) : span.get(0);
            // The advances from the first glyph of the span to the last
            float dx = 0;
            for (int i=0;i<span.size()-1;i++) {
                Glyph g = span.get(i);
                dx += getGlyphWidth(g.cid) + g.xAdvance;
            }
            xPlacement = target.xPlacement + (first ? x + dx : x - dx);
            yPlacement = target.yPlacement + y;
        }

        @Override
        public String toString() {
            return "#" + cid;
        }
    }

    /**
     * Chooses glyphs by their type.
     */
    interface GlyphMatcher {
        boolean matches(Glyph glyph);
    }

    /**
     * A GPOS value record: adjustments to a glyph's position and advance, in font units.
     */
    static class ValueRecord {
        final int xPlacement, yPlacement, xAdvance, yAdvance;

        ValueRecord(int xPlacement, int yPlacement, int xAdvance, int yAdvance) {
            this.xPlacement = xPlacement;
            this.yPlacement = yPlacement;
            this.xAdvance = xAdvance;
            this.yAdvance = yAdvance;
        }

        @Override
        public String toString() {
            return "(" + xPlacement + "," + yPlacement + " adv=" + xAdvance + "," + yAdvance + ")";
        }
    }

    /**
     * The second glyph of a pair and the value records for both glyphs.
     */
    static class PairValueRecord {
        final int secondGlyph;
        final ValueRecord value1, value2;

        PairValueRecord(int secondGlyph, ValueRecord value1, ValueRecord value2) {
            this.secondGlyph = secondGlyph;
            this.value1 = value1;
            this.value2 = value2;
        }

        @Override
        public String toString() {
            return secondGlyph + ":" + value1 + value2;
        }
    }

    /**
     * A GPOS anchor point; for a mark, also its mark class.
     */
    static class Anchor {
        final int x, y, markClass;

        Anchor(int x, int y, int markClass) {
            this.x = x;
            this.y = y;
            this.markClass = markClass;
        }

        @Override
        public String toString() {
            return "(" + x + "," + y + ")";
        }
    }

    /**
     * A rule of a context lookup: the input sequence, from the first glyph on, as CIDs or
     * classes, and the nested lookups to run, each packed as sequence index &lt;&lt; 16 | lookup index.
     */
    static class ContextRule {
        final int[] input, lookups;

        ContextRule(int[] input, int[] lookups) {
            this.input = input;
            this.lookups = lookups;
        }

        @Override
        public String toString() {
            return "{input=" + Arrays.toString(input) + " lookups=" + Arrays.toString(lookups) + "}";
        }
    }

    /**
     * A rule of a chained context lookup: a context rule with the glyphs before the input
     * (nearest first) and after it.
     */
    static class ChainRule extends ContextRule {
        final int[] backtrack, lookahead;

        ChainRule(int[] backtrack, int[] input, int[] lookahead, int[] lookups) {
            super(input, lookups);
            this.backtrack = backtrack;
            this.lookahead = lookahead;
        }

        @Override
        public String toString() {
            return "{back=" + Arrays.toString(backtrack) + " input=" + Arrays.toString(input) + " ahead=" + Arrays.toString(lookahead) + " lookups=" + Arrays.toString(lookups) + "}";
        }
    }
}
