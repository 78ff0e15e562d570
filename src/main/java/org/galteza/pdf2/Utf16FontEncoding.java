package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A two-byte encoding whose codes are the UTF-16 values of the text, as used by the
 * UCS-2 CMaps of the standard CJK fonts.
 */
class Utf16FontEncoding extends TwoByteFontEncoding {

    Utf16FontEncoding(CMap cmap) {
        super(cmap);
    }

    public int unicodeToGID(int ch) {
        return ch;
    }

    public boolean isDefined(int ch) {
        return ch > 0 && ch <= cmap.getMaxCID();
    }

    public CMap getCMap() {
        return null;
    }

    public boolean isUtf16() {
        return true;
    }

    public void write(char[] chars, int off, int len, OutputStream out) throws IOException {
        for (int i = off; i < off + len; i++) {
            used.set(chars[i]);
            out.write(chars[i] >> 8);
            out.write(chars[i]);
        }
    }
}
