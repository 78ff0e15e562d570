package org.galteza.pdf2;

/**
 * A "dummy" CMap which treats each 16-bit character code
 * as a Unicode value
 */
final class CMap$2 extends CMap {
    final String name;
    static final long serialVersionUID = -8004546226992591071L;

    CMap$2(final String name) {
        this.name = name;
    }

    @Override
    String getName() {
        return name;
    }

    @Override
    public int getMaxCID() {
        // Matches the 16-bit code range, where each code is its own CID.
        return 65535;
    }

    @Override
    public String getUnicode(int charcode) {
        // The cast keeps only the low 16 bits, so each code maps straight to one UTF-16 char.
        return Character.toString((char)charcode);
    }
}
