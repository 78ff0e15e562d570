package org.galteza.pdf2;

import java.io.IOException;

/**
 * Receives the start, glyphs, kerning and end of a run of text.
 */
interface TextOutput extends TextBase {
    /**
     * Each call may throw InterruptedException, so a receiver can stop text output part way.
     */
    public void textStart() throws IOException, InterruptedException;
    public void textGlyph(TextGlyphs.TextGlyph tg) throws IOException, InterruptedException;
    public void textEnd(boolean wasonpage) throws IOException, InterruptedException;
    public void textKern(float kern) throws IOException, InterruptedException;
}
