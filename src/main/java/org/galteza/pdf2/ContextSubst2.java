/*
 * Runs nested lookups when a covered glyph starts a sequence given by glyph classes. One class map
 * serves two purposes: it picks the rule set by the first glyph's class, and it classes each glyph
 * at offsets 0, 1 and onward from pos. On the first rule in that set whose classes all match,
 * every subtable of each named lookup is applied at its encoded offset to the shared glyph list.
 * The input length is then returned.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Glyph context substitution, identified by glyph class
 */
class ContextSubst2 extends LayoutEngine.LookupTable.LookupSubtable {
    /**
     * Maps CID to class; a CID absent from it is class 0.
     */
    final SparseArray classes;
    final LayoutEngine.ContextRule[][] subclasses;
    final LayoutEngine.LookupTable lookup;
    /**
     * Gate only: apply returns 0 for a CID missing here, and the value found is ignored.
     */
    final SparseArray coverage;
    final LayoutEngine engine;

    ContextSubst2(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray coverage, SparseArray classes, LayoutEngine.ContextRule[][] subclasses, LayoutEngine.LookupTable att) {
        // The lookup parameter is only the enclosing instance; att is stored as lookup and
        // supplies the nested subtables.
        lookup.super();
        this.engine = engine;
        this.coverage = coverage;
        this.classes = classes;
        this.subclasses = subclasses;
        this.lookup = att;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int pos, int alt) {
        LayoutEngine.Glyph g0 = glyphs.get(pos);
        int i = g0.getCID();
        Object o = coverage.get(i);
        if(o != null)
        {
            Integer gr = (Integer)classes.get(g0.getCID());
            // A first glyph of class 2 selects subclasses[2], and an unclassed one selects set 0.
            // Out-of-range classes and null sets return 0.
            int iRuleSet = gr == null ? 0 : gr.intValue();
            if(iRuleSet < 0 || iRuleSet >= subclasses.length || subclasses[iRuleSet] == null)
                return 0;
            LayoutEngine.ContextRule[] rules = subclasses[iRuleSet];
            // i is reused here as the rule index within the chosen set.
            for(i = 0; i < rules.length; i++)
            {
                LayoutEngine.ContextRule rule = rules[i];
                int n = rule.input.length;
                boolean match = true;
                for(int k = 0; match && k < n; k++)
                {
                    LayoutEngine.Glyph gk = glyphAt(glyphs, pos, k);
                    Integer cc = gk == null ? null : (Integer)classes.get(gk.getCID());
                    // Unclassed glyphs count as class 0. Offsets past the list end never
                    // match.
                    match = gk != null && rule.input[k] == (cc == null ? 0 : cc.intValue());
                }

                if(match)
                {
                    int len = n;
                    if (LayoutEngine.debug) engine.log.append("{" + lookup.getTable() + "-context2: len=" + len + " pos=" + pos + "}");
                    boolean rtl = glyphs.get(pos).isReversed();
                    LayoutEngine.LookupTable subtables[] = lookup.getTable().subtables;
                    for(int k = 0; k < rule.lookups.length; k++)
                    {
                        // The high half is the offset and the low half the index into subtables,
                        // so 0x00030001 applies subtables[1] at offset 3.
                        int iTblUse = rule.lookups[k] >> 16 & 0xffff;
                        int iTbl = rule.lookups[k] & 0xffff;
                        // Bad indices and null slots are skipped without undoing the match.
                        if (iTbl >= subtables.length || subtables[iTbl] == null)
                            continue;
                        // The offset is subtracted for reversed glyphs and added otherwise.
                        // Out-of-range positions are skipped below.
                        int subpos = pos + (rtl ? -iTblUse : iTblUse);
                        LayoutEngine.LookupTable tblu = subtables[iTbl];
                        for(int l = 0; l < tblu.getSubtableCount(); l++)
                        {
                            LayoutEngine.LookupTable.LookupSubtable sub = tblu.getSubtable(l);
                            if (sub != null && subpos >= 0 && subpos < glyphs.size())
                                sub.apply(glyphs, subpos, alt);
                        }

                    }

                    // Returns n once a rule matched, whatever the nested lookups did.
                    return len;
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

        return "{" + lookup.getTable() + "-context2: coverage=" + coverage + " input=" + classes + " " + s + "}";
    }
}
