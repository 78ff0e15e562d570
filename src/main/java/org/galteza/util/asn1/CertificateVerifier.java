package org.galteza.util.asn1;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
* Helpers for checking certificates
*/
public class CertificateVerifier {

    private CertificateVerifier() {
    }

    /**
    * Return a MessageDigest for the algorithm, from the given Provider or, if that is null,
    * from the first provider that has it
    */
    public static MessageDigest getMessageDigestInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        return provider == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
    }
}
