package org.galteza.pdf2.viewer2.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A panel shown in a modal dialog with OK and Cancel buttons. OK accepts the dialog once
 * {@link #validateDialog} finds nothing wrong; Cancel, or closing the window, cancels it.
 */
public class DialogPanel extends JPanel {

    private final boolean cancellable;
    private JDialog dialog;
    private boolean accepted;

    /**
     * Create a panel with OK and Cancel buttons.
     */
    public DialogPanel() {
        this(true);
    }

    /**
     * Create a panel with an OK button, and a Cancel button if <code>cancellable</code> is true.
     */
    public DialogPanel(boolean cancellable) {
        super(new BorderLayout());
        this.cancellable = cancellable;
    }

    /**
     * Return null if the values entered are valid, otherwise the message to show.
     * The default returns null.
     */
    public String validateDialog() {
        return null;
    }

    /**
     * Close the dialog as accepted.
     */
    public void acceptDialog() {
        accepted = true;
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /**
     * Close the dialog as cancelled.
     */
    public void cancelDialog() {
        accepted = false;
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /**
     * Show this panel in a modal dialog over the given component, and wait for it to close.
     * @return true if it was accepted
     */
    public boolean showDialog(Component parent, String title) {
        dialog = new JDialog(parent == null ? null : SwingUtilities.getWindowAncestor(parent), title);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(UIManager.getString("PDFViewer.OK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String error = validateDialog();
                if (error == null) {
                    acceptDialog();
                } else {
                    JOptionPane.showMessageDialog(DialogPanel.this, error, UIManager.getString("PDFViewer.Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        buttons.add(ok);
        if (cancellable) {
            JButton cancel = new JButton(UIManager.getString("PDFViewer.Cancel"));
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelDialog();
                }
            });
            buttons.add(cancel);
        }
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelDialog();
            }
        });
        JPanel content = new JPanel(new BorderLayout());
        content.add(this, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        accepted = false;
        dialog.setVisible(true);
        return accepted;
    }
}
