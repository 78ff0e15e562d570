/*
 * Exports the alias currently selected in the list from the given key store to a file through
 * ManageIdentities.exportFile, showing any exception in a dialog near root.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;

import org.galteza.pdf2.viewer2.Util;

class ExportIdentityListener implements ActionListener {
    final ManageIdentities identity;
    final javax.swing.JComponent root;
    final KeyStore keystore;
    /**
     * Passed through unchanged to exportFile together with the key store and the selected alias.
     */
    final String fileName;
    final javax.swing.JList list;
    ExportIdentityListener(final ManageIdentities identity, final javax.swing.JComponent root, final KeyStore keystore, final javax.swing.JList list, final String fileName) {
        super();
        this.identity = identity;
        this.root = root;
        this.keystore = keystore;
        this.list = list;
        this.fileName = fileName;
    }
    public void actionPerformed(final ActionEvent ae) {
        try {
            // The selection is read at click time; with nothing selected getSelectedValue returns
            // null, and that null alias is passed on.
            identity.exportFile(root, keystore, (String)list.getSelectedValue(), fileName);
        } catch (Exception e) {
            Util.displayThrowable(e, root);
        }
    }
}
