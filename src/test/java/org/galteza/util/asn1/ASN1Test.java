/*
 * Builds ASN.1 structures with the project's encoders and checks them against Bouncy Castle and by
 * reading them back. The structures are an OCSP request, a tagged field with empty content, an
 * X.500 name, and CMS enveloped data wrapped in ContentInfo. Each round trip compares the
 * re-encoded bytes with the input, so any change in how values are encoded shows up as a failure.
 */
package org.galteza.util.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.galteza.pdf2.viewer2.util.X509Util;
import org.junit.jupiter.api.Test;

class ASN1Test {

    private static X509Certificate certificate(KeyPair pair) throws Exception {
        return new X509Util().generateCertificate("CN=Test Issuer, O=Galteza, C=GB", pair, 30, "SHA256withRSA");
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // Each call makes a fresh 2048-bit RSA pair; the second call gives an unrelated key for
        // the negative check.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    @Test
    void ocspRequestRoundTrip() throws Exception {
        KeyPair pair = keyPair();
        X509Certificate cert = certificate(pair);
        OCSPRequest request = new OCSPRequest(new OCSPCertId(cert, new ASN1Integer(cert.getSerialNumber()), null));
        byte[] encoded = request.getEncoded();

        // Another implementation reads the same request and finds the same certificate id
        OCSPReq req = new OCSPReq(encoded);
        CertificateID id = req.getRequestList()[0].getCertID();
        assertEquals(cert.getSerialNumber(), id.getSerialNumber());
        // Bouncy Castle reports SHA-1 as the hash algorithm of the certificate id.
        assertEquals(CertificateID.HASH_SHA1.getAlgorithm().getId(), id.getHashAlgOID().getId());

        // Reading it back gives the same bytes and an id that applies to the certificate
        ASN1Object read = new ASN1InputStream(encoded).readObject();
        assertArrayEquals(encoded, read.getEncoded());
        // Following the OCSP structure, this goes from OCSPRequest to tbsRequest, then to
        // requestList (the version is left out as default), then to the first Request, then to its
        // CertID.
        ASN1Sequence certId = ((ASN1Sequence)read).getSequence(0).getSequence(0).getSequence(0).getSequence(0);
        OCSPCertId parsed = new OCSPCertId(certId);
        assertEquals(ASN1Oid.ID_SHA1, parsed.getHashAlgorithm());
        // An OCSP CertID holds hashes of the issuer's name and key, so the matching key passes and
        // a freshly generated key does not.
        assertTrue(parsed.appliesTo(cert, pair.getPublic()));
        assertFalse(parsed.appliesTo(cert, keyPair().getPublic()));
    }

    @Test
    void emptyTaggedFieldKeepsItsSibling() throws Exception {
        // SEQUENCE { [0] with no content, INTEGER 5 }
        byte[] encoded = { 0x30, 0x05, (byte)0xA0, 0x00, 0x02, 0x01, 0x05 };
        ASN1Sequence seq = (ASN1Sequence)new ASN1InputStream(encoded).readObject();
        // The empty [0] must not absorb the INTEGER that follows it: both elements are kept.
        assertEquals(2, seq.size());
        // The tagged field reads back as an empty implicit set.
        assertEquals(0, seq.getTaggedObject(0).getImplicitSet().size());
        assertArrayEquals(encoded, seq.getEncoded());
    }

    @Test
    void distinguishedNameRoundTrip() throws Exception {
        X500Principal p = new X500Principal("CN=Ann Example, OU=Sales, OU=Support, O=Galteza, L=Leeds, DC=example, C=GB");
        byte[] encoded = p.getEncoded();
        DistinguishedName dn = DistinguishedName.getInstance(new ASN1InputStream(new ByteArrayInputStream(encoded)).readObject());
        assertArrayEquals(encoded, dn.getEncoded());
        Map<String, Object> fields = dn.getFields();
        assertEquals("Ann Example", fields.get("CN"));
        assertEquals("GB", fields.get("C"));
        // The string form lists the RDNs in reverse of their encoded order, so "Support" is
        // encoded before "Sales" and comes first in the list.
        assertEquals(List.of("Support", "Sales"), fields.get("OU"));
        // A type with no short name is keyed by its OID in dotted form
        assertEquals("example", fields.get("0.9.2342.19200300.100.1.25"));
    }

    @Test
    void envelopedDataRoundTrip() throws Exception {
        X500Principal issuer = new X500Principal("CN=Issuer, C=GB");
        // The issuer and serial number name the recipient's certificate, and the three bytes serve
        // as the encrypted key.
        RecipientInfo info = new RecipientInfo(issuer, BigInteger.valueOf(1234567), ASN1Oid.RSAENCRYPTION, new byte[] { 1, 2, 3 });
        byte[] iv = { 9, 8, 7, 6, 5, 4, 3, 2 };
        // The IV is 8 bytes, which is the block size of DES-EDE3-CBC; the content is 300 zero
        // bytes.
        EnvelopedData data = new EnvelopedData(ASN1Oid.DATA, ASN1Oid.DES_EDE3_CBC, new ASN1String(iv), new byte[300], new RecipientInfo[] { info });
        byte[] encoded = new ContentInfo(ASN1Oid.ENVELOPEDDATA, data).getEncoded();

        // The ContentInfo's type is ENVELOPEDDATA, so its content reads back as an EnvelopedData.
        EnvelopedData read = (EnvelopedData)ContentInfo.getInstance(new ASN1InputStream(encoded).readObject()).getContent();
        assertEquals(1, read.getNumRecipients());
        assertEquals(issuer, read.getRecipientInfo(0).getIssuer());
        assertEquals(BigInteger.valueOf(1234567), read.getRecipientInfo(0).getSerialNumber());
        assertEquals(ASN1Oid.RSAENCRYPTION, read.getRecipientInfo(0).getKeyEncryptionAlgorithm());
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.getRecipientInfo(0).getEncryptedKey());
        assertEquals(ASN1Oid.DES_EDE3_CBC, read.getEncryptionAlgorithm());
        assertArrayEquals(iv, read.getEncryptionAlgorithmParams());
        assertArrayEquals(new byte[300], read.getEncryptedContent());
    }
}
