/*
 * Runs nested lookups when each glyph from pos onward falls in its own coverage set. apply tests
 * inputs[k] against the glyph at offset k. On a full match it applies every subtable of each
 * lookup listed in sublookups, at its encoded offset, to the same glyph list. There are no rule
 * sets: one subtable holds one sequence.
 */
package org.galteza.pdf2;

import java.util.Arrays;
import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Glyph context substitution, identified by all glyph coverage
 */
class ContextSubst3 extends LayoutEngine.LookupTable.LookupSubtable {
    final LayoutEngine engine;
    /**
     * One coverage set per input position; inputs[0] covers the glyph at pos.
     */
    final SparseArray[] inputs;
    /**
     * Packed entries: the high 16 bits are the offset from pos and the low 16 bits an index into
     * the att table's subtables, so 0x00010004 applies subtables[4] at offset 1.
     */
    final int[] sublookups;
    final LayoutEngine.LookupTable lookup;

    ContextSubst3(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray[] inputs, LayoutEngine.LookupTable att, int[] sublookups) {
        // lookup is only the enclosing instance; att is the table whose subtables sublookups
        // address.
        lookup.super();
        this.engine = engine;
        this.inputs = inputs;
        this.lookup = att;
        this.sublookups = sublookups;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int pos, int alt) {
        boolean match = true;
        for(int k = 0; match && k < inputs.length; k++)
        {
            LayoutEngine.Glyph gk = glyphAt(glyphs, pos, k);
            // A null from glyphAt, or a CID absent from that position's set, fails the match.
            match = gk != null && inputs[k].get(gk.getCID()) != null;
        }

        if(match)
        {
            // This returns inputs.length, as the other context formats do. With an empty inputs
            // array every position matches and 0 is returned, even though the nested lookups
            // still run.
            int len = inputs.length;
            if (LayoutEngine.debug) engine.log.append("{" + lookup.getTable() + "-context3: len=" + len + " pos=" + pos + "}");
            boolean rtl = glyphs.get(pos).isReversed();
            LayoutEngine.LookupTable subtables[] = lookup.getTable().subtables;
            for(int k = 0; k < sublookups.length; k++)
            {
                int iTblUse = sublookups[k] >> 16 & 0xffff;
                int iTbl = sublookups[k] & 0xffff;
                // Out-of-range indices and empty slots are skipped.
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

            return len;
        } else
        {
            return 0;
        }
    }

    @Override
    public String toString()
    {
        String l = "";
        for(int i = 0; i < sublookups.length; i++)
            l = l + (sublookups[i] & 0xffff) + "@" + (sublookups[i] >> 16) + " ";

        return "{" + lookup.getTable() + "-context3: input=" + Arrays.asList(inputs) + " lookups=[" + l + "]}";
    }
}
