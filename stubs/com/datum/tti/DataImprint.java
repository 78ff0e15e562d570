/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

/**
 * The hash of the data that is time-stamped, with its algorithm
 */
public class DataImprint {

    private AlgorithmIdentifier hashAlgorithm;
    private byte[] hashedData;

    public DataImprint() {
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashedData(byte[] hashedData) {
        this.hashedData = hashedData.clone();
    }

    public byte[] getHashedData() {
        return hashedData.clone();
    }
}
