/*
 * Applies pair kerning keyed by the first glyph's CID: each entry lists records naming a second
 * CID and adjustments for both glyphs. apply compares the following glyph against those records in
 * order and, on the first match, adjusts both glyphs and reports one.
 */
package org.galteza.pdf2;

import static org.galteza.pdf2.LayoutEngine.debug;

import java.util.Arrays;
import java.util.List;

import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.LookupTable;
import org.galteza.pdf2.LayoutEngine.LookupTable.LookupSubtable;
import org.galteza.pdf2.LayoutEngine.PairValueRecord;
import org.galteza.util.SparseArray;

/**
 * Implementation for PairPos Format 1
 */
class PairPosFormat1Subtable extends LookupSubtable {

    final LayoutEngine engine;
    final SparseArray sa;

    PairPosFormat1Subtable(LayoutEngine engine, LookupTable table, SparseArray sa) {
        table.super();
        this.engine = engine;
        this.sa = sa;
    }

    @Override
    int apply(List<Glyph> glyphs, int pos, int mode) {
        Glyph g1 = glyphs.get(pos);
        PairValueRecord[] pa = (PairValueRecord[])sa.get(g1.getCID());
        if (pa != null) {
            // With no following glyph there is no pair, so nothing is changed.
            Glyph g2 = glyphAt(glyphs, pos, 1);
            if (g2 != null) {
                // This is a linear scan; if two records name the same second glyph, the earlier
                // one wins.
                for (int i=0;i<pa.length;i++) {
                    if (g2.getCID() == pa[i].secondGlyph) {
                        if (debug) engine.log.append("{gpos-pairAdjustment1: glyph="+g1+" next="+g2+" val1="+pa[i].value1+" val2="+pa[i].value2+"}");
                        g1.adjust(pa[i].value1);
                        g2.adjust(pa[i].value2);
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        SparseArray.Iterator iter = sa.iterator();
        while (iter.next()) {
            sb.append(iter.getKey());
            sb.append('=');
            sb.append(Arrays.asList((Object[])iter.getValue()));
            sb.append(' ');
        }
        // Drops the trailing space after the last entry; an empty table leaves the text empty.
        if (sb.length() > 0)
            sb.setLength(sb.length()-1);

        return "{gpos-pairAdjustment1 table={"+sb.toString()+"}";
    }
}
