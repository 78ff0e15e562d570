/*
 * Button handler that starts a certificate import through ManageIdentities.importCertificate with
 * a null third argument. Any exception it throws is shown in a dialog over root rather than
 * escaping the listener.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.galteza.pdf2.viewer2.Util;

class ImportCertificateListener implements ActionListener {
    final ManageIdentities identity;
    final javax.swing.JComponent root;
    final org.galteza.pdf2.viewer2.util.KeyStoreAliasList list;
    ImportCertificateListener(final ManageIdentities identity, final javax.swing.JComponent root, final org.galteza.pdf2.viewer2.util.KeyStoreAliasList list) {
        super();
        this.identity = identity;
        this.root = root;
        this.list = list;
    }
    public void actionPerformed(final ActionEvent ae) {
        try {
            identity.importCertificate(root, list, null);
        } catch (Exception e) {
            Util.displayThrowable(e, root);
        }
    }
}
