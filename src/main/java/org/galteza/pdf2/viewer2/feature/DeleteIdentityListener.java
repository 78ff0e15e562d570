/*
 * After a Yes/No confirmation, deletes the key store entry under a fixed alias, clears the list
 * selection and reloads the identities view. Any exception from those steps is shown in a dialog
 * near root.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.galteza.pdf2.viewer2.Util;

class DeleteIdentityListener implements ActionListener {
    final ManageIdentities identity;
    final javax.swing.JComponent root;
    /**
     * Captured when the listener is built, not read from the list when the button is clicked.
     */
    final String alias;
    final javax.swing.JList list;
    DeleteIdentityListener(final ManageIdentities identity, final javax.swing.JComponent root, final String alias, final javax.swing.JList list) {
        super();
        this.identity = identity;
        this.root = root;
        this.alias = alias;
        this.list = list;
    }
    public void actionPerformed(final ActionEvent ae) {
        if (javax.swing.JOptionPane.showConfirmDialog(root, javax.swing.UIManager.getString("PDFViewer.ConfirmDeleteText"), javax.swing.UIManager.getString("PDFViewer.Confirm"), javax.swing.JOptionPane.YES_NO_OPTION)==javax.swing.JOptionPane.YES_OPTION) {
            try {
                identity.keyStoreManager.deleteEntry(alias);
                // Clears the list's selection of the deleted alias before the identities view is
                // rebuilt.
                list.clearSelection();
                identity.reloadIdentities(root);
            } catch (Exception e) {
                Util.displayThrowable(e, root);
            }
        }
    }
}
