/*
 * Validates the new-identity form before the dialog accepts it, returning a localized message for
 * the first failed check or null when the input passes.
 */
package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.util.DialogPanel;

class NewIdentityDialogPanel extends DialogPanel {
    final javax.swing.JTextField name, unit, org, city, state;
    final javax.swing.JPasswordField password, confirmPassword;
    NewIdentityDialogPanel(final ManageIdentities identity, final javax.swing.JTextField name, final javax.swing.JTextField unit, final javax.swing.JTextField org, final javax.swing.JTextField city, final javax.swing.JTextField state, final javax.swing.JPasswordField password, final javax.swing.JPasswordField confirmPassword) {
        super();
        this.name = name;
        this.unit = unit;
        this.org = org;
        this.city = city;
        this.state = state;
        this.password = password;
        this.confirmPassword = confirmPassword;
    }
    /**
     * Checks run in order and only the first failure is reported; for example blank names plus
     * mismatched passwords report only the missing name.
     */
    public String validateDialog() {
        // Whitespace-only entries count as empty; any one of name, unit or organisation is enough.
        if ((name.getText().trim() + unit.getText().trim() + org.getText().trim()).length() == 0) {
            return javax.swing.UIManager.getString("PDFViewer.OneNameRequired");
        } else if ((name.getText() + unit.getText() + org.getText() + city.getText() + state.getText()).indexOf("\"") >= 0) { 
            return Util.getUIString("PDFViewer.InvalidWhy", "No \" allowed in Name");
        } else if (!java.util.Arrays.equals(password.getPassword(), confirmPassword.getPassword())) {
            return javax.swing.UIManager.getString("PDFViewer.PasswordMismatch");
        } else if (password.getPassword().length == 0) {
            return javax.swing.UIManager.getString("PDFViewer.ChoosePassword");
        }
        return null;
    }
}
