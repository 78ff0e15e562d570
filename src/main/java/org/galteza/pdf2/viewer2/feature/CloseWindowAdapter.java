/*
 * Disposes the given dialog when the user closes its window through the title bar or window close
 * control, so its window resources are released.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CloseWindowAdapter extends WindowAdapter {
    final javax.swing.JDialog cdialog;
    CloseWindowAdapter(final ShowCertificateListener l, final javax.swing.JDialog cdialog) {
        super();
        this.cdialog = cdialog;
    }
    public void windowClosing(final WindowEvent we) {
        cdialog.dispose();
    }
}
