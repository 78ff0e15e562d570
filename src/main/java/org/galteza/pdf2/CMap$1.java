package org.galteza.pdf2;

/**
 * A "dummy" CMap which treats each two-byte character code as a CID,
 * with a vertical writing mode if the name ends in "V".
 */
final class CMap$1 extends CMap {
    final String name;
    static final long serialVersionUID = 7214879641795282847L;

    CMap$1(final String name) {
        this.name = name;
    }

    @Override
    String getName() {
        return name;
    }

    @Override
    public boolean isCompleteCode(int charcode, int numbits) {
        // Only two-byte codes are complete, so single bytes are always combined with the next one.
        return numbits == 2;
    }

    @Override
    public int getCID(int charcode) {
        return charcode;
    }

    @Override
    int getWritingMode() {
        // A name ending in "V" gives writing mode 1, the vertical mode; anything else gives 0.
        return name.endsWith("V") ? 1 : 0;
    }

    @Override
    public String getUnicode(int charcode) {
        // The cast keeps only the low 16 bits of the code.
        return Character.toString((char)charcode);
    }

    @Override
    public String toString() {
        return name;
    }
}
