/*
 * Attaches a mark glyph to a preceding ligature in reading order. apply takes the mark's anchor by
 * CID and scans past marks and other glyphs until it reaches a ligature or a base. It then offsets
 * the mark so its anchor meets the matching anchor on the ligature's last component.
 */
package org.galteza.pdf2;

import static org.galteza.pdf2.LayoutEngine.debug;

import java.util.List;

import org.galteza.pdf2.LayoutEngine.Anchor;
import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.LookupTable;
import org.galteza.pdf2.LayoutEngine.LookupTable.LookupSubtable;
import org.galteza.util.SparseArray;

/**
 * Implementation for MarkToLigature subtable
 */
class MarkToLigatureSubtable extends LookupSubtable {

    final LayoutEngine engine;
    final SparseArray marks, ligatures;

    MarkToLigatureSubtable(LayoutEngine engine, LookupTable table, SparseArray marks, SparseArray ligatures) {
        table.super();
        this.engine = engine;
        this.marks = marks;
        this.ligatures = ligatures;
    }

    @Override
    int apply(List<Glyph> glyphs, int pos, int mode) {
        Glyph g = glyphs.get(pos);
        boolean ltr = !g.isReversed();
        Anchor ma = (Anchor)marks.get(g.getCID()); // markAnchor
        if (ma != null) {
            // Marks and other non-ligature glyphs are skipped; a base glyph, or the first ligature
            // found, ends the search.
            for (int i=pos+(ltr?-1:1);i>=0 && i<glyphs.size();i+=(ltr?-1:1)) {
                Glyph before = glyphs.get(i);
                if (before.isLigature()) {
                    // Each ligature entry is a list of components, and each component is a list of
                    // anchors indexed by mark class.
                    List l = (List)ligatures.get(before.getCID());
                    if (l != null) {
                        // The last component is always used: a three-component ligature gives
                        // comp=2.
                        int comp = l.size()-1;
                        List cl = (List)l.get(comp); // componentList
                        Anchor ba = (Anchor)cl.get(ma.markClass); // anchor on the last component
                        if (debug) {
                            engine.log.append("{gpos-mark2Ligature: mark="+g+" ligature="+before+" component="+comp+" ligatureanchor="+ba+" markanchor="+ma+"}");
                        }
                        // A ligature anchor at (300,600) and a mark anchor at (50,0) shift the
                        // mark by (250,600).
                        float xadj = ba.x-ma.x;
                        float yadj = ba.y-ma.y;
                        g.attach(glyphs.subList(Math.min(pos,i),Math.max(pos,i)+1),xadj,yadj);
                        return 1;
                    }
                    // A ligature without an entry still ends the search.
                    return 0;
                } else if (before.isBase()) {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return "{gpos-mark2Ligature ligatures="+ligatures+" marks="+marks+"}";
    }
}
