/*
 * Replaces one glyph with an alternate chosen by number. alternates maps a glyph's CID to an int[]
 * of candidate CIDs, and apply swaps in a new Glyph built from the old one with the picked CID.
 * toString lists each mapping for logging.
 */
package org.galteza.pdf2;

import java.util.Arrays;
import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Gsub alternate substitutions
 */
class AlternateSubst extends LayoutEngine.LookupTable.LookupSubtable {

    final LayoutEngine engine;
    final SparseArray alternates;

    AlternateSubst(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray alternates) {
        lookup.super();
        this.engine = engine;
        this.alternates = alternates;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int i, int alt) {
        LayoutEngine.Glyph glyph = glyphs.get(i);
        int[] altcids = (int[])alternates.get(glyph.getCID());
        // alt is 1-based: alt=1 picks altcids[0] and alt=2 picks altcids[1]. An alt of 0, a
        // negative value or one past the array leaves the glyph unchanged and returns 0.
        alt--;
        if (altcids != null && alt >= 0 && alt < altcids.length) {
            if (LayoutEngine.debug) engine.log.append("{gsub-single3: glyph=" + glyph + " alt=" + alt + " now=" + altcids[alt] + "}");
            glyphs.set(i, engine.new Glyph(glyph, altcids[alt]));
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{gsub-single3: alts=[");
        boolean first = true;
        SparseArray.Iterator it = alternates.iterator();
        while (it.next()) {
            if (!first)
                sb.append(", ");
            sb.append(it.getKey());
            sb.append('=');
            sb.append(Arrays.toString((int[])it.getValue()));
            first = false;
        }
        sb.append("}");
        return sb.toString();
    }
}
