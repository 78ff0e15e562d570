/*
 * Alias list that shows only key store entries of one kind: private keys for type 0, trusted
 * end-entity certificates for type 1, and trusted CA certificates for type 2 or any other value.
 */
package org.galteza.pdf2.viewer2.feature;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

class FilteredAliasList extends org.galteza.pdf2.viewer2.util.KeyStoreAliasList {
    final int type; // 0 = key, 1 = trustedcertificate, 2 = caentity
    FilteredAliasList(final ManageIdentities identity, final boolean custom, final boolean system, final int type) {
        super(custom, system);
        this.type = type;
    }
    public boolean isDisplayed(final KeyStore keystore, final String alias) {
        try {
            if (type == 0) {
                return keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class);
            } else if (!keystore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
                return false;
            } else {
                X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
                // a v3 certificate without basic constraints is an end entity, not a CA
                final boolean isEndEntity = cert.getVersion() == 3 && cert.getBasicConstraints() == -1;
                // Type 1 keeps end entities, every other non-zero type keeps the rest; for example
                // a v1 certificate is not counted as an end entity here, so it shows under type 2.
                return isEndEntity == (type == 1);
            }
        } catch (Exception e) {
            // Any failure, such as a certificate that is not X.509 and fails the cast, hides the
            // entry instead of breaking the list.
            e.printStackTrace();
            return false;
        }
    }
}
