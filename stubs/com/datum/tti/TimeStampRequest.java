/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

/**
 * An RFC 3161 time-stamp request
 */
public class TimeStampRequest {

    private DataImprint dataImprint;
    private BigInteger nonce;
    private boolean certReq;
    private PolicyIdentifier reqPolicy;

    public TimeStampRequest() {
    }

    public void setDataImprint(DataImprint dataImprint) {
        this.dataImprint = dataImprint;
    }

    public void setNonce(BigInteger nonce) {
        this.nonce = nonce;
    }

    /**
     * Set whether the authority is to put its certificate in the token
     */
    public void setCertReq(boolean certReq) {
        this.certReq = certReq;
    }

    public void setReqPolicy(PolicyIdentifier reqPolicy) {
        this.reqPolicy = reqPolicy;
    }

    /**
     * Return the DER encoding of the request
     */
    public byte[] encodeRequest() throws TTIException {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        if (reqPolicy != null) {
            generator.setReqPolicy(new ASN1ObjectIdentifier(reqPolicy.toDotted()));
        }
        try {
            return generator.generate(new ASN1ObjectIdentifier(dataImprint.getHashAlgorithm().toDotted()), dataImprint.getHashedData(), nonce).getEncoded();
        } catch (IOException | IllegalArgumentException e) {
            throw new TTIException("Cannot encode time-stamp request", e);
        }
    }
}
