package org.galteza.pdf2.viewer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreManagerTest {

    @TempDir
    Path dir;

    @Test
    void createsListsAndDeletesSelfSignedIdentity() throws Exception {
        char[] pw = "secret".toCharArray();
        File file = new File(dir.toFile(), "test.p12");
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, pw);
        try (OutputStream out = new FileOutputStream(file)) {
            empty.store(out, pw);
        }

        KeyStoreManager manager = new KeyStoreManager();
        manager.loadKeyStore(file, pw);
        manager.createSelfSignedKey("me", "Test User", "Unit", "Org", "City", "", "GB", pw, 30);
        assertTrue(manager.isChanged());
        manager.saveKeyStore();
        assertFalse(manager.isChanged());

        KeyStoreManager reread = new KeyStoreManager();
        reread.loadKeyStore(file, pw);
        KeyStoreAliasList list = new KeyStoreAliasList(true, false);
        list.setKeyStoreManager(reread);
        assertEquals(1, list.getModel().getSize());
        assertEquals("me", list.getModel().getElementAt(0));
        X509Certificate cert = (X509Certificate)reread.getKeyStore().getCertificate("me");
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Test User"));
        cert.verify(cert.getPublicKey());

        reread.deleteEntry("me");
        list.reload();
        assertEquals(0, list.getModel().getSize());
        assertEquals(Collections.emptyList(), Collections.list(reread.getKeyStore().aliases()));
    }
}
