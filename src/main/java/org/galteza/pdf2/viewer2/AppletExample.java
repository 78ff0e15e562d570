package org.galteza.pdf2.viewer2;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Runs {@link PDFViewerApplet} without a browser: this does the host's part, a frame and the
 * applet's parameters, then init and start. The parameters are the arguments, each
 * <i>name</i>=<i>value</i>; relative URLs are resolved against the current directory.
 */
public class AppletExample {

    public static void main(String[] args) throws MalformedURLException {
        final Map parameters = new HashMap();
        for (int i=0;i<args.length;i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                System.err.println("Usage: java org.galteza.pdf2.viewer2.AppletExample [name=value ...]");
                return;
            }
            parameters.put(args[i].substring(0, eq), args[i].substring(eq+1));
        }
        final URL base = new File(".").getAbsoluteFile().toURI().toURL();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final PDFViewerApplet applet = new PDFViewerApplet();
                applet.setStub(new AppletStub() {
                    public boolean isActive() { return true; }
                    public URL getDocumentBase() { return base; }
                    public URL getCodeBase() { return base; }
                    public String getParameter(String name) { return (String)parameters.get(name); }
                    public AppletContext getAppletContext() { return null; }
                    public void appletResize(int width, int height) { }
                });
                JFrame frame = new JFrame("PDFViewerApplet");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // As in a browser, the applet is shown once it has started
                applet.setVisible(false);
                frame.getContentPane().add(applet);
                frame.setSize(800, 600);
                frame.setVisible(true);
                applet.init();
                applet.start();
                applet.setVisible(true);
                frame.validate();
            }
        });
    }
}
