/*
 * Runs nested lookups when a covered glyph sits in a sequence described by glyph classes rather
 * than CIDs. Separate class maps serve the backtrack, input and lookahead glyphs. apply checks
 * coverage, picks one rule set by the first glyph's input class, then tests each ChainRule in that
 * set. On the first full match it applies every subtable of the lookups the rule names, at their
 * encoded offsets, and returns the input length. The nested subtables change the shared glyph list
 * in place.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Chained Sequence Context Substitution, identified by class of
 * each glyph (see also ContextSubst2)
 */
class ChainedContextSubst2 extends LayoutEngine.LookupTable.LookupSubtable {
    /**
     * Class map for glyphs before pos; any CID absent from it reads as class 0.
     */
    final SparseArray backtrack;
    final SparseArray input;
    /**
     * Class map for glyphs after the input sequence, read the same way.
     */
    final SparseArray lookahead;
    final LayoutEngine.ChainRule[][] subclasses;
    final LayoutEngine.LookupTable lookup;
    /**
     * Only gates entry: a CID missing here makes apply return 0 before any class is looked up, and
     * the stored value is not used.
     */
    final SparseArray coverage;
    final LayoutEngine engine;

    ChainedContextSubst2(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray coverage, SparseArray ahead, LayoutEngine.ChainRule[][] subclasses, SparseArray in, SparseArray back, LayoutEngine.LookupTable att) {
        // The lookup parameter is used only as the enclosing instance; the att table is kept in
        // the lookup field.
        lookup.super();
        this.engine = engine;
        this.coverage = coverage;
        this.lookahead = ahead;
        this.subclasses = subclasses;
        this.input = in;
        this.backtrack = back;
        this.lookup = att;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int pos, int alt) {
        LayoutEngine.Glyph g0 = glyphs.get(pos);
        Integer r = (Integer)coverage.get(g0.getCID());
        if(r == null)
            return 0;
        // The rule set is picked by the first glyph's class in the input class map. An unmapped
        // glyph selects set 0.
        Integer ruleSet = (Integer)input.get(g0.getCID());
        int n = ruleSet == null ? 0 : ruleSet.intValue();
        // A class with no rule set returns 0, such as class 4 when only sets 0 to 3 exist.
        if(n < 0 || n >= subclasses.length || subclasses[n] == null)
            return 0;
        for(int i = 0; i < subclasses[n].length; i++)
        {
            LayoutEngine.ChainRule rule = subclasses[n][i];
            boolean match = true;
            // Entry 0 is checked against the first glyph's class, which is n, so a rule in set n
            // can only match if its input[0] is n.
            for(int k = 0; match && k < rule.input.length; k++)
            {
                LayoutEngine.Glyph gk = glyphAt(glyphs, pos, k);
                Integer gr = gk == null ? null : (Integer)input.get(gk.getCID());
                // Unmapped glyphs count as class 0. Offsets past either end never match.
                match = gk != null && rule.input[k] == (gr == null ? 0 : gr.intValue());
            }

            for(int k = 0; match && k < rule.backtrack.length; k++)
            {
                // Backtrack entry k is read at offset -1-k, using the backtrack class map. k=0
                // reads offset -1 and k=1 reads -2.
                LayoutEngine.Glyph gk = glyphAt(glyphs, pos, -k - 1);
                Integer gk2 = gk == null ? null : (Integer)backtrack.get(gk.getCID());
                match = gk != null && rule.backtrack[k] == (gk2 == null ? 0 : gk2.intValue());
            }

            for(int k = 0; match && k < rule.lookahead.length; k++)
            {
                // Lookahead begins just past the input: with 3 input classes, entry 0 reads offset
                // 3.
                LayoutEngine.Glyph gk = glyphAt(glyphs, pos, k + rule.input.length);
                Integer gk2 = gk == null ? null : (Integer)lookahead.get(gk.getCID());
                match = gk != null && rule.lookahead[k] == (gk2 == null ? 0 : gk2.intValue());
            }

            if(match)
            {
                int len = rule.input.length;
                if (LayoutEngine.debug) engine.log.append("{" + lookup.getTable() + "-chainedContext2: len=" + len + " pos=" + pos + "}");
                boolean rtl = glyphs.get(pos).isReversed();
                LayoutEngine.LookupTable subtables[] = lookup.getTable().subtables;
                for(int k = 0; k < rule.lookups.length; k++)
                {
                    // The high 16 bits give the offset from pos and the low 16 bits the index into
                    // subtables, so 0x00010003 applies subtables[3] at offset 1.
                    int iTblUse = rule.lookups[k] >> 16 & 0xffff;
                    int iTbl = rule.lookups[k] & 0xffff;
                    // Bad indices and empty slots are skipped and do not undo the match.
                    if (iTbl >= subtables.length || subtables[iTbl] == null)
                        continue;
                    // Reversed glyphs subtract the offset and others add it. Positions outside the
                    // list are skipped.
                    int subpos = pos + (rtl ? -iTblUse : iTblUse);
                    LayoutEngine.LookupTable tblu = subtables[iTbl];
                    for(int l = 0; l < tblu.getSubtableCount(); l++)
                    {
                        LayoutEngine.LookupTable.LookupSubtable sub = tblu.getSubtable(l);
                        if (sub != null && subpos >= 0 && subpos < glyphs.size())
                            sub.apply(glyphs, subpos, alt);
                    }

                }

                // Returns the input length once any rule matched.
                return len;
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

        return "{" + lookup.getTable() + "-chainedContext2: back=" + backtrack + " input=" + input + " ahead=" + lookahead + " " + s + "}";
    }
}
