/*
 * Tests OpenType glyph substitution in LayoutEngine. Lookups are built directly on tables and
 * applied in one of two ways: one subtable at a time at a given glyph index, or through the engine
 * for a style that switches a feature on. Subtables built without being stored are still reached
 * through the tables of their lookups, as the nested-lookup tests show.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.galteza.pdf2.LayoutEngine.ChainRule;
import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.LookupTable;
import org.galteza.pdf2.LayoutEngine.Table;
import org.galteza.util.SparseArray;
import org.junit.jupiter.api.Test;

class LayoutEngineTest {

    private final LayoutEngine engine = new LayoutEngine(new int[100], new SparseArray<Integer>());

    private List<Glyph> glyphs(int... cids) {
        List<Glyph> l = new ArrayList<Glyph>();
        for (int i=0;i<cids.length;i++) {
            l.add(engine.new Glyph(cids[i], i, false));
        }
        return l;
    }

    private static int[] cids(List<Glyph> glyphs) {
        int[] a = new int[glyphs.size()];
        for (int i=0;i<a.length;i++) {
            a[i] = glyphs.get(i).getCID();
        }
        return a;
    }

    /**
     * Takes pairs of key and value; for example, map(10, 20) maps glyph 10 to 20.
     */
    private static SparseArray<Object> map(int... keyValues) {
        SparseArray<Object> sa = new SparseArray<Object>();
        for (int i=0;i<keyValues.length;i+=2) {
            sa.put(keyValues[i], Integer.valueOf(keyValues[i+1]));
        }
        return sa;
    }

    // Apply lookup 0 of the table to the glyphs as the feature ccmp, which the style has on
    private void applyCcmp(Table gsub, List<Glyph> g) {
        // Feature ccmp is linked to lookup 0 only, and the style must turn it on through the
        // "opentype." prefix for apply to use it.
        BitSet on = new BitSet();
        on.set(0);
        gsub.features.put("ccmp", on);
        engine.tables.add(gsub);
        PDFStyle style = new PDFStyle();
        style.setFontFeature("opentype.ccmp", true);
        engine.apply(g, style);
    }

    @Test
    void singleSubstitutionReplacesCoveredGlyph() {
        LookupTable lookup = new LookupTable(new Table("gsub", 1), 0, 0);
        SingleMapSubst subst = new SingleMapSubst(engine, lookup, map(10, 20));
        List<Glyph> g = glyphs(5, 10, 6);
        // At index 1 the call returns 1 for the one glyph replaced. At index 0, glyph 5 is not
        // covered, so it returns 0 and nothing changes.
        assertEquals(1, subst.apply(g, 1, 0));
        assertArrayEquals(new int[] { 5, 20, 6 }, cids(g));
        assertEquals(0, subst.apply(g, 0, 0));
    }


    @Test
    void chainedContextRunsNestedLookupWhenBacktrackInputAndLookaheadMatch() {
        Table gsub = new Table("gsub", 2);
        LookupTable chain = new LookupTable(gsub, 0, 0);
        new SingleMapSubst(engine, new LookupTable(gsub, 1, 0), map(2, 22));
        // classes: input 1->1, 2->2; backtrack 3->1; lookahead 4->1.
        // Rule for input class 1: back (1), input (1 2), ahead (1), lookup 1 at sequence index 1
        ChainRule rule = new ChainRule(new int[] { 1 }, new int[] { 1, 2 }, new int[] { 1 }, new int[] { 1 << 16 | 1 });
        // Rule sets are indexed by the class of the first input glyph: class 0 has no rules and
        // class 1 has this one.
        ChainedContextSubst2 subst = new ChainedContextSubst2(engine, chain, map(1, 0), map(4, 1), new ChainRule[][] { null, { rule } }, map(1, 1, 2, 2), map(3, 1), chain);

        List<Glyph> g = glyphs(3, 1, 2, 4);
        // The call returns 2, the length of the matched input, and glyph 2 at sequence index 1
        // becomes 22 through lookup 1.
        assertEquals(2, subst.apply(g, 1, 0));
        assertArrayEquals(new int[] { 3, 1, 22, 4 }, cids(g));

        g = glyphs(5, 1, 2, 4);
        // Glyph 5 has no backtrack class, so the rule fails and the glyphs are left as they were.
        assertEquals(0, subst.apply(g, 1, 0));
        assertArrayEquals(new int[] { 5, 1, 2, 4 }, cids(g));
    }


    @Test
    void applyMovesPastTheGlyphsASubstitutionWrote() {
        Table gsub = new Table("gsub", 1);
        SparseArray<Object> subs = new SparseArray<Object>();
        // Glyph 7 becomes 8 followed by 7. The engine must step past both, or it would expand the
        // new 7 again.
        subs.put(7, new int[] { 8, 7 });
        new MultipleSubst(engine, new LookupTable(gsub, 0, 0), subs);
        List<Glyph> g = glyphs(7, 9);
        applyCcmp(gsub, g);
        assertArrayEquals(new int[] { 8, 7, 9 }, cids(g));
    }

    @Test
    void applyTriesTheGlyphAfterAContextMatch() {
        Table gsub = new Table("gsub", 2);
        new SingleMapSubst(engine, new LookupTable(gsub, 1, 0), map(5, 6));
        // The rule has no backtrack or lookahead: a single input glyph 5 runs lookup 1 at sequence
        // index 0.
        ChainRule rule = new ChainRule(new int[0], new int[] { 5 }, new int[0], new int[] { 1 });
        LookupTable chain = new LookupTable(gsub, 0, 0);
        new ChainedContextSubst1(engine, chain, map(5, 0), new ChainRule[][] { { rule } }, chain);
        List<Glyph> g = glyphs(5, 5, 5, 5, 5);
        applyCcmp(gsub, g);
        // Each match covers one glyph and the engine goes on with the next, so all five glyphs
        // become 6.
        assertArrayEquals(new int[] { 6, 6, 6, 6, 6 }, cids(g));
    }

    @Test
    void glyphFilterRejectsOnlyType7() {
        GlyphFilter filter = new GlyphFilter(engine);
        Glyph g = engine.new Glyph(1, 0, false);
        g.type = 7;
        assertFalse(filter.matches(g));
        g.type = 8;
        assertTrue(filter.matches(g));
    }
}
