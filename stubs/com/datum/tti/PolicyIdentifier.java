/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

/**
 * The time-stamp policy a request asks for, named by the arcs of its object identifier
 */
public class PolicyIdentifier {

    /**
     * The policy for a time-stamp service: here the ETSI baseline time-stamp policy,
     * 0.4.0.2023.1.1
     */
    public static final int[] serviceClass = { 0, 4, 0, 2023, 1, 1 };

    private final AlgorithmIdentifier oid;

    public PolicyIdentifier(int[] value) {
        this.oid = new AlgorithmIdentifier(value);
    }

    String toDotted() {
        return oid.toDotted();
    }
}
