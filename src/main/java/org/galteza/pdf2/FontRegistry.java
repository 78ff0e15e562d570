package org.galteza.pdf2;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * The AWT fonts set by {@link PDFParser#setFont} to stand in for fonts of a PDF, by name.
 */
final class FontRegistry {

    private final Map<String,Font> fonts = new HashMap<String,Font>();

    /**
     * Set the font that stands in for the named PDF font, replacing any set before. A null font
     * removes it.
     */
    synchronized void addFont(String name, Font font) {
        if (font == null) {
            fonts.remove(name);
        } else {
            fonts.put(name, font);
        }
    }
}
