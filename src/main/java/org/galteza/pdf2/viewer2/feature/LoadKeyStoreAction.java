/*
 * Action that lets the user load a key store and, if loading succeeds, replaces the first child of
 * the body panel with a freshly built key store panel.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.Util;

class LoadKeyStoreAction extends javax.swing.AbstractAction {
    final ManageIdentities identity;
    final JComponent root;
    final javax.swing.JPanel body;
    LoadKeyStoreAction(final ManageIdentities identity, final JComponent root, final javax.swing.JPanel body) {
        super();
        this.identity = identity;
        this.root = root;
        this.body = body;
    }
    public void actionPerformed(final ActionEvent ae) {
        try {
            if (identity.keyStoreManager.loadKeyStore(root)) {
                // remove(0) then add appends, so the new panel takes the old one's place only when
                // that was body's sole child; validate lays out the change.
                body.remove(0);
                body.add(identity.makeOwnKeystorePanel(root));
                body.validate();
            }
        } catch (Exception e) {
            Util.displayThrowable(e, root);
        }
    }
}
