/*
 * Button handler that rebuilds the identities view through ManageIdentities.reloadIdentities,
 * showing any exception from the reload in a dialog near root rather than letting it escape the
 * listener.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.galteza.pdf2.viewer2.Util;

class ReloadIdentitiesListener implements ActionListener {
    final ManageIdentities identity;
    final javax.swing.JComponent root;
    ReloadIdentitiesListener(final ManageIdentities identity, final javax.swing.JComponent root) {
        super();
        this.identity = identity;
        this.root = root;
    }
    public void actionPerformed(final ActionEvent ae) {
        try {
            identity.reloadIdentities(root);
        } catch (Exception e) {
            Util.displayThrowable(e, root);
        }
    }
}
