/*
 * Merges a covered glyph and the glyphs after it into one ligature glyph. coverage maps the first
 * glyph's CID to an index into ligatures. Each entry there holds the substitute CID at [0],
 * followed by the CIDs of the following components. apply takes the first entry whose components
 * match at offsets 1 to n and builds the new glyph from the first one. It then removes the
 * components while gathering their indices, and puts the ligature at pos.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Gsub Feature Ligature; replaces multiple glyphs with a single, new one.
 */
class LigatureSubst extends LayoutEngine.LookupTable.LookupSubtable {

    final SparseArray coverage;
    /**
     * ligatures[set][entry] is {substitute, second CID, third CID, ...}; the first CID is the
     * coverage key and is not stored.
     */
    final int[][][] ligatures;
    final LayoutEngine engine;

    LigatureSubst(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray coverage, int[][][] ligatures) {
        lookup.super();
        this.engine = engine;
        this.coverage = coverage;
        this.ligatures = ligatures;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int pos, int alt) {
        LayoutEngine.Glyph g0 = glyphs.get(pos);
        Integer r = (Integer)coverage.get(g0.getCID());
        if(r != null && r.intValue() >= 0 && r.intValue() < this.ligatures.length && this.ligatures[r.intValue()] != null)
        {
            int[][] ligatures = this.ligatures[r.intValue()];
            for(int i = 0; i < ligatures.length; i++)
            {
                int[] ligature = ligatures[i];
                int n = ligature.length - 1; // 0 is substitute character
                // An entry with no components after the first glyph is skipped.
                if(n < 1)
                    continue;
                boolean match = true;
                for(int j = 1; match && j < n + 1; j++)
                {
                    LayoutEngine.Glyph gj = glyphAt(glyphs, pos, j);
                    match = gj != null && gj.getCID() == ligature[j];
                }
                if(match)
                {
                    if (PDF.isDebugEnabled("OpenType")) engine.log.append("{gsub-ligature: glyphs=" + g0 + " " + ligature[1] + (n<2 ? "" : Integer.valueOf(ligature[2])) + " sub=" + ligature[0] + "}");
                    LayoutEngine.Glyph sub = engine.new Glyph(g0, ligature[0]);
                    int j = glyphIndex(glyphs, pos, n);
                    LayoutEngine.Glyph gj = glyphs.get(j);
                    // The last component's flags are OR'd into the new glyph.
                    sub.flags |= gj.flags;
                    // Components are removed from offset n down to 1: for {X, f, i}, n=2, so the
                    // glyph at offset 2 goes first, then the one at offset 1.
                    do
                    {
                        LayoutEngine.Glyph gj2 = glyphs.remove(j);
                        sub.addIndex(gj2.getFirstIndex());
                        sub.addIndex(gj2.getLastIndex());
                        // If a removed component sat before pos, pos moves left one so it still
                        // marks the first glyph.
                        if(j < pos)
                            pos--;
                        if(--n > 0)
                            j = glyphIndex(glyphs, pos, n);
                    } while(n > 0);
                    glyphs.set(pos, sub);
                    return 1;
                }
            }

        }
        return 0;
    }

    @Override
    public String toString()
    {
        List l = new ArrayList();
        SparseArray.Iterator it = coverage.iterator();
        while (it.next()) {
            int key = it.getKey();
            int[][] ligatures = this.ligatures[((Integer)it.getValue()).intValue()];
            for(int i = 0; i < ligatures.length; i++) {
                String s = "(" + key;
                for(int k = 1; k < ligatures[i].length; k++)
                    s += " " + ligatures[i][k];
                s += ")=" + ligatures[i][0];
                l.add(s);
            }
        }
        return "{gsub-ligature: " + l + "}";
    }
}
