/*
 * Accepts only glyphs of type 9; the stored engine is not used when matching.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.GlyphMatcher;

class GlyphType9AltFilter implements GlyphMatcher {
    final LayoutEngine engine;

    GlyphType9AltFilter(LayoutEngine engine) {
        this.engine = engine;
    }

    public boolean matches(Glyph g) {
        return g.type == 9;
    }
}
