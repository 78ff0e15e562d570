/*
 * Validates a keystore dialog before it closes: returns a localized message naming what is still
 * missing, or null when the input is acceptable.
 */
package org.galteza.pdf2.viewer2;

import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.util.DialogPanel;

class KeyStorePasswordDialog extends DialogPanel {
    final boolean open;
    final JPasswordField passwordField;
    final JFileChooser fileChooser;
    final KeyStoreManager manager;

    KeyStorePasswordDialog(KeyStoreManager manager, boolean open, JPasswordField passwordField, JFileChooser fileChooser) {
        this.manager = manager;
        this.open = open;
        this.passwordField = passwordField;
        this.fileChooser = fileChooser;
    }

    @Override
    public String validateDialog() {
        // An empty password is refused only when creating (open false), and is checked before the
        // file, so a file is required in every case.
        if ((!this.open) && (this.passwordField.getPassword().length == 0)) {
            return UIManager.getString("PDFViewer.ChoosePassword");
        }
        if (this.fileChooser.getSelectedFile() == null) {
            return UIManager.getString("PDFViewer.ChooseFile");
        }
        return null;
    }
}
