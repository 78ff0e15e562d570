/*
 * Each call passes straight to the wrapped engine with no checks or caching, so results and
 * exceptions are that engine's own.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Wraps a {@link PKCS7SignatureHandler.SigningEngine}, adding the mode of its type.
 */
final class SigningEngineAdapter implements PKCS7SignatureHandler.SigningEngine {

    /**
     * Each method dereferences this field when called, so a null engine fails at the first call,
     * not at construction.
     */
    final PKCS7SignatureHandler.SigningEngine callbacks;

    SigningEngineAdapter(PKCS7SignatureHandler.SigningEngine callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * The type is read again on every call, so the mode follows whatever type the wrapped engine
     * reports then.
     */
    public int getMode() {
        return callbacks.getType().mode;
    }

    public List<X509Certificate> getCertificates() throws IOException, GeneralSecurityException {
        return callbacks.getCertificates();
    }

    public MessageDigest getMessageDigest() {
        return callbacks.getMessageDigest();
    }

    /**
     * The data array is handed through as given, and the signature bytes come back from the
     * wrapped engine unchanged.
     */
    public byte[] sign(byte[] data) throws IOException, GeneralSecurityException {
        return callbacks.sign(data);
    }

    public byte[] getTimeStampResp(byte[] data) throws GeneralSecurityException, IOException {
        return callbacks.getTimeStampResp(data);
    }

    public String getDigestEncryptionAlgorithm() {
        return callbacks.getDigestEncryptionAlgorithm();
    }

    public Type getType() {
        return callbacks.getType();
    }
}
