/*
 * Expands one glyph into several. substitutions maps a CID to an int[] of CIDs: the first replaces
 * the glyph at i, and the rest are inserted next to it as new glyphs built from the original.
 * apply returns the number of glyphs now standing in for the one, or 0 when the CID is not mapped.
 */
package org.galteza.pdf2;

import java.util.List;

import org.galteza.util.SparseArray;

/**
 * Multiple substitution
 */
class MultipleSubst extends LayoutEngine.LookupTable.LookupSubtable {

    final LayoutEngine engine;
    final SparseArray substitutions;

    MultipleSubst(LayoutEngine engine, LayoutEngine.LookupTable lookup, SparseArray substitutions) {
        lookup.super();
        this.engine = engine;
        this.substitutions = substitutions;
    }

    @Override
    int apply(List<LayoutEngine.Glyph> glyphs, int i, int alt) {
        LayoutEngine.Glyph glyph = glyphs.get(i);
        int[] subs = (int[])substitutions.get(glyph.getCID());
        if (subs != null) {
            if (LayoutEngine.debug) {
                engine.log.append("{gsub-Multiple: glyph=" + glyph + " =");
                for (int j = 0; j < subs.length; j++)
                    engine.log.append(" " + subs[j]);
                engine.log.append("}");
            }
            glyphs.set(i, engine.new Glyph(glyph, subs[0]));
            boolean rtl = glyph.isReversed();
            // Left-to-right, each glyph goes after the previous one, giving a b c for {a, b, c}.
            // Reversed, each is inserted at i, giving c b a in the list.
            for (int j = 1; j < subs.length; j++) {
                LayoutEngine.Glyph glyphj = engine.new Glyph(glyph, subs[j]);
                glyphs.add(rtl ? i : ++i, glyphj);
            }
            return subs.length;
        }
        else {
            return 0;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{gsub-multiple: ");
        boolean first = true;
        SparseArray.Iterator it = substitutions.iterator();
        while (it.next()) {
            sb.append(first ? "[" : ", ");
            int key = it.getKey();
            int[] subs = (int[])it.getValue();
            sb.append(key);
            sb.append("=");
            for (int j = 0;j <subs.length;j++) {
                sb.append(j==0 ? '(' : ' ');
                sb.append(subs[j]);
            }
            // An empty array prints as ().
            sb.append(subs.length == 0 ? "()" : ")");
            first = false;
        }
        // Closes with [] when the map had no entries.
        sb.append(first ? "[]}" : "]}");
        return sb.toString();
    }
}
