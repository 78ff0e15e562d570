package org.galteza.pdf2.viewer2.feature;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.EncryptionHandler;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.viewer2.LongRunningTask;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.SuperJOptionPane;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * Opens a PDF from a file the user chooses, or from a URL, and shows it in the viewer.
 * Encrypted documents are opened with the handlers in {@link #getEncryptionHandlers}.
 */
public class PDFImporter extends ViewerWidget {

    private final Set encryptionHandlers = new LinkedHashSet();

    public PDFImporter() {
        super("Open");
        setButton("Document", "resources/icons/folder.png", "PDFViewer.tt.Open");
        setMenu("File\tOpen", 'o');
    }

    public boolean isDocumentRequired() {
        return false;
    }

    /**
     * Return the set of {@link EncryptionHandler}s tried on encrypted documents; it can be
     * changed.
     */
    public Set getEncryptionHandlers() {
        return encryptionHandlers;
    }

    public void action(ViewerEvent event) {
        PDFViewer viewer = event.getViewer();
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(viewer) == JFileChooser.APPROVE_OPTION) {
            try {
                getImporter(viewer, chooser.getSelectedFile().toURI().toURL()).start(viewer, SuperJOptionPane.getLocalizedString("Loading"));
            } catch (Exception e) {
                Util.displayThrowable(e, viewer);
            }
        }
    }

    /**
     * Return a task that reads the PDF at the URL and opens it in the viewer. A file is opened
     * under its path, so it can be saved back there; any other URL under the URL.
     */
    public LongRunningTask getImporter(final PDFViewer viewer, final URL url) {
        return new LongRunningTask() {
            private final float[] progress = new float[1];

            public boolean isCancellable() {
                return false;
            }

            public float getProgress() {
                return progress[0];
            }

            public void run() throws Exception {
                InputStream in = url.openStream();
                final PDF pdf;
                try {
                    pdf = new PDF(new PDFReader(in, (EncryptionHandler[])encryptionHandlers.toArray(new EncryptionHandler[encryptionHandlers.size()]), progress));
                } finally {
                    in.close();
                }
                final String name = url.getProtocol().equals("file") ? new File(url.toURI()).getPath() : url.toString();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        viewer.loadPDF(pdf, name);
                    }
                });
            }
        };
    }
}
