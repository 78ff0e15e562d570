package org.galteza.util;

/**
 * Helpers for Unicode code points.
 */
public class Unicode {

    private Unicode() {
    }

    /**
     * Return the code point made of a high and a low surrogate.
     */
    public static int fromUTF16(int high, int low) {
        return Character.toCodePoint((char)high, (char)low);
    }

    /**
     * Return true if the code point is in one of the Private Use areas.
     */
    public static boolean isPrivateUse(int cp) {
        return Character.getType(cp) == Character.PRIVATE_USE;
    }
}
