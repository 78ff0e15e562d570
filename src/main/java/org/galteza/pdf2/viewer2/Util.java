package org.galteza.pdf2.viewer2;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer.ErrorDialog;

/**
 * Helper methods used across the viewer.
 */
public class Util {

    private Util() {
    }

    /**
     * Show an error in a message box over the given component, and print its stack trace.
     */
    public static void displayThrowable(Throwable t, Component c) {
        ErrorDialog.showError(t, UIManager.getString("PDFViewer.Error"), c);
    }

    /**
     * Show an error in a message box over the given component, naming what it happened to,
     * such as a file or URL, and print its stack trace.
     */
    public static void displayThrowable(String what, Throwable t, Component c) {
        t.printStackTrace();
        String message = t.getMessage() == null ? t.toString() : t.getMessage();
        JOptionPane.showMessageDialog(c, what + ": " + message, UIManager.getString("PDFViewer.Error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Return the UIManager text for the key, with "{1}" in it replaced by the given value.
     */
    public static String getUIString(String key, String value) {
        String s = UIManager.getString(key);
        return s == null ? value : s.replace("{1}", value);
    }

    /**
     * Return true if this code may write files, which it may unless a security manager forbids it.
     */
    public static boolean hasFilePermission() {
        try {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkWrite("<<ALL FILES>>");
            }
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Create a dialog owned by the window that holds the given component.
     */
    public static JDialog newJDialog(Component c, String title, boolean modal) {
        Window w = c == null ? null : SwingUtilities.getWindowAncestor(c);
        JDialog dialog = new JDialog(w, title);
        dialog.setModal(modal);
        return dialog;
    }
}
