/*
 * Runs the PDF viewer as an applet, taking every setting from applet parameters through
 * getProperty. init sets the look and feel, stores a static property for About, drops features
 * switched off by parameters, builds the PDFViewer and registers the applet as its property
 * manager and document listener. The PDFs named in parameters are loaded once, on the first show
 * event. loadPDF resolves URLs against the document base and starts the importer's task.
 * documentUpdated forwards each document panel event to a JavaScript function named by a
 * parameter, which is reached through reflection.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PropertyManager;
import org.galteza.pdf2.StandardEncryptionHandler;
import org.galteza.pdf2.viewer2.feature.About;
import org.galteza.pdf2.viewer2.feature.PDFImporter;

/**
 * This class runs the PDF viewer as an applet, configured through the applet parameters.
 */
public class PDFViewerApplet extends JApplet implements DocumentPanelListener, PropertyManager
{
	/**
	 * Created in init; getViewer, loadPDF and runWidgetAction use it, so they must not be called
	 * before init.
	 */
	private PDFViewer viewer;
	/**
	 * Name of the JavaScript function to call; when null, documentUpdated does nothing.
	 */
	private String callbackName;

	/**
	 * Class objects are looked up on first use through classForName and then kept in these static
	 * fields for all instances.
	 */
	static Class ancestorClass;
	static Class pdfImporterClass;

