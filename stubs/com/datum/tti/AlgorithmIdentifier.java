/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

import java.util.Arrays;

/**
 * A hash algorithm, named by the arcs of its object identifier
 */
public class AlgorithmIdentifier {

    /** MD5, 1.2.840.113549.2.5 */
    public static final int[] md5 = { 1, 2, 840, 113549, 2, 5 };
    /** SHA-1, 1.3.14.3.2.26 */
    public static final int[] sha_1 = { 1, 3, 14, 3, 2, 26 };

    private final int[] value;

    public AlgorithmIdentifier(int[] value) {
        this.value = value.clone();
    }

    /**
     * Return the arcs of the object identifier
     */
    public int[] getValue() {
        return value.clone();
    }

    String toDotted() {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<value.length;i++) {
            sb.append(i == 0 ? "" : ".").append(value[i]);
        }
        return sb.toString();
    }

    static AlgorithmIdentifier fromDotted(String oid) {
        return new AlgorithmIdentifier(Arrays.stream(oid.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    public String toString() {
        return toDotted();
    }
}
