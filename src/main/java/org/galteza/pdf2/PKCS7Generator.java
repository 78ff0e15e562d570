package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.galteza.util.asn1.ASN1InputStream;
import org.galteza.util.asn1.ASN1Integer;
import org.galteza.util.asn1.ASN1Object;
import org.galteza.util.asn1.ASN1Oid;
import org.galteza.util.asn1.ASN1Sequence;
import org.galteza.util.asn1.ASN1Set;
import org.galteza.util.asn1.ASN1String;
import org.galteza.util.asn1.ASN1TaggedObject;
import org.galteza.util.asn1.AttributeSet;
import org.galteza.util.asn1.ContentInfo;
import org.galteza.util.asn1.OCSPCertId;
import org.galteza.util.asn1.OCSPRequest;

/**
 * Makes a detached PKCS#7 (CMS) signature: a SignedData that holds no content, only the
 * digest of the data, the signature over it, the signer's certificate chain and, if a
 * time-stamp authority is known, a time-stamp token over the signature. An engine whose
 * mode is {@link PKCS7SignatureHandler.SigningEngine.Type#PKCS7_WITH_REVOCATION} also has the
 * OCSP response for the signer's certificate signed in, as Acrobat's revocation attribute.
 * Use {@link #start}, then {@link #update} with the data, then {@link #finish} and
 * {@link #writeTo}.
 */
public class PKCS7Generator {

    private final PKCS7SignatureHandler.SigningEngine engine;
    private final int version;
    private URL timeStampServer;
    private MessageDigest md;
    private byte[] encoded;

    /**
     * Sign with the private key under <code>alias</code> in the KeyStore
     * @param algorithm the digest algorithm, eg "SHA-256"
     * @param version the version of the SignedData and SignerInfo, 1 for PKCS#7
     */
    public PKCS7Generator(KeyStore keystore, String alias, char[] password, String algorithm, int version) throws GeneralSecurityException {
        this(new AcrobatSignatureHandlerFactory.KeyStoreSigningEngine(keystore, alias, password, algorithm), version);
    }

    PKCS7Generator(PKCS7SignatureHandler.SigningEngine engine, int version) {
        this.engine = engine;
        this.version = version;
    }

    /**
     * Set the RFC 3161 time-stamp authority to time-stamp the signature with
     */
    public void setTimeStampServer(URL url) {
        this.timeStampServer = url;
    }

    public void start() {
        md = engine.getMessageDigest();
        md.reset();
    }

    public void update(byte[] data) {
        md.update(data);
    }

    public void finish() throws GeneralSecurityException, IOException {
        encoded = generate(md.digest());
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(encoded);
    }

