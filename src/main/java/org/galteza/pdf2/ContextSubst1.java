/*
 * Runs nested lookups when a covered glyph starts an exact sequence of CIDs. apply checks the
 * glyph at pos against coverage. It then scans the ContextRules for one whose input CIDs match the
 * glyphs at offsets 0, 1 and onward from pos, read via glyphAt. The first match applies every
 * subtable of each lookup the rule names, at its encoded offset, to the same glyph list, and
 * returns the input length.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Glyph context substitution, identified by glyph coverage
 */
class ContextSubst1 extends LayoutEngine.LookupTable.LookupSubtable {
    final LayoutEngine engine;
    final LayoutEngine.LookupTable lookup;
    final SparseArray coverage;
    /**
     * Rule sets. apply tries all of them in array order, whatever the coverage value, and skips
     * null sets.
     */
    final LayoutEngine.ContextRule[][] subclasses;

    ContextSubst1(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray coverage, LayoutEngine.ContextRule[][] subclasses, LayoutEngine.LookupTable att) {
        // The lookup argument is only the enclosing instance; att, kept in lookup, supplies the
        // subtables that nested rules address.
        lookup.super();
        this.engine = engine;
        this.coverage = coverage;
        this.subclasses = subclasses;
        this.lookup = att;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int pos, int alt) {
        LayoutEngine.Glyph g0 = glyphs.get(pos);
        int i = g0.getCID();
        // Only presence in coverage matters; the value is not used.
        Object r = coverage.get(i);
        if(r != null)
        {
            // The variable i is reused as the set index once the CID is no longer needed.
            for(i = 0; i < subclasses.length; i++)
            {
                LayoutEngine.ContextRule[] rules = subclasses[i];
                for(int j = 0; rules != null && j < rules.length; j++)
                {
                    LayoutEngine.ContextRule rule = rules[j];
                    int n = rule.input.length;
                    boolean match = true;
                    for(int k = 0; match && k < n; k++)
                    {
                        LayoutEngine.Glyph gk = glyphAt(glyphs, pos, k);
                        // A null from glyphAt fails the rule, so an offset k with no glyph never
                        // matches.
                        match = gk != null && rule.input[k] == gk.getCID();
                    }

                    if(match)
                    {
                        int len = n;
                        if (LayoutEngine.debug) engine.log.append("{" + lookup.getTable() + "-context1: len=" + len + " pos=" + pos + "}");
                        boolean rtl = glyphs.get(pos).isReversed();
                        LayoutEngine.LookupTable subtables[] = lookup.getTable().subtables;
                        for(int k = 0; k < rule.lookups.length; k++)
                        {
                            // Bits 16-31 hold the offset and bits 0-15 the index into subtables,
                            // so 0x00000002 applies subtables[2] at pos itself.
                            int iTblUse = rule.lookups[k] >> 16 & 0xffff;
                            int iTbl = rule.lookups[k] & 0xffff;
                            // An index the table lacks is skipped, not treated as a failed rule.
                            if (iTbl >= subtables.length || subtables[iTbl] == null)
                                continue;
                            // The offset is subtracted for reversed glyphs and added otherwise.
                            // Positions outside the list are skipped below rather than failing.
                            int subpos = pos + (rtl ? -iTblUse : iTblUse);
                            LayoutEngine.LookupTable tblu = subtables[iTbl];
                            for(int l = 0; l < tblu.getSubtableCount(); l++)
                            {
                                LayoutEngine.LookupTable.LookupSubtable sub = tblu.getSubtable(l);
                                if (sub != null && subpos >= 0 && subpos < glyphs.size())
                                    sub.apply(glyphs, subpos, alt);
                            }

                        }

                        // Returns n whenever a rule matched, even if no nested lookup applied.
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

        return "{" + lookup.getTable() + "-context1: coverage=" + coverage + " " + s + "}";
    }

}
