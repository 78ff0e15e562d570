package org.galteza.pdf2.viewer2;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * A JOptionPane whose texts come from the viewer's localized strings.
 */
public class SuperJOptionPane extends JOptionPane {

    /**
     * Return the localized text of a word, the UIManager string "PDFViewer." followed by the
     * word; the word itself if there is no such string.
     */
    public static String getLocalizedString(String word) {
        String s = UIManager.getString("PDFViewer." + word);
        return s == null ? word : s;
    }
}
