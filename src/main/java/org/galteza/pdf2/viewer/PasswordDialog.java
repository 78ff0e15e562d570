package org.galteza.pdf2.viewer;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PasswordException;

/**
 * Asks for the password of an encrypted PDF until it opens the file or the user cancels.
 */
public class PasswordDialog {

    private PDFReader reader;

    /**
     * Ask for the password of the file, over the given frame. The dialog is modal, so this
     * returns once the file is open or the user has cancelled.
     */
    public PasswordDialog(JFrame frame, File file) {
        while (reader == null) {
            JPasswordField field = new JPasswordField(20);
            int option = JOptionPane.showConfirmDialog(frame, field, "Password for " + file.getName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option != JOptionPane.OK_OPTION) {
                return;
            }
            try {
                reader = new PDFReader(file, new String(field.getPassword()));
            } catch (PasswordException e) {
                JOptionPane.showMessageDialog(frame, "Wrong password", "Password", JOptionPane.ERROR_MESSAGE);
            } catch (Exception e) {
                ErrorDialog.showError(e, "Error", frame);
                return;
            }
        }
    }

    /**
     * Whether a password that opens the file was given.
     */
    public boolean isValidPswd() {
        return reader != null;
    }

    /**
     * Return the reader opened with the password, or null.
     */
    public PDFReader getReader() {
        return reader;
    }
}
