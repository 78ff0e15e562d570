/*
 * Adjusts the glyph at pos by the value record stored for its CID, so each covered glyph can get
 * its own adjustment; a CID with no record is left unchanged and reports 0.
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
 * Implementation for SinglePos Format 2
 */
class SinglePosFormat2Subtable extends LookupSubtable { 

    final LayoutEngine engine;
    final SparseArray sa;

    SinglePosFormat2Subtable(LayoutEngine engine, LookupTable table, SparseArray sa) {
        table.super();
        this.engine = engine;
        this.sa = sa;
    }

    @Override
    int apply(List<Glyph> glyphs, int pos, int mode) {
        Glyph g = glyphs.get(pos);
        // The sparse array doubles as coverage: a null entry means the glyph is not covered.
        ValueRecord val = (ValueRecord)sa.get(g.getCID());
        if (val != null) {
            if (debug) engine.log.append("{gpos-single2: glyph="+g+" val="+val+"}");
            g.adjust(val);
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "[gpos-single2: "+sa+']';
    }
}
