/*
 * Dialog panel whose cancel discards pending key store changes and whose accept saves them first,
 * closing only once a save has succeeded.
 */
package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.DialogPanel;

class KeyStoreDialogPanel extends DialogPanel {
    final ManageIdentities identity;
    final javax.swing.JComponent root;
    KeyStoreDialogPanel(final ManageIdentities identity, final boolean apply, final javax.swing.JComponent root) {
        super(apply);
        this.identity = identity;
        this.root = root;
    }
    public void cancelDialog() {
        super.cancelDialog();
        identity.keyStoreManager.cancelKeyStore();
    }
    public void acceptDialog() {
        try {
            if (identity.keyStoreManager.isChanged()) {
                try {
                    // If this save throws, the error is shown and the variant taking root is
                    // tried; returning on its false result keeps the dialog open.
                    identity.keyStoreManager.saveKeyStore();
                } catch (Exception e) {
                    Util.displayThrowable(e, root);
                    if (!identity.keyStoreManager.saveKeyStore(root)) {
                        return;
                    }
                }
            }
            // Reached when nothing changed or one of the saves succeeded.
            super.acceptDialog();
        } catch (Exception e) {
            Util.displayThrowable(e, root);
        }
    }
}
