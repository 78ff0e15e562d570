/*
 * Long-running task that creates a self-signed key entry in the identity dialog's key store. It
 * reads the subject fields, country and password from the given Swing inputs when run, not at
 * construction, so later edits to those fields are what gets used.
 */
package org.galteza.pdf2.viewer2.feature;

class CreateSelfSignedKeyTask extends org.galteza.pdf2.viewer2.LongRunningTask {
    final ManageIdentities identity;
    final String alias;
    final javax.swing.JTextField name, unit, org, city, state;
    final javax.swing.JComboBox country;
    final javax.swing.JPasswordField password;
    CreateSelfSignedKeyTask(final ManageIdentities identity, final String alias, final javax.swing.JTextField name, final javax.swing.JTextField unit, final javax.swing.JTextField org, final javax.swing.JTextField city, final javax.swing.JTextField state, final javax.swing.JComboBox country, final javax.swing.JPasswordField password) {
        this.identity = identity;
        this.alias = alias;
        this.name = name;
        this.unit = unit;
        this.org = org;
        this.city = city;
        this.state = state;
        this.country = country;
        this.password = password;
    }
    public boolean isCancellable() {
        return false;
    }
    public float getProgress() {
        // Fixed at 0.5 whatever the state of the work, since run makes one call with no
        // intermediate steps to report.
        return 0.5f;
    }
    public void run() throws java.security.GeneralSecurityException {
        // The country combo's selected item must be a String or the cast throws
        // ClassCastException; 730 is passed along unchanged with the subject fields.
        identity.keyStoreManager.createSelfSignedKey(alias, name.getText(), unit.getText(), org.getText(), city.getText(), state.getText(), (String)country.getSelectedItem(), password.getPassword(), 730);
    }
}
