/*
 * Accepts only glyphs of type 10; the stored engine is not used when matching.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.LayoutEngine.Glyph;
import org.galteza.pdf2.LayoutEngine.GlyphMatcher;

class GlyphType10Filter implements GlyphMatcher {
    final LayoutEngine engine;

    GlyphType10Filter(LayoutEngine engine) {
        this.engine = engine;
    }

    public boolean matches(Glyph g) {
        return g.type == 10;
    }
}
