/*
 * Adds one shared value record to every glyph whose CID is in the coverage set and reports one
 * glyph handled; uncovered glyphs are left as they are and report 0.
 */
package org.galteza.pdf2;

import static org.galteza.pdf2.LayoutEngine.debug;

import java.util.List;

import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.LookupTable;
import org.galteza.pdf2.LayoutEngine.LookupTable.LookupSubtable;
import org.galteza.pdf2.LayoutEngine.ValueRecord;
import org.galteza.util.SparseArray;

/**
 * Implementation for SinglePos Format 1
 */
class SinglePosFormat1Subtable extends LookupSubtable { 

    final LayoutEngine engine;
    final SparseArray coverage;
    /**
     * The same record applies to all covered glyphs; it is not chosen per CID.
     */
    final ValueRecord valuerecord;

    SinglePosFormat1Subtable(LayoutEngine engine, LookupTable table, SparseArray coverage, ValueRecord valuerecord) {
        table.super();
        this.engine = engine;
        this.coverage = coverage;
        this.valuerecord = valuerecord;
    }
    
    @Override
    int apply(List<Glyph> glyphs, int pos, int mode) {
        Glyph g = glyphs.get(pos);
        // Only presence in coverage matters; the stored coverage value is ignored.
        if (coverage.get(g.getCID()) != null) {
            if (debug) engine.log.append("{gpos-single1: glyph="+g+" val="+valuerecord+"}");
            g.adjust(valuerecord);
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "{gpos-single1: "+valuerecord+"}";
    }
}
