package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * A {@link SignatureHandler} that signs with a detached PKCS#7 signature
 * ("adbe.pkcs7.detached"). The signing itself is done by a {@link SigningEngine}, which the
 * {@link AcrobatSignatureHandlerFactory} that made this handler supplies.
 */
public class PKCS7SignatureHandler extends SignatureHandler {

    /**
     * Does the cryptographic work of a signature: keeps the digest of the signed bytes,
     * signs, and supplies the certificates and, optionally, a time-stamp.
     */
    public interface SigningEngine {

        /**
         * The kind of signature an engine makes
         */
        enum Type {
            /** A PKCS#7 signature */
            PKCS7(0),
            /** A PKCS#7 signature whose certificates are checked for revocation by the signer */
            PKCS7_WITH_REVOCATION(1);

            final int mode;

            Type(int mode) {
                this.mode = mode;
            }
        }

        /**
         * The digest that the bytes to sign are passed through
         */
        MessageDigest getMessageDigest();

        /**
         * Sign the data, returning the signature value
         */
        byte[] sign(byte[] data) throws IOException, GeneralSecurityException;

        /**
         * Send the encoded RFC 3161 time-stamp request to a time-stamp authority and return its
         * encoded response, or return null if the engine has no authority
         */
        byte[] getTimeStampResp(byte[] request) throws IOException, GeneralSecurityException;

        /**
         * The certificate chain, the signer's certificate first
         */
        List<X509Certificate> getCertificates() throws IOException, GeneralSecurityException;

        /**
         * The name of the signature algorithm, eg "SHA256withRSA"
         */
        String getDigestEncryptionAlgorithm();

        Type getType();
    }

    private final AcrobatSignatureHandlerFactory factory;
    private SigningEngine engine;

    PKCS7SignatureHandler(AcrobatSignatureHandlerFactory factory) {
        this.factory = factory;
    }

    public String getFilter() {
        return "Adobe.PPKLite";
    }

    public String getSubFilter() {
        return "adbe.pkcs7.detached";
    }

    protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
        super.prepareToSign(keystore, alias, password);
        putNameValue("SubFilter", getSubFilter());
        engine = new SigningEngineAdapter(factory.createSigningEngine(keystore, alias, password, getFilter()));
    }

    public MessageDigest getMessageDigest() {
        return engine.getMessageDigest();
    }

    public byte[] sign() throws GeneralSecurityException, IOException {
        return new PKCS7Generator(engine, 1).generate(engine.getMessageDigest().digest());
    }

    /**
     * Return the certificate chain of the signer, the signer's certificate first: from the
     * engine when signing, otherwise from the signature.
     */
    public X509Certificate[] getCertificates() throws GeneralSecurityException {
        if (engine != null) {
            try {
                return engine.getCertificates().toArray(new X509Certificate[0]);
            } catch (IOException e) {
                throw new GeneralSecurityException(e);
            }
        }
        CMSSignedData data = readSignature(null);
        SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
        List<X509Certificate> list = new ArrayList<X509Certificate>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        for (Object o : data.getCertificates().getMatches(signer.getSID())) {
            list.add(converter.getCertificate((X509CertificateHolder)o));
        }
        for (Object o : data.getCertificates().getMatches(null)) {
            X509Certificate cert = converter.getCertificate((X509CertificateHolder)o);
            if (!list.contains(cert)) {
                list.add(cert);
            }
        }
        return list.toArray(new X509Certificate[0]);
    }

    /**
     * Verify the signature against the signed bytes of the document
     */
    public boolean verify(InputStream data) throws GeneralSecurityException, IOException {
        CMSSignedData signed = readSignature(data.readAllBytes());
        try {
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                Collection<X509CertificateHolder> certs = signed.getCertificates().getMatches(signer.getSID());
                if (certs.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certs.iterator().next()))) {
                    return false;
                }
            }
            return true;
        } catch (CMSException e) {
            return false;
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private CMSSignedData readSignature(byte[] content) throws GeneralSecurityException {
        try {
            byte[] contents = getStringValue("Contents");
            return content == null ? new CMSSignedData(contents) : new CMSSignedData(new CMSProcessableByteArray(content), contents);
        } catch (CMSException e) {
            throw new GeneralSecurityException("Invalid PKCS#7 signature", e);
        }
    }

    public String[] getLayerNames() {
        return new String[] { "n0", "n2" };
    }

    /**
     * Layer n0 is the empty background; n2 names the signer, the reason and the location.
     */
    public PDFCanvas getLayerAppearance(String name, PDFStyle style) {
        PDFCanvas canvas = new PDFCanvas(100, 100);
        if (name.equals("n2")) {
            String text = "Digitally signed by " + (getName() == null ? "" : getName());
            if (getReason() != null) {
                text += "\nReason: " + getReason();
            }
            if (getLocation() != null) {
                text += "\nLocation: " + getLocation();
            }
            LayoutBox box = new LayoutBox(98);
            style.setFont(new StandardFont(4), 10f);
            box.addText(text, style, null);
            box.flush();
            canvas.drawLayoutBox(box, 1, 99);
        }
        canvas.flush();
        return canvas;
    }

    void applyProfile(OutputProfile profile) {
        profile.addFeature(OutputProfile.Feature.DigitallySigned);
    }
}
