package org.galteza.pdf2.viewer2.feature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;

import org.galteza.pdf2.AnnotationText;
import org.galteza.pdf2.PDFStyle;

/**
 * Keeps the standard style of each kind of note annotation: the style new notes of that kind
 * start with.
 */
public class AnnotationNoteFactory {

    private static final Map standardStyles = new HashMap();

    /**
     * Give a new annotation the standard style saved for its kind, if any, and return it.
     */
    static AnnotationText withStandardStyle(AnnotationText annot) {
        PDFStyle style = (PDFStyle)standardStyles.get(annot.getClass());
        if (style != null) {
            annot.setStyle(new PDFStyle(style));
        }
        return annot;
    }

    /**
     * Return a button that saves the annotation's current style as the standard style of its
     * kind.
     */
    public static JComponent makeSaveAsStandardStyleButton(JComponent parent, final AnnotationText annot) {
        JButton button = new JButton(UIManager.getString("PDFViewer.SaveAsStandardStyle"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                standardStyles.put(annot.getClass(), new PDFStyle(annot.getStyle()));
            }
        });
        return button;
    }
}
