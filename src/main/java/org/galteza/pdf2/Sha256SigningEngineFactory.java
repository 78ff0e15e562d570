/*
 * Creates signing engines bound to one manager, key and identity, which each engine reads directly
 * to log in and sign. createSigningEngine ignores its keystore, alias, password and filter
 * arguments and gives each engine its own new SHA-256 digest, so engines share no digest state.
 */
package org.galteza.pdf2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.galteza.util.json.Json;

class Sha256SigningEngineFactory extends AcrobatSignatureHandlerFactory {

    final GlobalSignDSSManager manager;
    final String key;
    final Json identity;

    Sha256SigningEngineFactory(GlobalSignDSSManager manager, String key, Json identity) {
        super();
        this.manager = manager;
        this.key = key;
        this.identity = identity;
    }

    public PKCS7SignatureHandler.SigningEngine createSigningEngine(KeyStore keystore, String alias, char password[], String filter) throws GeneralSecurityException {
         java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        return new GlobalSignSigningEngine(this, md);
    }

}
