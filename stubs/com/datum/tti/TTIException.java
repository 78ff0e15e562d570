/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

/**
 * Thrown when a time-stamp cannot be requested, read or checked
 */
public class TTIException extends Exception {

    public TTIException(String message) {
        super(message);
    }

    public TTIException(String message, Throwable cause) {
        super(message, cause);
    }
}
