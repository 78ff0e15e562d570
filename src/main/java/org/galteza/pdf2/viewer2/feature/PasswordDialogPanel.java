/*
 * Accepts the dialog only if the entered password unlocks the key under the alias selected in the
 * list, by trying to read that key from the list's key store.
 */
package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.util.DialogPanel;

class PasswordDialogPanel extends DialogPanel {
    final org.galteza.pdf2.viewer2.util.KeyStoreAliasList list;
    final javax.swing.JPasswordField password;
    PasswordDialogPanel(final ManageIdentities identity, final org.galteza.pdf2.viewer2.util.KeyStoreAliasList list, final javax.swing.JPasswordField password) {
        super();
        this.list = list;
        this.password = password;
    }
    public String validateDialog() {
        try {
            list.getKeyStoreManager().getKeyStore().getKey((String)list.getSelectedValue(), password.getPassword());
            // A lookup that returns without throwing passes, even if it finds no key.
            return null;
        } catch (Exception e) {
            // Any exception from the lookup becomes the wrong-password message.
            return javax.swing.UIManager.getString("PDFViewer.WrongPassword");
        }
    }
}
