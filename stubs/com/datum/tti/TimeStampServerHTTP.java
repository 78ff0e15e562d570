/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A time-stamp authority reached over HTTP (RFC 3161 section 3.4)
 */
public class TimeStampServerHTTP {

    private final String url;

    /**
     * @param url the URL of the authority, eg http://localhost:3180/
     */
    public TimeStampServerHTTP(String url) {
        this.url = url;
    }

    /**
     * Send an encoded request and return the encoded response
     * @param timeout the connect and read timeout in milliseconds, 0 for none
     */
    public byte[] submitRequest(byte[] request, int timeout) throws IOException, TTIException {
        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = con.getOutputStream()) {
            out.write(request);
        }
        if (con.getResponseCode() != 200) {
            throw new TTIException("Time-stamp authority " + url + " answered " + con.getResponseCode());
        }
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
