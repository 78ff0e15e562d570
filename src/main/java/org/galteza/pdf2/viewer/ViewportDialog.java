package org.galteza.pdf2.viewer;

import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Lets the user set the resolution and the view position of a viewport.
 */
public class ViewportDialog {

    /**
     * Show the dialog over the frame; if the user accepts it, the viewport is changed.
     * @param modal whether the dialog blocks the frame while it is shown
     */
    public ViewportDialog(final JFrame frame, final PDFViewport viewport, boolean modal) {
        final JTextField dpi = new JTextField(Double.toString(viewport.getDPI()), 8);
        final JTextField x = new JTextField(Double.toString(viewport.getViewPosition().getX()), 8);
        final JTextField y = new JTextField(Double.toString(viewport.getViewPosition().getY()), 8);
        JPanel panel = new JPanel(new GridLayout(3, 2, 4, 4));
        panel.add(new JLabel("DPI"));
        panel.add(dpi);
        panel.add(new JLabel("X (points)"));
        panel.add(x);
        panel.add(new JLabel("Y (points)"));
        panel.add(y);
        final JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        javax.swing.JDialog dialog = pane.createDialog(frame, "Viewport");
        dialog.setModal(modal);
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (pane.getValue() instanceof Integer && ((Integer)pane.getValue()).intValue() == JOptionPane.OK_OPTION) {
                    try {
                        viewport.setViewPosition(Double.parseDouble(x.getText()), Double.parseDouble(y.getText()), Double.parseDouble(dpi.getText()));
                    } catch (RuntimeException e) {
                        ErrorDialog.showError(e, "Viewport", frame);
                    }
                }
            }
        });
        dialog.setVisible(true);
    }
}
