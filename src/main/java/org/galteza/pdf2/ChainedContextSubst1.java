/*
 * Runs nested lookups when a covered glyph sits inside an exact sequence of CIDs, with given
 * glyphs before and after it. apply first checks the glyph at pos against coverage. It then tests
 * each ChainRule's input, backtrack and lookahead CIDs through glyphAt. On the first full match it
 * applies every subtable of the lookups the rule names, at their encoded offsets. The nested
 * subtables edit the same glyph list in place, and the input length is returned.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Chained Sequence Context Substitution, identified by coverage of each glyph
 * (see also ContextSubst1)
 */
class ChainedContextSubst1 extends LayoutEngine.LookupTable.LookupSubtable {
    final SparseArray coverage;
    /**
     * Rule sets. apply tries every set in array order, not only the one at the coverage index, and
     * skips a null set.
     */
    final LayoutEngine.ChainRule[][] subclasses;
    /**
     * Holds the att argument; its getTable().subtables is the array that the rule lookup indices
     * address.
     */
    final LayoutEngine.LookupTable lookup;
    final LayoutEngine engine;

    ChainedContextSubst1(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray coverage, LayoutEngine.ChainRule[][] subclasses, LayoutEngine.LookupTable att) {
        // The lookup parameter serves only as the enclosing instance of this inner subtable.
        lookup.super();
        this.engine = engine;
        this.coverage = coverage;
        this.subclasses = subclasses;
        this.lookup = att;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int pos, int alt) {
        LayoutEngine.Glyph g0 = glyphs.get(pos);
        Integer r = (Integer)coverage.get(g0.getCID());
        if(r != null)
        {
            for(int i = 0; i < subclasses.length; i++)
            {
                LayoutEngine.ChainRule[] rules = subclasses[i];
                for(int j = 0; rules != null && j < rules.length; j++)
                {
                    LayoutEngine.ChainRule rule = rules[j];
                    boolean match = true;
                    // Input entry 0 is compared with the glyph at pos itself, so rule.input holds
                    // the whole sequence, first glyph included.
                    for(int k = 0; match && k < rule.input.length; k++)
                    {
                        LayoutEngine.Glyph gk = glyphAt(glyphs, pos, k);
                        match = gk != null && rule.input[k] == gk.getCID();
                    }

                    for(int k = 0; match && k < rule.backtrack.length; k++)
                    {
                        // Backtrack entry k is read at offset -1-k, nearest first: k=0 reads offset
                        // -1 and k=1 reads -2.
                        LayoutEngine.Glyph gk = glyphAt(glyphs, pos, -k - 1);
                        match = gk != null && rule.backtrack[k] == gk.getCID();
                    }

                    for(int k = 0; match && k < rule.lookahead.length; k++)
                    {
                        // Lookahead starts right after the input: with 2 input CIDs, lookahead
                        // entry 0 is read at offset 2.
                        LayoutEngine.Glyph gk = glyphAt(glyphs, pos, k + rule.input.length);
                        match = gk != null && rule.lookahead[k] == gk.getCID();
                    }

                    if(match)
                    {
                        int len = rule.input.length;
                        if (LayoutEngine.debug) engine.log.append("{" + lookup.getTable() + "-chainedContext1 len=" + len + " pos=" + pos + "}");
                        boolean rtl = glyphs.get(pos).isReversed();
                        LayoutEngine.LookupTable subtables[] = lookup.getTable().subtables;
                        for(int k = 0; k < rule.lookups.length; k++)
                        {
                            // Each lookups entry packs an offset in the high 16 bits and an index
                            // into subtables in the low 16 bits, so 0x00020005 applies
                            // subtables[5] at offset 2.
                            int iTblUse = rule.lookups[k] >> 16 & 0xffff;
                            int iTbl = rule.lookups[k] & 0xffff;
                            // Indices past the array, or ones naming an empty slot, are ignored
                            // rather than failing the rule.
                            if (iTbl >= subtables.length || subtables[iTbl] == null)
                                continue;
                            // Reversed glyphs subtract the offset and others add it. Out-of-range
                            // positions are skipped below.
                            int subpos = pos + (rtl ? -iTblUse : iTblUse);
                            LayoutEngine.LookupTable tblu = subtables[iTbl];
                            for(int l = 0; l < tblu.getSubtableCount(); l++)
                            {
                                LayoutEngine.LookupTable.LookupSubtable sub = tblu.getSubtable(l);
                                if (sub != null && subpos >= 0 && subpos < glyphs.size())
                                    sub.apply(glyphs, subpos, alt);
                            }

                        }

                        // Returns the input length; backtrack and lookahead glyphs are
                        // not counted.
                        return len;
                    }
                }

            }

        }
        return 0;
    }

    @Override
    public String toString()
    {
        String s = "sub=[";
        for(int i = 0; i < subclasses.length; i++)
        {
            s += "[";
            for(int j = 0; subclasses[i] != null && j < subclasses[i].length; j++)
                s += "" + subclasses[i][j];

            s += "]";
        }

        return "{" + lookup.getTable() + "-chainedContext1: " + s + "}";
    }
}
