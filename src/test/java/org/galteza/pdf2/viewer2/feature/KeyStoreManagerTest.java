package org.galteza.pdf2.viewer2.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ListModel;

import org.galteza.pdf2.viewer2.KeyStoreManager;
import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreManagerTest {

    @TempDir
    Path dir;

    private static List aliases(KeyStoreAliasList list) {
        ListModel model = list.getModel();
        Object[] a = new Object[model.getSize()];
        for (int i=0;i<a.length;i++) {
            a[i] = model.getElementAt(i);
        }
        return Arrays.asList(a);
    }

    @Test
    void listsEachKindOfIdentityAndDropsADeletedOne() throws Exception {
        char[] pw = "secret".toCharArray();
        File file = new File(dir.toFile(), "test.p12");
        ManageIdentities identities = new ManageIdentities();
        KeyStoreManager manager = identities.keyStoreManager;
        manager.loadKeyStore(file, pw);
        manager.createSelfSignedKey("me", "Test User", "Unit", "Org", "City", "", "GB", pw, 30);
        manager.addCertificate("friend", manager.getKeyStore().getCertificate("me"));
        assertTrue(manager.isChanged());
        manager.saveKeyStore();
        assertFalse(manager.isChanged());
        manager.loadKeyStore(file, pw);

        KeyStoreAliasList own = new FilteredAliasList(identities, true, false, 0);
        KeyStoreAliasList trusted = new FilteredAliasList(identities, true, false, 1);
        KeyStoreAliasList authorities = new FilteredAliasList(identities, true, false, 2);
        own.setKeyStoreManager(manager);
        trusted.setKeyStoreManager(manager);
        authorities.setKeyStoreManager(manager);
        assertEquals(Arrays.asList("me"), aliases(own));
        assertEquals(Arrays.asList("friend"), aliases(trusted));
        assertEquals(Collections.emptyList(), aliases(authorities));

        manager.deleteEntry("me");
        own.reload();
        assertEquals(Collections.emptyList(), aliases(own));
    }
}
