package org.galteza.pdf2.viewer2.feature;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * Shows the version of the library and the properties the host has put here, such as where
 * the viewer was started from.
 */
public class About extends ViewerWidget {

    private static final Map properties = new LinkedHashMap();

    public About() {
        super("About");
        setButton("Help", "resources/icons/help.png", "PDFViewer.tt.About");
        setMenu("Help\tAbout", (char)0);
    }

    /**
     * Set a property shown in every about box.
     */
    public static void putStaticProperty(String key, String value) {
        properties.put(key, value);
    }

    public boolean isDocumentRequired() {
        return false;
    }

    public void action(ViewerEvent event) {
        StringBuffer sb = new StringBuffer();
        sb.append(PDF.VERSION);
        for (Iterator i=properties.entrySet().iterator();i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            sb.append('\n').append(e.getKey()).append(": ").append(e.getValue());
        }
        JOptionPane.showMessageDialog(event.getViewer(), sb.toString(), UIManager.getString("PDFViewer.About"), JOptionPane.INFORMATION_MESSAGE);
    }
}
