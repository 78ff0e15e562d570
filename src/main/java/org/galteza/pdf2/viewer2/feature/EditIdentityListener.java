/*
 * Button handler that hands the alias list to ManageIdentities.editIdentity and shows any
 * exception it throws in a dialog over root, instead of letting it escape to the event dispatch
 * thread.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.galteza.pdf2.viewer2.Util;

class EditIdentityListener implements ActionListener {
    final ManageIdentities identity;
    final javax.swing.JComponent root;
    final org.galteza.pdf2.viewer2.util.KeyStoreAliasList list;
    EditIdentityListener(final ManageIdentities identity, final javax.swing.JComponent root, final org.galteza.pdf2.viewer2.util.KeyStoreAliasList list) {
        super();
        this.identity = identity;
        this.root = root;
        this.list = list;
    }
    public void actionPerformed(final ActionEvent ae) {
        try {
            identity.editIdentity(root, list);
        } catch (Exception e) {
            Util.displayThrowable(e, root);
        }
    }
}
