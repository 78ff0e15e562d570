/*
 * Applies class-based pair adjustments: a covered first glyph and the glyph after it are each
 * mapped to a class, and the record pair at those two classes adjusts both glyphs. Coverage
 * decides only the first glyph; the second glyph needs no coverage and gets class 0 when unlisted.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.LookupTable;
import org.galteza.pdf2.LayoutEngine.LookupTable.LookupSubtable;
import org.galteza.pdf2.LayoutEngine.ValueRecord;
import org.galteza.util.SparseArray;

/**
 * Implementation for PairPos Format 2
 */
class PairPosFormat2Subtable extends LookupSubtable {

    final LayoutEngine engine;
    final SparseArray coverage, classdef1, classdef2;
    /**
     * Indexed as vals[class1][class2][k], where k=0 adjusts the first glyph and k=1 the second.
     */
    final ValueRecord[][][] vals;

    PairPosFormat2Subtable(LayoutEngine engine, LookupTable table, SparseArray coverage, SparseArray classdef1, SparseArray classdef2, ValueRecord[][][] vals) {
        table.super();
        this.engine = engine;
        this.coverage = coverage;
        this.classdef1 = classdef1;
        this.classdef2 = classdef2;
        this.vals = vals;
    }

    @Override
    int apply(List<Glyph> glyphs, int pos, int mode) {
        Glyph g1 = glyphs.get(pos);
        if (coverage.get(g1.getCID()) != null) {
            Glyph g2 = glyphAt(glyphs, pos, 1);
            if (g2 == null)
                return 0;
            Integer c1 = (Integer)classdef1.get(g1.getCID());
            Integer c2 = (Integer)classdef2.get(g2.getCID());
            // A CID missing from its class definition falls back to class 0. If both glyphs are
            // unlisted, vals[0][0] is used.
            int i1 = c1 == null ? 0 : c1.intValue();
            int i2 = c2 == null ? 0 : c2.intValue();
            // For example, first class 2 with an unlisted second glyph adjusts by vals[2][0][0]
            // and vals[2][0][1].
            g1.adjust(vals[i1][i2][0]);
            g2.adjust(vals[i1][i2][1]);
            // Returns 1 whenever the first glyph is covered and a second follows, even if only
            // class 0 records were applied.
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{gpos-pairAdjustment2 table=");
        // Prints one bracketed group per first class, each holding a (v1 v2) pair per second
        // class.
        for (int i=0;i<vals.length;i++) {
            sb.append('[');
            for (int j=0;j<vals[i].length;j++) {
                sb.append("(v1=");
                sb.append(vals[i][j][0]);
                sb.append(" v2=");
                sb.append(vals[i][j][1]);
                sb.append(')');
            }
            sb.append(']');
        }
        sb.append("}");
        return sb.toString();
    }
}
