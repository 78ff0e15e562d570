package org.galteza.pdf2.viewer2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.util.X509Util;

/**
 * Holds the user's own keystore: the file it is read from and saved to, its password, and
 * whether it has changed since.
 */
public class KeyStoreManager {

    private KeyStore keystore;
    private File file;
    private char[] password;
    private boolean changed;

    /**
     * Return the keystore, or null if none has been loaded.
     */
    public KeyStore getKeyStore() {
        return keystore;
    }

    /**
     * Whether the keystore has changed since it was loaded or saved.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Read the keystore from a file, of whatever keystore type it is. If the file does not
     * exist a new, empty PKCS#12 keystore is made, to be saved there.
     */
    public void loadKeyStore(File file, char[] password) throws GeneralSecurityException, IOException {
        KeyStore ks;
        if (file.exists()) {
            ks = KeyStore.getInstance(file, password);
        } else {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(null, password);
        }
        this.keystore = ks;
        this.file = file;
        this.password = password;
        this.changed = false;
    }

    /**
     * Ask the user for a keystore file and its password, and read it.
     * @return true if a keystore was read, false if the user cancelled
     */
    public boolean loadKeyStore(JComponent root) throws GeneralSecurityException, IOException {
        JPasswordField passwordField = new JPasswordField(20);
        JFileChooser chooser = new JFileChooser(file);
        KeyStorePasswordDialog dialog = makeDialog(true, passwordField, chooser);
        if (dialog.showDialog(root, UIManager.getString("PDFViewer.KeyStore"))) {
            loadKeyStore(chooser.getSelectedFile(), passwordField.getPassword());
            return true;
        }
        return false;
    }

    /**
     * Write the keystore to its file with its password.
     */
    public void saveKeyStore() throws GeneralSecurityException, IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            keystore.store(out, password);
        } finally {
            out.close();
        }
        changed = false;
    }

    /**
     * Ask the user for a file and a new password, and save the keystore there.
     * @return true if it was saved, false if the user cancelled
     */
    public boolean saveKeyStore(JComponent root) throws GeneralSecurityException, IOException {
        JPasswordField passwordField = new JPasswordField(20);
        JFileChooser chooser = new JFileChooser(file);
        KeyStorePasswordDialog dialog = makeDialog(false, passwordField, chooser);
        if (dialog.showDialog(root, UIManager.getString("PDFViewer.KeyStore"))) {
            file = chooser.getSelectedFile();
            password = passwordField.getPassword();
            saveKeyStore();
            return true;
        }
        return false;
    }

    private KeyStorePasswordDialog makeDialog(boolean open, JPasswordField passwordField, JFileChooser chooser) {
        chooser.setControlButtonsAreShown(false);
        chooser.setFileFilter(new PatternFileFilter("PDFViewer.KeyStoreFiles", Pattern.compile(".*\\.(p12|pfx|jks|keystore)")));
        KeyStorePasswordDialog dialog = new KeyStorePasswordDialog(this, open, passwordField, chooser);
        dialog.add(chooser, "Center");
        JPanel p = new JPanel();
        p.add(new JLabel(UIManager.getString("PDFViewer.Password")));
        p.add(passwordField);
        dialog.add(p, "South");
        return dialog;
    }

    /**
     * Drop the changes made since the keystore was loaded or saved, by reading it again.
     */
    public void cancelKeyStore() {
        if (changed) {
            try {
                loadKeyStore(file, password);
            } catch (Exception e) {
                keystore = null;
            }
            changed = false;
        }
    }

    /**
     * Remove an entry from the keystore.
     */
    public void deleteEntry(String alias) throws KeyStoreException {
        keystore.deleteEntry(alias);
        changed = true;
    }

    /**
     * Add a trusted certificate to the keystore.
     */
    public void addCertificate(String alias, Certificate cert) throws KeyStoreException {
        keystore.setCertificateEntry(alias, cert);
        changed = true;
    }

    /**
     * Make a new 2048-bit RSA key with a self-signed certificate and add it to the keystore.
     * Fields that are empty are left out of the certificate's name.
     * @param alias the alias of the new entry
     * @param password the password protecting the key
     * @param days how many days from now the certificate is valid for
     */
    public void createSelfSignedKey(String alias, String name, String unit, String org, String city, String state, String country, char[] password, int days) throws GeneralSecurityException {
        StringBuffer dn = new StringBuffer();
        appendName(dn, "CN", name);
        appendName(dn, "OU", unit);
        appendName(dn, "O", org);
        appendName(dn, "L", city);
        appendName(dn, "ST", state);
        appendName(dn, "C", country);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509Certificate cert = new X509Util().generateCertificate(dn.toString(), pair, days, "SHA256withRSA");
        keystore.setKeyEntry(alias, pair.getPrivate(), password, new Certificate[] { cert });
        changed = true;
    }

    private static void appendName(StringBuffer dn, String key, String value) {
        if (value != null && value.trim().length() > 0) {
            if (dn.length() > 0) {
                dn.append(", ");
            }
            dn.append(key).append("=\"").append(value.trim()).append('"');
        }
    }
}
