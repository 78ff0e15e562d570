/*
 * Accepts glyphs whose type lies from 1 to 5 inclusive; the stored engine is never read.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.GlyphMatcher;

class GlyphType1To5Filter implements GlyphMatcher {
    final LayoutEngine engine;

    GlyphType1To5Filter(LayoutEngine engine) {
        this.engine = engine;
    }

    public boolean matches(Glyph g) {
        return g.type >= 1 && g.type <= 5;
    }
}
