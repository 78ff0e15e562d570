/*
 * Signs data for a PKCS7 signature handler by hashing it with the engine's digest and passing the
 * hash to the client held by the factory's manager, which also serves certificate and timestamp
 * lookups. Each sign call logs in with the factory's key and identity first and signs under the
 * returned token. Certificate lookup also logs in but discards the token, while timestamp requests
 * go straight to the client.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

class GlobalSignSigningEngine implements PKCS7SignatureHandler.SigningEngine {

    final MessageDigest md;
    final Sha256SigningEngineFactory factory;

    GlobalSignSigningEngine(Sha256SigningEngineFactory factory, MessageDigest md) {
        this.factory = factory;
        this.md = md;
    }

    public MessageDigest getMessageDigest() {
        return md;
    }

    public byte[] sign(byte[] data) throws IOException, GeneralSecurityException {
        if (data==null)
            return new byte[0];
            
        // Reset first because the same digest object is reused on every call.
        md.reset();
        md.update(data);
        byte[] digest = md.digest();

        String token = factory.manager.client.login(factory.key, factory.identity);
        return factory.manager.client.sign(token, digest);
    }

    public byte[] getTimeStampResp(byte[] reqData) throws IOException, GeneralSecurityException {
        return factory.manager.client.timestamp(reqData);
    }

    public List<X509Certificate> getCertificates() throws IOException, GeneralSecurityException {
        factory.manager.client.login(factory.key, factory.identity);
        return factory.manager.client.getCertificates(factory.key);
    }

    public String getDigestEncryptionAlgorithm() {
        return "SHA256withRSA";
    }

    public Type getType() {
        return PKCS7SignatureHandler.SigningEngine.Type.PKCS7_WITH_REVOCATION;
    }

}
