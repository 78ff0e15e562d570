package org.galteza.pdf2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the {@link PKCS7SignatureHandler}s that sign a {@link FormSignature} with a key
 * from a KeyStore, as a detached PKCS#7 signature (the "adbe.pkcs7.detached" form Acrobat 6
 * and later read). Subclasses may sign elsewhere by overriding {@link #createSigningEngine}.
 */
public class AcrobatSignatureHandlerFactory {

    public AcrobatSignatureHandlerFactory() {
    }

    /**
     * Return a new handler that signs through this factory's engines
     */
    public SignatureHandler getSignatureHandler() {
        return new PKCS7SignatureHandler(this);
    }

    /**
     * Return the engine that signs with the private key under <code>alias</code> in the
     * KeyStore, using SHA-256.
     * @param filter the Filter of the signature dictionary the engine signs for
     */
    public PKCS7SignatureHandler.SigningEngine createSigningEngine(KeyStore keystore, String alias, char[] password, String filter) throws GeneralSecurityException {
        return new KeyStoreSigningEngine(keystore, alias, password, "SHA-256");
    }

    /**
     * Signs with a private key and certificate chain from a KeyStore
     */
    static class KeyStoreSigningEngine implements PKCS7SignatureHandler.SigningEngine {

        private final PrivateKey key;
        private final List<X509Certificate> chain;
        private final MessageDigest md;
        private final String algorithm;

        /**
         * @param digest the name of the digest algorithm, eg "SHA-256"
         */
        KeyStoreSigningEngine(KeyStore keystore, String alias, char[] password, String digest) throws GeneralSecurityException {
            key = (PrivateKey)keystore.getKey(alias, password);
            if (key == null) {
                throw new GeneralSecurityException("No private key for alias \"" + alias + "\"");
            }
            chain = new ArrayList<X509Certificate>();
            for (Certificate c : keystore.getCertificateChain(alias)) {
                chain.add((X509Certificate)c);
            }
            md = MessageDigest.getInstance(digest);
            // eg SHA-256 and RSA give SHA256withRSA; EC keys sign with ECDSA
            String keyAlgorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
            algorithm = md.getAlgorithm().replace("-", "") + "with" + keyAlgorithm;
        }

        public MessageDigest getMessageDigest() {
            return md;
        }

        public byte[] sign(byte[] data) throws GeneralSecurityException {
            Signature s = Signature.getInstance(algorithm);
            s.initSign(key);
            s.update(data);
            return s.sign();
        }

        /**
         * Return null: a KeyStore has no time-stamp authority
         */
        public byte[] getTimeStampResp(byte[] request) {
            return null;
        }

        public List<X509Certificate> getCertificates() {
            return chain;
        }

        public String getDigestEncryptionAlgorithm() {
            return algorithm;
        }

        public Type getType() {
            return Type.PKCS7;
        }
    }
}
