package org.galteza.pdf2;

/**
 * Filter for glyphs. Matches every glyph except those of type 7.
 */
class GlyphFilter implements LayoutEngine.GlyphMatcher {

    final LayoutEngine engine;

    GlyphFilter(LayoutEngine engine) {
        this.engine = engine;
    }

    /**
     * Only glyphs of type 7 are rejected; every other type matches.
     */
    @Override
    public boolean matches(LayoutEngine.Glyph glyph) {
        if (glyph.type == 7)
            return false;
        else
            return true;
    }
}
