package org.galteza.pdf2.viewer2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import org.galteza.pdf2.viewer2.KeyStoreManager;

/**
 * A list of the aliases in the user's own keystore, the system's trusted certificates, or both.
 * Subclasses choose the entries shown by overriding {@link #isDisplayed}.
 */
public class KeyStoreAliasList extends JList {

    private final boolean custom, system;
    private KeyStoreManager manager;
    private KeyStore systemKeyStore;

    /**
     * @param custom whether to list the user's own keystore
     * @param system whether to list the system's trusted certificates
     */
    public KeyStoreAliasList(boolean custom, boolean system) {
        super(new DefaultListModel());
        this.custom = custom;
        this.system = system;
    }

    /**
     * Set the manager of the user's keystore, and fill the list.
     */
    public void setKeyStoreManager(KeyStoreManager manager) {
        this.manager = manager;
        reload();
    }

    public KeyStoreManager getKeyStoreManager() {
        return manager;
    }

    /**
     * Fill the list again from the keystores.
     */
    public void reload() {
        DefaultListModel model = new DefaultListModel();
        try {
            if (custom && manager != null && manager.getKeyStore() != null) {
                addAliases(model, manager.getKeyStore());
            }
            if (system) {
                addAliases(model, getSystemKeyStore());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setModel(model);
    }

    private void addAliases(DefaultListModel model, KeyStore keystore) throws Exception {
        for (Enumeration e = keystore.aliases();e.hasMoreElements();) {
            String alias = (String)e.nextElement();
            if (isDisplayed(keystore, alias)) {
                model.addElement(alias);
            }
        }
    }

    /**
     * Return the keystore holding the alias: the user's, or failing that the system's.
     */
    public KeyStore getKeyStore(String alias) throws Exception {
        if (custom && manager != null && manager.getKeyStore() != null && manager.getKeyStore().containsAlias(alias)) {
            return manager.getKeyStore();
        }
        return system ? getSystemKeyStore() : null;
    }

    private KeyStore getSystemKeyStore() throws Exception {
        if (systemKeyStore == null) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"));
            try {
                ks.load(in, null);
            } finally {
                in.close();
            }
            systemKeyStore = ks;
        }
        return systemKeyStore;
    }

    /**
     * Whether an entry is shown in the list. The default shows every entry.
     */
    public boolean isDisplayed(KeyStore keystore, String alias) {
        return true;
    }
}
