/*
 * Builds the digital identities dialog as three tabs of alias lists that all use the same
 * KeyStoreManager, and carries out the key and certificate work its buttons start. Each list panel
 * pairs a scrolling list with a detail panel for the selected alias in a vertical split pane, and
 * a selection listener is handed that pane, the root and the list. Every list made is recorded in
 * lists, which action empties on each opening, so reloadIdentities refreshes only the lists of the
 * current dialog. Creating an identity runs as a background task, and a second thread waits for it
 * before reloading the list on the Swing event thread.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.KeyStoreManager;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;
import org.galteza.pdf2.viewer2.util.KeyStoreAliasList;

/**
 * The digital identities dialog: the user's own keys, which can be created, exported and
 * deleted, and the trusted certificates and certification authorities, from the user's
 * keystore and the system's. Changes to the user's keystore are saved when the dialog is
 * accepted and dropped when it is cancelled.
 */
public class ManageIdentities extends ViewerWidget {

    /**
     * Shared by every list in the dialog and kept across openings, so a keystore loaded once is
     * still loaded the next time the dialog is shown.
     */
    final KeyStoreManager keyStoreManager = new KeyStoreManager();
    /**
     * Every KeyStoreAliasList made for the current dialog, appended by makeListPanel and walked by
     * reloadIdentities.
     */
    private final List lists = new ArrayList();

    public ManageIdentities() {
        super("ManageIdentities");
        setMenu("Edit\tDigital Identities", (char)0);
    }

    public boolean isDocumentRequired() {
        return false;
    }

    public void action(ViewerEvent event) {
        // Drops the lists of an earlier dialog so that reloads reach only the lists built below.
        lists.clear();
        KeyStoreDialogPanel dialog = new KeyStoreDialogPanel(this, true, event.getViewer());
        JPanel body = new JPanel(new BorderLayout());
        // With no user keystore loaded yet, the first tab shows only a load button, whose action
        // is given the dialog and the body panel.
        if (keyStoreManager.getKeyStore() == null) {
            JButton load = new JButton(new LoadKeyStoreAction(this, dialog, body));
            load.setText(UIManager.getString("PDFViewer.LoadKeyStore"));
            JPanel p = new JPanel();
            p.add(load);
            body.add(p);
        } else {
            body.add(makeOwnKeystorePanel(dialog));
        }
        // The two other tabs are built the same way as the own list but with management false, so
        // their detail panels get no delete button.
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(UIManager.getString("PDFViewer.MyIdentities"), body);
        tabs.addTab(UIManager.getString("PDFViewer.TrustedIdentities"), makeListPanel(dialog, new FilteredAliasList(this, true, true, 1), false));
        tabs.addTab(UIManager.getString("PDFViewer.CertificationAuthorities"), makeListPanel(dialog, new FilteredAliasList(this, true, true, 2), false));
        dialog.add(tabs);
        dialog.setPreferredSize(new java.awt.Dimension(550, 450));
        dialog.showDialog(event.getViewer(), UIManager.getString("PDFViewer.DigitalIdentities"));
    }

    /**
     * Return the panel listing the user's own keys, with buttons to create keys, import
     * certificates and reload the lists.
     */
    Component makeOwnKeystorePanel(JComponent root) {
        KeyStoreAliasList list = new FilteredAliasList(this, true, false, 0);
        JPanel panel = makeListPanel(root, list, true);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton create = new JButton(UIManager.getString("PDFViewer.NewIdentity"));
        create.addActionListener(new EditIdentityListener(this, root, list));
        buttons.add(create);
        JButton imp = new JButton(UIManager.getString("PDFViewer.ImportCertificate"));
        imp.addActionListener(new ImportCertificateListener(this, root, list));
        buttons.add(imp);
        JButton reload = new JButton(UIManager.getString("PDFViewer.Reload"));
        reload.addActionListener(new ReloadIdentitiesListener(this, root));
        buttons.add(reload);
        // The buttons sit above the split pane that makeListPanel placed in the center.
        panel.add(buttons, BorderLayout.NORTH);
        return panel;
    }

