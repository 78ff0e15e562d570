/*
 * Shows a certificate's text form in a resizable dialog with an OK button. OK goes through
 * CloseDialogListener, which hides and disposes the dialog; the window close control goes through
 * CloseWindowAdapter, which disposes it.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

import org.galteza.pdf2.viewer2.Util;

class ShowCertificateListener implements ActionListener {
    final javax.swing.JComponent root;
    final X509Certificate cert;
    ShowCertificateListener(final ManageIdentities identity, final javax.swing.JComponent root, final X509Certificate cert) {
        super();
        this.root = root;
        this.cert = cert;
    }
    public void actionPerformed(final ActionEvent ae) {
        final javax.swing.JDialog cdialog = Util.newJDialog(root, javax.swing.UIManager.getString("PDFViewer.DigitalIdentities"), true);
        javax.swing.JTextArea ta = new javax.swing.JTextArea();
        ta.setText(cert.toString());
        ta.setEditable(false);
        // Setting the text moves the caret to the end, so resetting it to 0 makes the scroll pane
        // open at the top.
        ta.setCaretPosition(0);
        javax.swing.JScrollPane sp = new javax.swing.JScrollPane(ta);
        // Sets the initial size pack will use; longer text scrolls inside it.
        sp.setPreferredSize(new java.awt.Dimension(500, 300));
        
        javax.swing.JPanel buttons = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        javax.swing.JButton ok = new javax.swing.JButton(javax.swing.UIManager.getString("PDFViewer.OK"));
        ok.addActionListener(new CloseDialogListener(this, cdialog));
        buttons.add(ok);
        javax.swing.JPanel content = new javax.swing.JPanel(new java.awt.BorderLayout());
        content.add(sp, "Center");
        content.add(buttons, "South");
        cdialog.setContentPane(content);
        cdialog.setResizable(true);
        // pack follows setContentPane so the size comes from the content, and centering on root
        // then uses that packed size.
        cdialog.pack();
        cdialog.setLocationRelativeTo(root);
        // Added before setVisible so the close control disposes the dialog from its first display.
        cdialog.addWindowListener(new CloseWindowAdapter(this, cdialog));
        cdialog.setVisible(true);
    }
}
