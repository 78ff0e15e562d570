/*
 * Callbacks for text drawing: start, each glyph, kerning adjustments, and end with a render flag.
 * Every callback may throw IOException or InterruptedException.
 */
package org.galteza.pdf2;

import java.io.IOException;

interface TextListener extends ContentListener {

    void textStart() throws IOException, InterruptedException;

    void textGlyph(PageProcessor.TextGlyph tg) throws IOException, InterruptedException;
    
    void textEnd(boolean render) throws IOException, InterruptedException;
    
    void textKern(float kerning) throws IOException, InterruptedException;
}