    /**
     * Return the encoded ContentInfo of the SignedData for data with the given digest
     */
    byte[] generate(byte[] digest) throws GeneralSecurityException, IOException {
        List<X509Certificate> certs = engine.getCertificates();
        X509Certificate signer = certs.get(0);
        AlgorithmIdentifier digestId = new DefaultDigestAlgorithmIdentifierFinder().find(engine.getMessageDigest().getAlgorithm());
        ASN1Object digestAlgorithm = new ASN1Sequence(new ASN1Oid(digestId.getAlgorithm().getId()), ASN1Object.NULL);
        ASN1Object signatureAlgorithm = read(new DefaultSignatureAlgorithmIdentifierFinder().find(engine.getDigestEncryptionAlgorithm()).getEncoded());

        // Content type and message digest, in the order DER sorts them
        AttributeSet signedAttributes = new AttributeSet();
        signedAttributes.put(ASN1Oid.CONTENTTYPE, new ASN1Set(ASN1Oid.DATA));
        signedAttributes.put(ASN1Oid.MESSAGEDIGEST, new ASN1Set(new ASN1String(digest)));
        if (engine instanceof SigningEngineAdapter && ((SigningEngineAdapter)engine).getMode() == PKCS7SignatureHandler.SigningEngine.Type.PKCS7_WITH_REVOCATION.mode) {
            // RevocationInfoArchival: ocsp [1] EXPLICIT SEQUENCE OF OCSPResponse. Its encoding is
            // longer than the two above, so DER order is kept.
            ASN1Object ocsp = read(ocsp(signer, certs.get(1)));
            signedAttributes.put(ASN1Oid.ADBE_REVOCATIONINFOARCHIVAL, new ASN1Set(new ASN1Sequence(new ASN1TaggedObject(1, true, new ASN1Sequence(ocsp)))));
        }
        byte[] signature = engine.sign(signedAttributes.getEncoded());

        ASN1Sequence signerInfo = new ASN1Sequence();
        signerInfo.add(new ASN1Integer(version));
        signerInfo.add(new ASN1Sequence(read(signer.getIssuerX500Principal().getEncoded()), new ASN1Integer(signer.getSerialNumber())));
        signerInfo.add(digestAlgorithm);
        signerInfo.add(new ASN1TaggedObject(0, false, signedAttributes, true));
        signerInfo.add(signatureAlgorithm);
        signerInfo.add(new ASN1String(signature));
        byte[] token = timeStamp(signature, digestId);
        if (token != null) {
            AttributeSet unsignedAttributes = new AttributeSet();
            unsignedAttributes.put(ASN1Oid.ID_AA_TIMESTAMPTOKEN, new ASN1Set(read(token)));
            signerInfo.add(new ASN1TaggedObject(1, false, unsignedAttributes, true));
        }

        ASN1Object[] certificates = new ASN1Object[certs.size()];
        for (int i=0;i<certificates.length;i++) {
            certificates[i] = read(certs.get(i).getEncoded());
        }
        ASN1Sequence signedData = new ASN1Sequence();
        signedData.add(new ASN1Integer(version));
        signedData.add(new ASN1Set(digestAlgorithm));
        signedData.add(new ASN1Sequence(ASN1Oid.DATA));
        signedData.add(new ASN1TaggedObject(0, false, new ASN1Set(certificates), true));
        signedData.add(new ASN1Set(signerInfo));
        return new ContentInfo(ASN1Oid.SIGNEDDATA, signedData).getEncoded();
    }

    /**
     * Return the encoded time-stamp token over the signature, from the server if one is set,
     * otherwise from the engine; or null if neither gives one.
     */
    private byte[] timeStamp(byte[] signature, AlgorithmIdentifier digestId) throws GeneralSecurityException, IOException {
        MessageDigest tmd = MessageDigest.getInstance(engine.getMessageDigest().getAlgorithm());
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(digestId.getAlgorithm(), tmd.digest(signature), new BigInteger(64, new SecureRandom()));
        byte[] response = timeStampServer != null ? post(timeStampServer, request.getEncoded()) : engine.getTimeStampResp(request.getEncoded());
        if (response == null) {
            return null;
        }
        try {
            TimeStampResponse tsr = new TimeStampResponse(response);
            if (tsr.getTimeStampToken() == null) {
                throw new IOException("Time-stamp refused: " + tsr.getStatusString());
            }
            return tsr.getTimeStampToken().getEncoded();
        } catch (TSPException e) {
            throw new IOException("Invalid time-stamp response", e);
        }
    }

    /**
     * Ask the OCSP responder named in the certificate's Authority Information Access for the
     * status of the certificate, over HTTP GET (RFC 6960 appendix A), and return its response
     */
    private static byte[] ocsp(X509Certificate cert, X509Certificate issuer) throws GeneralSecurityException, IOException {
        byte[] aia = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        for (AccessDescription ad : aia == null ? new AccessDescription[0] : AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(aia)).getAccessDescriptions()) {
            if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                byte[] request;
                try {
                    request = new OCSPRequest(new OCSPCertId(issuer, new ASN1Integer(cert.getSerialNumber()), null)).getEncoded();
                } catch (Exception e) {
                    throw new GeneralSecurityException(e);
                }
                String url = ad.getAccessLocation().getName().toString() + "/" + URLEncoder.encode(Base64.getEncoder().encodeToString(request), StandardCharsets.US_ASCII);
                try (InputStream in = new URL(url).openStream()) {
                    return in.readAllBytes();
                }
            }
        }
        throw new GeneralSecurityException("No OCSP responder named in " + cert.getSubjectX500Principal());
    }

    /**
     * Send an RFC 3161 request to a time-stamp authority over HTTP and return its response
     */
    static byte[] post(URL url, byte[] request) throws IOException {
        try {
            return new com.datum.tti.TimeStampServerHTTP(url.toString()).submitRequest(request, 0);
        } catch (com.datum.tti.TTIException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static ASN1Object read(byte[] encoded) throws IOException {
        return new ASN1InputStream(encoded).readObject();
    }
}
