/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

/**
 * Thrown when encoded time-stamp data cannot be read
 */
public class DecodingException extends TTIException {

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
