/*
 * Accepts glyphs whose type lies from 1 to 4 inclusive; the stored engine is never read.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.GlyphMatcher;

class GlyphType1To4Filter implements GlyphMatcher {
    final LayoutEngine engine;

    GlyphType1To4Filter(LayoutEngine engine) {
        this.engine = engine;
    }

    public boolean matches(Glyph g) {
        return g.type >= 1 && g.type <= 4;
    }
}
