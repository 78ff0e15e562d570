/*
 * Shows a document's pages as a column of buttons, each labelled with its page number, that switch
 * the viewport to that page when clicked. A background daemon thread renders each page's image
 * with a PDFParser and hands it to the Swing event thread, which sets it as that button's icon.
 */
package org.galteza.pdf2.viewer;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFParser;

/**
 * A column of small images of the pages of a document; clicking one shows that page in the
 * viewport. The images are drawn in the background.
 */
public class ThumbnailView extends JPanel {

    private final PDFViewport viewport;

    public ThumbnailView(PDFViewport viewport) {
        this.viewport = viewport;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /**
     * Show the pages of the given document.
     */
    public void setDocument(final PDF document) {
        // Drops the buttons of any previous document; with null the panel is left empty and laid
        // out again.
        removeAll();
        if (document == null) {
            revalidate();
            return;
        }
        final JButton[] buttons = new JButton[document.getNumberOfPages()];
        for (int i=0;i<buttons.length;i++) {
            // Final copy of the loop index for the listener: pages count from 0, labels from 1, so
            // the button labelled "3" calls setPageNumber(2).
            final int page = i;
            buttons[i] = new JButton(Integer.toString(i+1));
            buttons[i].setVerticalTextPosition(JButton.BOTTOM);
            buttons[i].setHorizontalTextPosition(JButton.CENTER);
            buttons[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    viewport.setPageNumber(page);
                }
            });
            add(buttons[i]);
        }
        revalidate();
        // Rendering runs off the event thread so the buttons appear first and stay usable while
        // images are drawn.
        Thread thread = new Thread("Thumbnails") {
            public void run() {
                PDFParser parser = new PDFParser(document);
                for (int i=0;i<buttons.length;i++) {
                    try {
                        final BufferedImage image = parser.getPagePainter(i).getImage(12f, ColorModel.getRGBdefault());
                        final JButton button = buttons[i];
                        // Swing components must be changed on the event thread, so the icon is set
                        // there.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                button.setIcon(new ImageIcon(image));
                            }
                        });
                    } catch (Exception e) {
                        // A page that fails to render keeps its text-only button, and the loop
                        // goes on to the next page.
                        e.printStackTrace();
                    }
                }
            }
        };
        // As a daemon, the thread does not keep the JVM running once other threads end.
        thread.setDaemon(true);
        thread.start();
    }
}