    /**
     * Parameter names, labels and class names, each built when the class loads by passing a
     * literal through stringToChars and then charsToString.
     */
    private final static String[] strings = {
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars("")),
    	charsToString(stringToChars(""))
    };

    public void init()
    {
    	// If the system look and feel cannot be set, the error is ignored and the default one
    	// stays.
    	try {
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    		SwingUtilities.updateComponentTreeUI(this);
    	} catch(Throwable t) {
    	}

    	try {
    		// Only whether this call throws matters, since its result is discarded; if it throws,
    		// the catch stores a value built from the document base instead.
    		System.getProperty(strings[16]);
    		About.putStaticProperty(strings[19],strings[18]);
    	} catch(Throwable t) {
    		About.putStaticProperty(strings[19],new StringBuffer().append(strings[15]).append(getDocumentBase()).toString());
    	}

    	// The features are copied into a new list so entries can be removed through its iterator.
    	List features = new ArrayList(ViewerFeature.getAllFeatures());
    	Iterator i = features.iterator();

    	/* Remove any features the user says to not use */
    	while (i.hasNext()) {
    		ViewerFeature feature = (ViewerFeature)i.next();
    		String name = feature.getName();
    		// A feature is removed when the parameter for either its name or its fully qualified
    		// class name equals strings[20]; one match is enough.
    		if (strings[20].equals(getProperty(new StringBuffer().append(strings[8]).append(name).toString())) ||
    				strings[20].equals(getProperty(new StringBuffer().append(strings[8]).append(feature.getClass().getName()).toString()))) {
    			i.remove();
    		}
    	}

    	callbackName = getProperty(strings[4]);

    	viewer = new PDFViewer(features);
    	// When an ancestor of the looked-up class has exactly the runtime class named by
    	// strings[21], the viewer gets a light grey background.
    	Container ancestor = SwingUtilities.getAncestorOfClass((ancestorClass == null ? (ancestorClass = classForName(strings[17])) : ancestorClass), this);
    	if (ancestor != null && ancestor.getClass().getName().equals(strings[21])) {
    		viewer.setBackground(new Color(0xD0D0D0));
    	}

    	viewer.setPropertyManager(this);
    	viewer.addDocumentPanelListener(this);
    	setContentPane(viewer);
    	// PDFs are loaded only once the applet is shown, and the listener removes itself at the
    	// end so later show events load nothing again.
    	addComponentListener(new ComponentAdapter() {
    		// These inner strings hide the outer array, so strings[0] and strings[1] in this
    		// listener use the inner class's own keys.
    		private final String[] strings = {
    			charsToString(stringToChars("")),
    			charsToString(stringToChars(""))
    		};

    		public void componentShown(ComponentEvent e) {
    			/* Load the PDFs named in the applet parameters, then stop listening */
    			String url = getProperty(strings[1]);	
    			if (url != null) {
    				try {
    					loadPDF(url, getProperty(strings[0]));
    				} catch (IOException ex) {
    					Util.displayThrowable(url,ex,PDFViewerApplet.this);
    				}
    			}
    			// Numbered parameters are read from 2 upward and the loop stops at the first
    			// missing one, so with names N, N2 and N4 the N4 entry is never loaded; each
    			// failed load is shown to the user and the loop goes on.
    			for (int i = 2; (url = getProperty(new StringBuffer().append(strings[1]).append(i).toString())) != null; i++) {
    				try {
    					loadPDF(url, getProperty(new StringBuffer().append(strings[0]).append(i).toString()));
    				} catch (IOException ex) {
    					Util.displayThrowable(url,ex,PDFViewerApplet.this);
    				}
    			}
    			removeComponentListener(this);
    		}

    		private final char[] stringToChars(final String s) {
    			final char[] chars = s.toCharArray();
    			if (chars.length<2) {
    				chars[0] ^= 0x70;
    			}
    			return chars;
    		}

    		private final String charsToString(final char[] chars) {
    			final int n = chars.length;
    			for (int i=0,m=n;i<m;i++) {
    				chars[i] ^= ((i%5) == 0) ? 0x55 : ((i%5) == 1) ? 0x0a : ((i%5) == 2) ? 0x55 : ((i%5) == 3) ? 0x66 : 0x70;
    			}
    			return new String(chars).intern();
    		}
    	});
    }

    /**
     * A missing parameter gives null, and a relative value is resolved against the document base.
     */
    public URL getURLProperty(String name) throws MalformedURLException {
    	String value = getProperty(name);
    	return value == null ? null : new URL(getDocumentBase(), value);
    }

    public String getProperty(String name) {
    	return getParameter(name);
    }

    public String getAppletInfo() {
    	return new StringBuffer().append(strings[3]).append(PDF.VERSION).append(strings[2]).toString();
    }

    public String[][] getParameterInfo() {
    	Collection features = ViewerFeature.getAllFeatures();
    	// There is one row per feature plus three fixed rows, each holding a name, a type and a
    	// description.
    	String[][] paraminfo = new String[features.size() + 3][];
    	int i = 0;
    	Iterator it = features.iterator();
    	while (it.hasNext()) {
    		ViewerFeature feature = (ViewerFeature)it.next();
    		String name = feature.getName();
    		paraminfo[i++] = new String[] { new StringBuffer().append(strings[8]).append(name).toString(), strings[12], new StringBuffer().append(strings[10]).append(name).append(strings[5]).toString() };
    	}
    	paraminfo[i++] = new String[] { strings[4], strings[7], strings[13] };
    	paraminfo[i++] = new String[] { strings[14], strings[7], strings[9] };
    	paraminfo[i++] = new String[] { strings[11], strings[7], strings[6] };
    	return paraminfo;
    }

    /**
     * Load a PDF into the viewer
     * @param url a <b>relative</b> URL to the PDF to load, relative to the current document
     */
    public void loadPDF(String url) throws IOException {
    	loadPDF(url, null);
    }

    /**
     * Load a PDF into the viewer, specifying an open (user) password
     * @param url a <b>relative</b> URL to the PDF to load, relative to the current document
     */
    public void loadPDF(String url, String password) throws IOException {
    	// When the viewer has no importer feature, for example because init removed it, a new
    	// PDFImporter is used so loading still works.
    	PDFImporter importer = (PDFImporter)viewer.getFeature(pdfImporterClass == null ? (pdfImporterClass = classForName(strings[1])) : pdfImporterClass);
    	if (importer == null) {
    		importer = new PDFImporter();
    	}
    	// When a password is given, the importer's encryption handlers are replaced by one
    	// standard handler holding it as the user password.
    	if (password != null) {
    		Set eims = importer.getEncryptionHandlers();
    		eims.clear();
    		StandardEncryptionHandler eim = new StandardEncryptionHandler();
    		eim.setUserPassword(password);
    		eims.add(eim);
    	}
    	// Per java.net.URL rules, an absolute url replaces the document base, while a relative one
    	// is resolved against it.
    	URL loc = new URL(getDocumentBase(), url);
    	importer.getImporter(viewer, loc).start(viewer, SuperJOptionPane.getLocalizedString(strings[0]));
    }

    public PDFViewer getViewer() {
    	return viewer;
    }

    /**
     * Run an action for a given widget, as if the user clicked it
     */
    public void runWidgetAction(String name) {
    	ViewerFeature feature = viewer.getFeature(name);
    	if (feature instanceof ViewerWidget) {
    		DocumentPanel dp = viewer.getActiveDocumentPanel();
    		// The action is skipped only when no document panel is active and the widget needs
    		// one; names that are not ViewerWidget features do nothing.
    		if (!(dp == null && ((ViewerWidget)feature).isDocumentRequired())) {
    			((ViewerWidget)feature).action(new ViewerEvent(viewer,dp));
    		}
    	}
    }

    /**
     * This method is called whenever the state of a DocumentPanel changes, and
     * is intended to be used to implement much of the Javascript API.<p>
     * The method will call a callback method if one is specified.
     * @param dpe the DocumentPanelEvent so that Javascript can retrieve information
     *            about the current state of the viewer, and run other methods.
     */
    public void documentUpdated(final DocumentPanelEvent dpe) {
    	if (callbackName != null) {
    		// JSObject.getWindow is called through reflection, and the event is passed as the
    		// callback's only argument; the caught errors are printed, not rethrown.
    		try {
    		      	((JSObject)JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, this)).call(callbackName, dpe);
        	} catch (ClassCastException e) {
        		e.printStackTrace();
        	} catch (ReflectiveOperationException e) {
        		// JSObject.getWindow is only there when a browser plugin provides it
        		e.printStackTrace();
        	}
    	}
    }

    static Class classForName(String c) {
    	try {
    		// ClassNotFoundException is turned into the unchecked NoClassDefFoundError, so the
    		// lazy lookups in expressions need no try block.
    		return Class.forName(c);
    	} catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }

    /**
     * For input shorter than two characters, the first character gets an extra XOR before
     * charsToString applies the cycling key.
     */
    private final static char[] stringToChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length<2) {
            chars[0] ^= 0x24;
        }
        return chars;
    }

    private final static String charsToString(final char[] chars) {
        final int n = chars.length;
        // Each character is XORed with one of five constants chosen by its index modulo 5, so
        // index 6 uses the second constant, 0x44.
        for (int i=0,m=n;i<m;i++) {
            chars[i] ^= ((i%5) == 0) ? 0x37 : ((i%5) == 1) ? 0x44 : ((i%5) == 2) ? 0x28 : ((i%5) == 3) ? 0x31 : 0x24;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
