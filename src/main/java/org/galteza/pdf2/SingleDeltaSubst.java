/*
 * Replaces a covered glyph with one whose CID is the old CID plus a fixed delta.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Singular substitution, using delta and coverage
 */
class SingleDeltaSubst extends LayoutEngine.LookupTable.LookupSubtable {

    final LayoutEngine engine;
    final SparseArray coverage;
    /**
     * Added to the CID as a plain int: CID 0x41 with delta 3 becomes 0x44, and a negative delta
     * lowers it.
     */
    final int delta;

    SingleDeltaSubst(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray coverage, int delta) {
        lookup.super();
        this.engine = engine;
        this.coverage = coverage;
        this.delta = delta;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int i, int alt) {
        LayoutEngine.Glyph glyph = glyphs.get(i);
        // Only presence in coverage matters; the stored value is not read.
        if (coverage.get(glyph.getCID()) != null) {
            // The debug log shows the new CID in hex.
            if (LayoutEngine.debug) engine.log.append("{gsub-single1: glyph=" + glyph + " now " + Integer.toHexString(glyph.getCID() + delta) + "}");
            glyphs.set(i, engine.new Glyph(glyph, glyph.getCID() + delta));
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "{gsub-single1: delta=" + delta + "}";
    }
}
