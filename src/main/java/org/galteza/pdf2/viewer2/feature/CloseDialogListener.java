/*
 * Closes a dialog from a button press by hiding it and then disposing of it.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseDialogListener implements ActionListener {
    final javax.swing.JDialog cdialog;
    CloseDialogListener(final ShowCertificateListener l, final javax.swing.JDialog cdialog) {
        super();
        this.cdialog = cdialog;
    }
    public void actionPerformed(final ActionEvent ae) {
        // Hiding takes the dialog off screen first; dispose then releases its native window
        // resources.
        cdialog.setVisible(false);
        cdialog.dispose();
    }
}
