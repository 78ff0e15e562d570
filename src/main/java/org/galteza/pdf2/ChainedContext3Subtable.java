/*
 * Matches a chained context rule at one glyph position and, on a match, runs nested lookups at
 * offsets inside the matched run. apply first checks the input sequence starting at pos, then the
 * backtrack glyphs before it, then the lookahead glyphs after the input, each against a
 * per-position coverage set keyed by CID. Only when all three match are the packed sublookup
 * entries decoded and every subtable of each referenced lookup applied at its offset.
 */
package org.galteza.pdf2;

import static org.galteza.pdf2.LayoutEngine.debug;

import java.util.Arrays;
import java.util.List;

import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.LookupTable;
import org.galteza.pdf2.LayoutEngine.LookupTable.LookupSubtable;
import org.galteza.util.SparseArray;

/**
 * Implementation for ChainedContext Format 3
 */
class ChainedContext3Subtable extends LookupSubtable {

    final LayoutEngine engine;
    /**
     * Each array holds one coverage set per position; backtrack[0] is the glyph just before pos
     * and lookahead[0] the glyph just after the input run.
     */
    final SparseArray[] input, backtrack, lookahead;
    final LookupTable lookup;
    /**
     * Packed entries: for example 0x00020005 applies lookup index 5 two glyphs past pos in a
     * left-to-right run.
     */
    final int[] sublookup;

    ChainedContext3Subtable(LayoutEngine engine, LookupTable table, SparseArray[] input, SparseArray[] backtrack, SparseArray[] lookahead, LookupTable lookup, int[] sublookup) {
        table.super();
        this.engine = engine;
        this.input = input;
        this.backtrack = backtrack;
        this.lookahead = lookahead;
        this.lookup = lookup;
        this.sublookup = sublookup;
    }
    
    @Override
    int apply(List<Glyph> glyphs, int pos, int mode) {
        boolean ok = true;
        for (int i=0;ok && i<input.length;i++) {
            Glyph g = glyphAt(glyphs, pos, i);
            ok = g != null && input[i].get(g.getCID()) != null;
        }
        // Backtrack offsets count down from -1, so a missing glyph before pos fails the whole
        // match.
        for (int i=0;ok && i<backtrack.length;i++) {
            Glyph g = glyphAt(glyphs, pos, -i-1);
            ok = g != null && backtrack[i].get(g.getCID()) != null;
        }
        for (int i=0;ok && i<lookahead.length;i++) {
            Glyph g = glyphAt(glyphs, pos, i+input.length);
            ok = g != null && lookahead[i].get(g.getCID()) != null;
        }
        if (debug && ok) engine.log.append("{"+lookup.getTable()+"-chainedContext3 len="+input.length+" pos="+pos+"}");
        if (ok) {
            boolean ltr = !glyphs.get(pos).isReversed();
            LookupTable[] lookups = lookup.getTable().subtables;
            for (int i=0;i<sublookup.length;i++) {
                // high 16 bits hold the position offset, low 16 bits the lookup index
                int lup = sublookup[i] >> 16 & 0xffff;
                // In reversed runs the offset is negated, so offset 2 applies at pos-2.
                lup = ltr ? lup : -lup;
                // Indexes outside the lookup list, or null entries in it, are skipped.
                LookupTable table = (sublookup[i] & 0xffff) < lookups.length ? lookups[sublookup[i] & 0xffff] : null;
                if (table == null) continue;
                for (int j=0;j<table.getSubtableCount();j++) {
                    LookupSubtable st = table.getSubtable(j);
                    // Every non-null subtable is applied and its result is ignored; mode passes
                    // through unchanged.
                    if (st != null)
                        st.apply(glyphs, pos+lup, mode);
                }
            }
            // Reports the input length as consumed even if no nested lookup changed anything.
            return input.length;
        }
        return 0;
    }

    @Override
    public String toString() {
        String lk = "";
        for (int i=0;i<sublookup.length;i++) {
            lk += (sublookup[i] & 0xffff) + "@" + (sublookup[i] >> 16) + " ";
        }
        return "{"+lookup.getTable()+"-chainedContext3: back="+Arrays.asList(backtrack)+" input="+Arrays.asList(input)+" ahead="+Arrays.asList(lookahead)+" lookups=["+lk+"]}";
    }
}
