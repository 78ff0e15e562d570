/*
 * Replaces a glyph whose CID appears in coverage with a new glyph carrying the mapped CID and
 * returns 1; otherwise it returns 0 and leaves the list alone.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Singular substitution, using map
 */
class SingleMapSubst extends LayoutEngine.LookupTable.LookupSubtable {

    final LayoutEngine engine;
    /**
     * Maps old CID to new CID as Integer values, for example 10 to 42.
     */
    final SparseArray coverage;

    SingleMapSubst(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray coverage) {
        lookup.super();
        this.engine = engine;
        this.coverage = coverage;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int i, int alt) {
        LayoutEngine.Glyph glyph = glyphs.get(i);
        Integer cid = (Integer)coverage.get(glyph.getCID());
        if (cid != null) {
            if (LayoutEngine.debug) engine.log.append("{gsub-single2: glyph=" + glyph + " now " + cid.intValue() + "}");
            glyphs.set(i, engine.new Glyph(glyph, cid.intValue()));
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public String toString() {
        // The map prints under the label deltas, though it holds target CIDs.
        return "{gsub-single2: deltas=" + coverage + "}";
    }
}
