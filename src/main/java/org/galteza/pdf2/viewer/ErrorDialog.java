package org.galteza.pdf2.viewer;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows an error to the user.
 */
public class ErrorDialog {

    private ErrorDialog() {
    }

    /**
     * Show the error's message in a message box over the given component, and print its
     * stack trace.
     * @param e the error
     * @param title the title of the message box
     * @param parent the component to show it over, or null
     */
    public static void showError(Throwable e, String title, Component parent) {
        e.printStackTrace();
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