    private JPanel makeListPanel(JComponent root, KeyStoreAliasList list, boolean management) {
        // setKeyStoreManager also reloads the list, and the new model has no selection, so the
        // detail panel made below starts empty.
        list.setKeyStoreManager(keyStoreManager);
        lists.add(list);
        JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(list), makeIdentityPanel(root, list, management));
        // Splits any extra height evenly between the list and the detail panel.
        pane.setResizeWeight(0.5);
        list.addListSelectionListener(new SelectionChangeListener(this, pane, root, list, management));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(pane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Return the panel describing the identity selected in the list, with buttons to show and
     * export its certificate, and to delete it if <code>management</code> is true.
     */
    Component makeIdentityPanel(JComponent root, KeyStoreAliasList list, boolean management) {
        JPanel panel = new JPanel(new GridBagLayout());
        String alias = (String)list.getSelectedValue();
        // No selection gives an empty panel, which is what the split pane shows at first.
        if (alias == null) {
            return panel;
        }
        try {
            // getKeyStore looks in the user's keystore first and then the system's, so the
            // certificate comes from whichever holds the alias.
            KeyStore keystore = list.getKeyStore(alias);
            X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
            int row = 0;
            // addRow returns the next free row, so each call goes one grid row below the last;
            // after these four calls row is 4.
            row = addRow(panel, row, UIManager.getString("PDFViewer.Name"), alias);
            row = addRow(panel, row, UIManager.getString("PDFViewer.Subject"), cert.getSubjectX500Principal().getName());
            row = addRow(panel, row, UIManager.getString("PDFViewer.Issuer"), cert.getIssuerX500Principal().getName());
            row = addRow(panel, row, UIManager.getString("PDFViewer.ValidUntil"), cert.getNotAfter().toString());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton show = new JButton(UIManager.getString("PDFViewer.ShowCertificate"));
            show.addActionListener(new ShowCertificateListener(this, root, cert));
            buttons.add(show);
            JButton export = new JButton(UIManager.getString("PDFViewer.Export"));
            // The suggested file name is the alias plus ".cer", so an alias "my key" suggests "my
            // key.cer".
            export.addActionListener(new ExportIdentityListener(this, root, keystore, list, alias + ".cer"));
            buttons.add(export);
            if (management) {
                JButton delete = new JButton(UIManager.getString("PDFViewer.Delete"));
                delete.addActionListener(new DeleteIdentityListener(this, root, alias, list));
                buttons.add(delete);
            }
            GridBagConstraints c = new GridBagConstraints();
            // With four detail rows the buttons take row 4, and row becomes 5 for the filler added
            // next.
            c.gridy = row++;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            panel.add(buttons, c);
            panel.add(new JPanel(), new FillerRowConstraints(this, row));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return panel;
    }

    /**
     * GridBagLayout copies the constraints on each add, so the weight and fill set after the label
     * is added apply only to the field, which then takes the spare width.
     */
    private static int addRow(JPanel panel, int row, String label, String value) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        panel.add(new JLabel(label), c);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        JTextField field = new JTextField(value);
        field.setEditable(false);
        panel.add(field, c);
        return row + 1;
    }

    /**
     * Ask for the details of a new identity and create a key with a self-signed certificate
     * for it in the user's keystore. Its alias is its name, or unit or organisation if that
     * is empty, with a number added if the alias is taken.
     */
    void editIdentity(JComponent root, final KeyStoreAliasList list) throws Exception {
        JTextField name = new JTextField(20), unit = new JTextField(20), org = new JTextField(20), city = new JTextField(20), state = new JTextField(20);
        JPasswordField password = new JPasswordField(20), confirm = new JPasswordField(20);
        // The country codes are sorted for the combo box, and the default locale's country is
        // preselected.
        String[] codes = Locale.getISOCountries();
        Arrays.sort(codes);
        JComboBox country = new JComboBox(codes);
        country.setRenderer(new CountryCellRenderer(this));
        country.setSelectedItem(Locale.getDefault().getCountry());
        NewIdentityDialogPanel dialog = new NewIdentityDialogPanel(this, name, unit, org, city, state, password, confirm);
        JPanel form = new JPanel(new GridBagLayout());
        // Each row pairs a UIManager key for the label with its component, laid out one per grid
        // row in this order.
        Object[][] rows = {
            { "PDFViewer.Name", name }, { "PDFViewer.OrganizationUnit", unit }, { "PDFViewer.Organization", org },
            { "PDFViewer.City", city }, { "PDFViewer.State", state }, { "PDFViewer.Country", country },
            { "PDFViewer.Password", password }, { "PDFViewer.ConfirmPassword", confirm }
        };
        for (int i=0;i<rows.length;i++) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = i;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, 4, 2, 4);
            form.add(new JLabel(UIManager.getString((String)rows[i][0])), c);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            form.add((Component)rows[i][1], c);
        }
        dialog.add(form);
        // showDialog returns true only when the dialog is accepted; a cancel creates nothing.
        if (dialog.showDialog(root, UIManager.getString("PDFViewer.NewIdentity"))) {
            // The base alias falls back from name to unit to organisation: with name empty and
            // unit "Sales", the base is "Sales".
            String base = name.getText().trim();
            if (base.length() == 0) {
                base = unit.getText().trim();
            }
            if (base.length() == 0) {
                base = org.getText().trim();
            }
            String alias = base;
            // Numbering starts at 2: if "Sales" and "Sales 2" are both taken, the alias becomes
            // "Sales 3".
            for (int i=2;keyStoreManager.getKeyStore().containsAlias(alias);i++) {
                alias = base + " " + i;
            }
            final Thread thread = new CreateSelfSignedKeyTask(this, alias, name, unit, org, city, state, country, password).start(root, UIManager.getString("PDFViewer.CreatingIdentity"));
            // The join happens on its own thread so the event thread is not blocked, and the
            // reload is posted back to the event thread because Swing components are changed
            // there.
            new Thread() {
                public void run() {
                    try {
                        thread.join();
                    } catch (InterruptedException e) { }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            list.reload();
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Add a certificate to the user's keystore as a trusted certificate, under its subject's
     * name. If <code>file</code> is null the user chooses the file.
     */
    void importCertificate(JComponent root, KeyStoreAliasList list, File file) throws Exception {
        // With no file given, a cancelled chooser returns before anything is read or changed.
        if (file == null) {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(root) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            file = chooser.getSelectedFile();
        }
        InputStream in = new FileInputStream(file);
        X509Certificate cert;
        try {
            // The stream is closed even when the file does not parse as an X.509 certificate; in
            // that case the exception goes to the caller and the keystore is left unchanged.
            cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
        // The alias is the subject's distinguished name, and every list is then refilled so the
        // new entry appears in each tab that shows it.
        keyStoreManager.addCertificate(cert.getSubjectX500Principal().getName(), cert);
        reloadIdentities(root);
    }

    /**
     * Fill every list in the dialog again from the keystores.
     */
    void reloadIdentities(JComponent root) {
        for (Iterator i=lists.iterator();i.hasNext();) {
            ((KeyStoreAliasList)i.next()).reload();
        }
    }

    /**
     * Write the certificate of an entry to a file the user chooses, DER-encoded.
     */
    void exportFile(JComponent root, KeyStore keystore, String alias, String fileName) throws Exception {
        // A null alias returns before any chooser is shown.
        if (alias == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        // Preselects the suggested name in the chooser's current directory.
        chooser.setSelectedFile(new File(fileName));
        if (chooser.showSaveDialog(root) == JFileChooser.APPROVE_OPTION) {
            OutputStream out = new FileOutputStream(chooser.getSelectedFile());
            try {
                // getEncoded gives the DER form of the certificate alone, so only the certificate
                // is written to the file.
                out.write(keystore.getCertificate(alias).getEncoded());
            } finally {
                out.close();
            }
        }
    }
}
