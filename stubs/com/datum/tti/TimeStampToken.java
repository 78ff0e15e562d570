/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * The time-stamp token of an authority's response
 */
public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    /**
     * Read the token from an encoded RFC 3161 response
     * @throws DecodingException if the response is not one or grants no token
     */
    public TimeStampToken(byte[] response) throws IOException, DecodingException {
        try {
            TimeStampResponse resp = new TimeStampResponse(response);
            token = resp.getTimeStampToken();
            if (token == null) {
                throw new DecodingException("No time-stamp granted: " + resp.getStatusString(), null);
            }
        } catch (TSPException | IllegalArgumentException e) {
            throw new DecodingException("Invalid time-stamp response", e);
        }
    }

    public TSTInfo getTSTInfo() {
        return new TSTInfo(token.getTimeStampInfo());
    }

    /**
     * Return the encoded token
     */
    public byte[] getEncodedTST() {
        try {
            return token.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Return the certificate of the authority that signed the token
     * @throws TTIException if the token does not hold it
     */
    public X509Certificate getSignerCertificate() throws GeneralSecurityException, TTIException {
        Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
        if (certs.isEmpty()) {
            throw new TTIException("The time-stamp holds no certificate of its signer");
        }
        return new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
    }

    /**
     * Return true if the token is signed by the certificate it holds
     */
    public boolean verifySignature() throws TTIException {
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(getSignerCertificate()));
            return true;
        } catch (TSPValidationException e) {
            return false;
        } catch (TSPException | OperatorCreationException | GeneralSecurityException e) {
            throw new TTIException("Cannot check the time-stamp", e);
        }
    }
}
