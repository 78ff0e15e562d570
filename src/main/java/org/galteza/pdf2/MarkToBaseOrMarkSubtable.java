/*
 * Positions a mark glyph against an earlier base or mark, depending on the subtable type. apply
 * takes the mark's anchor by CID, walks toward preceding glyphs in reading order, and uses the
 * first acceptable glyph whose CID has anchors, offsetting the mark by the difference between the
 * two anchors.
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
 * Implementation for MarkToBaseOrMark subtables
 */
class MarkToBaseOrMarkSubtable extends LookupSubtable {

    final LayoutEngine engine;
    final SparseArray marks, bases;
    final int type; // 4 for mark-to-base, otherwise mark-to-mark

    MarkToBaseOrMarkSubtable(LayoutEngine engine, LookupTable table, SparseArray marks, int type, SparseArray bases) {
        table.super();
        this.engine = engine;
        this.marks = marks;
        this.type = type;
        this.bases = bases;
    }

    @Override
    int apply(List<Glyph> glyphs, int pos, int mode) {
        Glyph g = glyphs.get(pos);
        boolean ltr = !g.isReversed();
        Anchor ma = (Anchor)marks.get(g.getCID()); // markAnchor
        if (ma != null) {
            // Walks back from the mark against its reading direction, backward in the list for
            // left-to-right and forward otherwise, and stops at either end of the list.
            for (int i=pos+(ltr?-1:1);i>=0 && i<glyphs.size();i+=(ltr?-1:1)) {
                Glyph before = glyphs.get(i);
                boolean ok = type == 4 ? before.isBase() : before.isMark();
                if (ok) {
                    // bases maps a CID to a list of anchors indexed by the mark's class.
                    List l = (List)bases.get(before.getCID());
                    if (l != null) {
                        Anchor ba = (Anchor)l.get(ma.markClass); // baseAnchor
                        if (debug) {
                            engine.log.append("{gpos-"+(type == 4 ? "mark2Base" : "mark2Mark")+": mark="+g+" base="+before+" baseanchor="+ba+" markanchor="+ma+"}");
                        }
                        // For a base anchor at (500,700) and a mark anchor at (100,50), the mark
                        // moves by (400,650).
                        float xadj = ba.x-ma.x;
                        float yadj = ba.y-ma.y;
                        // The sublist runs in list order from the lower to the higher index,
                        // covering both glyphs and any between them.
                        g.attach(glyphs.subList(Math.min(pos,i),Math.max(pos,i)+1),xadj,yadj);
                        return 1;
                    }
                }
                // A base ends the search even if it was not accepted or had no anchors, so a
                // mark-to-mark lookup never reaches past the nearest base.
                if (before.isBase())
                    break;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return "{gpos-"+(type == 4 ? "mark2Base" : "mark2Mark")+" bases="+bases+" marks="+marks+"}";
    }
}
