package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How a font turns text into character codes and glyphs.
 */
interface FontEncoding {

    /** The glyph names of the printable ASCII characters. */
    Map<Character,String> GLYPH_NAMES = glyphNames();

    private static Map<Character,String> glyphNames() {
        String[] names = ("space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright "
            + "asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon semicolon "
            + "less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash "
            + "bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar "
            + "braceright asciitilde").split(" ");
        Map<Character,String> map = new HashMap<Character,String>();
        for (int i = 0; i < names.length; i++) {
            map.put((char)(32 + i), names[i]);
        }
        return map;
    }

    /**
     * Of two characters for the same glyph, return 0 if ch is preferred to existing (it is
     * the lower code point), otherwise 1.
     */
    static int compareUnicode(int ch, int existing) {
        return ch < existing ? 0 : 1;
    }

    /**
     * Tell the encoding which font it belongs to.
     */
    void setFont(PDFFont font);

    /**
     * Tell the encoding which font owns its encoding object.
     */
    void setOwner(PDFFont font);

    /**
     * Return the glyph of the Unicode character, or 0 if it has none.
     */
    int unicodeToGID(int ch);

    /**
     * Return true if the Unicode character can be written in this encoding.
     */
    boolean isDefined(int ch);

    /**
     * Return the glyph of the character code, or -1 if the code is mapped by glyph name only.
     */
    int getGID(int code);

    /**
     * Return the glyph name of the character code, or null.
     */
    String getGlyphName(int code, boolean strict);

    /**
     * Return the ToUnicode CMap for the codes written so far, or null if none is needed.
     */
    CMap getCMap();

    /**
     * Return true if codes are two-byte UTF-16 values.
     */
    boolean isUtf16();

    /**
     * Return the codes (or CIDs) written so far.
     */
    BitSet getUsed();

    /**
     * Return the object to store as the font's Encoding, or null for none.
     */
    PDFObject getEncodingObject();

    /**
     * Write the characters as character codes.
     */
    void write(char[] chars, int off, int len, OutputStream out) throws IOException;
}
