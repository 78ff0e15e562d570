/*
 * Looks up cursive entry and exit anchors for the glyph at pos and, when found, only logs them
 * together with the glyph width and neighbours, then reports one glyph handled.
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
 * Implementation for CursivePosSubtable
 */
class CursivePosSubtable extends LookupSubtable { 

    final LayoutEngine engine;
    final SparseArray sa;

    CursivePosSubtable(LayoutEngine engine, LookupTable table, SparseArray sa) {
        table.super();
        this.engine = engine;
        this.sa = sa;
    }

    @Override
    int apply(List<Glyph> glyphs, int pos, int mode) {
        Glyph g = glyphs.get(pos);
        // Index 0 is logged as the entry anchor and index 1 as the exit anchor; a CID with no
        // entry returns 0.
        Anchor[] anchor = (Anchor[])sa.get(g.getCID());
        if (anchor != null) {
            int gw = engine.getGlyphWidth(g.getCID());
            Glyph before = glyphAt(glyphs, pos, -1);
            Glyph after = glyphAt(glyphs, pos, 1);
            // Type 9 counts as having both a predecessor and a successor, type 8 only a
            // predecessor and type 10 only a successor.
            boolean hasbefore = g.type == 8 || g.type == 9;
            boolean hasafter = g.type == 10 || g.type == 9;
            // Only reported; the glyph position is left unchanged
            if (debug) engine.log.append("{gpos-cursiveAttachment: glyph="+g+" entry="+anchor[0]+" exit="+anchor[1]+" w="+gw+" hasentry="+hasbefore+" hasexit="+hasafter+" bf="+before+" af="+after+"}");
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "{gpos-cursiveAttachment table="+sa+"}";
    }
}
