/*
 * Builds or wraps an OCSP certificate identifier: a sequence of hash algorithm identifier, issuer
 * name hash, issuer key hash and serial number, at indices 0 to 3 as the getters read them. The
 * building constructor hashes a certificate's subject name and public key with SHA-1, so that
 * certificate acts as the issuer. appliesTo recomputes the same hashes from a checked
 * certificate's issuer name and a given key, and compares them.
 */
package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class OCSPCertId extends ASN1Sequence {

    /**
    * A Provider may be specified if you wish to use particular algorithm provided by that Provider
    */
    public OCSPCertId(X509Certificate cert, ASN1Integer serialNumber, Provider provider) throws Exception {
        MessageDigest md;
        try {
            md = CertificateVerifier.getMessageDigestInstance("SHA1", provider);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to create CertId", e);
        }
        // The algorithm identifier pairs the SHA-1 OID with NULL parameters.
        add(new ASN1Sequence(ASN1Oid.ID_SHA1, NULL));
        md.update(cert.getSubjectX500Principal().getEncoded());
        // digest() resets the MessageDigest, so the same instance can hash the key next.
        add(new ASN1String(md.digest()));
        ASN1InputStream in = null;
        try {
            in = new ASN1InputStream(cert.getPublicKey().getEncoded());
            // The encoded key is a SubjectPublicKeyInfo; element 1 is its BIT STRING, and only
            // that key content is hashed, not the algorithm or the tag and length.
            final byte byteKey[] = ((ASN1String)((ASN1Sequence)in.readObject()).get(1)).getBitStringContent();
            md.update(byteKey);
            add(new ASN1String(md.digest()));
        } catch (final IOException e) {
            throw new IllegalStateException("Unable to create CertId", e);
        } finally {
            if (in != null) try { in.close(); } catch (final IOException e) { }
        }
        add(serialNumber);
    }

    public OCSPCertId(ASN1Sequence seq) {
        // Copies the elements into this object's own list rather than sharing the list of seq.
        values.addAll(seq.values);
    }
    
    public boolean appliesTo(final X509Certificate cert, final PublicKey issuerKey) throws Exception {
        if (cert.getSerialNumber().equals(getSerialNumber())) {
            try {
                // Uses the digest named by this id's algorithm, so ids built with other hashes can
                // still be compared.
                final MessageDigest md = CertificateVerifier.getMessageDigestInstance(getHashAlgorithm().toDigestName(), null);
                md.update(cert.getIssuerX500Principal().getEncoded());
                final byte[] issuerHash = md.digest();
                if (Arrays.equals(issuerHash, getIssuerNameHash())) {
                    // With no issuer key, the match rests on the serial number and the issuer name
                    // hash alone.
                    if (issuerKey == null) {
                        return true;
                    } else {
                        ASN1InputStream in = null;
                        try {
                            in = new ASN1InputStream(issuerKey.getEncoded());
                            final byte byteKey[] = ((ASN1String)((ASN1Sequence)in.readObject()).get(1)).getBitStringContent();
                            md.update(byteKey);
                            final byte[] keyHash = md.digest();
                            return Arrays.equals(keyHash, getIssuerKeyHash());
                        } finally {
                            try { in.close(); } catch (final IOException e) { }
                        }
                    }
                }
            } catch (final NoSuchAlgorithmException e) {
                // treated as not applying
            } catch (final IOException e) {
                // treated as not applying
            }
        }
        return false;
    }

    public ASN1Oid getHashAlgorithm() {
        return (ASN1Oid)((ASN1Sequence)get(0)).get(0);
    }

    public ASN1Object getHashAlgorithmParameters() {
        return ((ASN1Sequence)get(0)).get(1);
    }

    public byte[] getIssuerNameHash() {
        return ((ASN1String)get(1)).getBytes();
    }
    
    public byte[] getIssuerKeyHash() {
        return ((ASN1String)get(2)).getBytes();
    }

    public BigInteger getSerialNumber() {
        return ((ASN1Integer)get(3)).get();
    }
}
