package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SimpleAffineTransform;

/**
 * The PDFAction class manages a PDF "action", which describes various things
 * that can happen on a {@link PDFPage} or annotation in a {@link PDF}.
 */

public final class PDFAction extends PDFDictionary {

    private PDF pdf;
    
    /**
     * The method for submitting the form parameters.
     * @see #formSubmit
     */
    public static final int METHOD_HTTP_POST = 1<<2; // 4

    /**
     * The method for submitting the form parameters.
     * @see #formSubmit
     */
    public static final int METHOD_HTTP_IMAGEMAP_POST = METHOD_HTTP_POST | 1<<4; // 4+16=20
    
    /**
     * The method for submitting the form parameters.
     * @see #formSubmit
     */
    public static final int METHOD_FDF = 0;

    /**
     * The method for submitting the form parameters.
     * @see #formSubmit
     */
    public static final int METHOD_XML = 1<<5; // 32

    /**
     * The method for submitting the form parameters.
     * @see #formSubmit
     */
    public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 1<<7; //128

    /**
     * The method for submitting the form parameters.
     * @see #formSubmit
     */
    public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = (1<<10) | 1<<7; //1152
    
    /**
     * The method for submitting the form parameters.
     * @see #formSubmit
     */
    public static final int METHOD_PDF = 1<<8; //256

    static final PDFAction NOOP;
    
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    
    static {
		NOOP = named(decode(toChars("")));
	}
   

    PDFAction(PDFDictionary dict) {
        super(dict, strings[ 41]);
        if (!has("")) {
			put("", new PDFName(strings[14]));
		}
    }
    
    PDFAction(PDFArray gotoarray) {
        super(strings[ 41]);
        put ("", new PDFName(strings[14]));
        put ("", gotoarray);
    }
    
    private PDFAction(String type) {
        super(strings[ 41]);
        put ("", new PDFName (type));
    } 

    /**
     * Create a new "goto" action, that will jump to another page in the same
     * document. The new page will be "fixed" in the window.
     *
     * @param page the page the action will jump to
     * @return a new "goto" action
     */
    public static PDFAction goTo(PDFPage page) {
        return goTo(page, Float.NaN, Float.NaN, Float.NaN);
    }
           

    /**
     * Create a new "goto" action, that will jump to a page in the same document
     * displaying it at a certain viewport. The new page will be "fixed" in the window.
     *
     * @param page the page the action will jump to
     * @param top the new top coordinate
     * @param left the new left coordinate
     * @param zoom the zoom to display the new page at
     * @return a new "goto" action
     */
    public static PDFAction goTo(PDFPage page, float top, float left, float zoom) {
        PDFArray gotoj = new PDFArray(5);
        if (page == null) {
            throw new IllegalArgumentException(strings[ 48]);
        }
        gotoj.add(page);
        gotoj.add(new PDFName(strings[ 32]));
        float x = page.getUserToPdfTransform().cx(top, left);
        float y = page.getUserToPdfTransform().cy(top, left);
        if (Float.isNaN(x)) {
            gotoj.add(PDFObject.NULL);
        } else {
            gotoj.add(new PDFNumber(x));
        }
        if (Float.isNaN(y)) {
            gotoj.add(PDFObject.NULL);
        } else {
            gotoj.add(new PDFNumber(y));
        }
        if (Float.isNaN(zoom)) {
            gotoj.add(PDFObject.NULL);
        } else {
            gotoj.add(new PDFNumber(zoom));
        }
        return new PDFAction(gotoj);
    }
           
    /**
     * Create a new "go to" action, that will jump to another page within
     * the same document, fitting it to the size of the window at the 
     * time the new page occupies it
     *
     * @param page the page the action will jump to
     * @return a new "go to" action
     */
    public static PDFAction goToFit(PDFPage page) {
        PDFArray gotoj = new PDFArray(2);
        gotoj.add(page);
        gotoj.add(new PDFName(strings[ 10]));
        return new PDFAction(gotoj);
    }

    /**
     * Create a new "go to" action, that will jump to another page within
     * the same document, fitting it to the width of the window at the 
     * time the new page occupies it.
     *
     * @param page the page the action will jump to
     * @param topcoord the top coordinate the new page will occupy the window at.
     * @return a new "go to" action
     */
    public static PDFAction goToFitWidth(PDFPage page, float topcoord) {
        PDFArray gotoj = new PDFArray(3);
        gotoj.add(page);
        gotoj.add(new PDFName(strings[ 22]));
        gotoj.add(new PDFNumber(topcoord));
        return new PDFAction(gotoj);
    }

    /**
     * Create a new "go to" action, that will jump to another page within
     * the same document, filling each new page to the height of the window
     * at the time the new page occupies it.
     *
     * @param page the page the action will jump to
     * @param leftcoord the left coordinate the new page will occupy the window at.
     * @return a new "go to" action
     */
    public static PDFAction goToFitHeight(PDFPage page, float leftcoord) {
        PDFArray gotoj = new PDFArray(3);
        gotoj.add(page);
        gotoj.add(new PDFName(strings[ 20]));
        gotoj.add(new PDFNumber(leftcoord));
        return new PDFAction(gotoj);
    }
           
    /**
     * Create a new "go to" action, that will jump to another page within
     * the same document, filling the window with the page's contents
     * at a particular size
     *
     * @param page the page the action will jump to
     * @param top the top coordinate
     * @param left the left coordinate
     * @param bottom the bottom coordinate
     * @param right the right coordinate
     * @return a new "go to" action
     */
    public static PDFAction goToFitRectangle(PDFPage page, float top, float left, float bottom, float right) {
        PDFArray gotoj = new PDFArray (6);
        if (page == null) {
            throw new IllegalArgumentException(strings[ 48]);
        }
        float ctop = page.getUserToPdfTransform().cx(top, left);
		float cleft = page.getUserToPdfTransform().cy(top, left);
		float cbottom = page.getUserToPdfTransform().cx(bottom, right);
		float cright = page.getUserToPdfTransform().cy(bottom, right);
		 if (cbottom < ctop) {
			float tmp = ctop; 
			ctop = cbottom; 
			cbottom = tmp;
		}
        if (cright < cleft) {
			float tmp = cleft;
			cleft = cright;
			cright = tmp;
	    }
        gotoj.add(page);
        gotoj.add(new PDFName(strings[ 28]));
        gotoj.add(new PDFNumber(ctop));
        gotoj.add(new PDFNumber(cleft));
        gotoj.add(new PDFNumber(cbottom));
        gotoj.add(new PDFNumber(cright));
        return new PDFAction(gotoj);
    }
    
    /**
     * Create a new "go to URL" action, that will cause a browser
     * or other application to launch in order to retrieve a certain
     * URI. 
     *
     * @param url the URI to open
     * @return a new "go to URL" action
     */
    public static PDFAction goToURL(URL url) {
        return goToURL(url, false);
    }

    /**
     * Create a new "go to URL" action, that will cause a browser
     * or other application to launch in order to retrieve a certain
     * URI, optionally within a new window
     *
     * @param url the URL to open
     * @param newwindow true to create the URL in a new window, false otherwise.
     * @return a new "go to URL" action
     */
    public static PDFAction goToURL(URL url, boolean newwindow) {
        PDFAction action = new PDFAction(strings[ 3]);
        action.put(strings[ 3], new PDFString(url.toString(), TextEncoding.PDF_2));
        if (newwindow) {
            action.put(strings[ 2], PDFBoolean.TRUE);
        }
        return action;
    }

    /**
     * Create a new "go to URL" action, that will cause a browser
     * or other application to launch in order to retrieve a certain
     * URI, optionally within a new window
     *
     * @param uri the URL to open
     * @param newwindow true to create the URL in a new window, false otherwise.
     * @return a new "go to URL" action
     */
    public static PDFAction goToURL(URI uri, boolean newwindow) {
        PDFAction action = new PDFAction(strings[ 3]);
        action.put(strings[ 3], new PDFString(uri.toString(), TextEncoding.PDF_2));
        if (newwindow) {
            action.put(strings[ 2], PDFBoolean.TRUE);
        }
        return action;
    }

    /**
     * Create a new 'go to remote' action. Equivalent to 
     * <code>goToRemote(filename,pagenumber,top,left,zoom,null)</code>
     */
    public static PDFAction goToRemote(String filename, int pagenumber, float top, float left, float zoom) {
        return goToRemote(filename, pagenumber, top, left, zoom, null);
    }
           
    /**
     * Create a new 'go to remote' action, which will open an external or local file 
     * at a specific viewport.
     *
     * @param filename the destination file
     * @param pagenumber the page number to open the file at
     * @param top the top coordinate to display
     * @param left the left coordinate to display
     * @param zoom the zoom to display the new page at
     * @param newwindow selects whether the file is opened in a new window, or null to leave it unspecified
     * @return a new "go to remote URL" action
     */
    public static PDFAction goToRemote(String filename, int pagenumber, float top, float left, float zoom, String newwindow) {
        if (pagenumber < 0) {
            throw new IllegalArgumentException(strings[ 35]);
        }
        PDFArray dest = new PDFArray(5);
        dest.add(new PDFNumber(pagenumber));
        dest.add(new PDFName(strings[ 32]));
        if (Float.isNaN(top)) {
            dest.add(PDFObject.NULL);
        } else {
            dest.add(new PDFNumber(top));
        }
        if (Float.isNaN(left)) {
            dest.add(PDFObject.NULL);
        } else {
            dest.add(new PDFNumber(left));
        }
        if (Float.isNaN(zoom)) {
            dest.add(PDFObject.NULL);
        } else {
            dest.add(new PDFNumber(zoom));
        }
        PDFAction action = new PDFAction(strings[ 37]);
        action.put("", dest);
        action.put("", new PDFString(filename, TextEncoding.PDF_2));
        if (strings[ 36].equalsIgnoreCase(newwindow)) {
            action.put(strings[ 34], PDFBoolean.TRUE);
        } else if (strings[ 38].equalsIgnoreCase(newwindow)) {
            action.put(strings[ 34], PDFBoolean.FALSE);
        }
        return action;
    }

    /**
     * Create a new 'goto remote fitrect' action, which will open an external or local file 
     * at a particular viewport.
     *
     * @param filename the destination file
     * @param pagenumber the page number to open the file at (starting at 1)
     * @param top the top coordinate to display
     * @param left the left coordinate to display
     * @param bottom the amount added to <code>top</code> to give the opposite coordinate
     * @param right the amount added to <code>left</code> to give the opposite coordinate
     * @return a new "go to remote URL" action
     */
    public static PDFAction goToFitRemoteRectangle(String filename, int pagenumber, float top, float left, float bottom, float right) {
        if (pagenumber < 1) {
            throw new IllegalArgumentException(strings[ 52]);
        }
        PDFArray dest = new PDFArray(6);
        dest.add(new PDFNumber(pagenumber-1));
        dest.add(new PDFName(strings[28]));
        dest.add(new PDFNumber(top));
        dest.add(new PDFNumber(left));
        dest.add(new PDFNumber(top + bottom));
        dest.add(new PDFNumber(left + right));
        PDFAction action = new PDFAction(strings[37]);
        action.put("", dest);
        action.put("", new PDFString(filename, TextEncoding.PDF_2));
        return action;
    }

    /**
     * Create a Launch Action, which causes the operating system to activate another
     * application.
     *
     * @param filename the application to activate or file to open
     * @param newwindow selects whether it is opened in a new window, or null to leave it unspecified
     * @return a Launch action
     */
    public static PDFAction launch(String filename, String newwindow) {
        PDFAction action = new PDFAction(strings[51]);
        action.put("", new PDFString(filename, TextEncoding.PDF_2));
        if (strings[ 36].equalsIgnoreCase(newwindow)) {
            action.put(strings[ 34], PDFBoolean.TRUE);
        } else if (strings[ 38].equalsIgnoreCase(newwindow)) {
            action.put(strings[ 34], PDFBoolean.FALSE);
        }
        return action;
    }
    
    /**
     * Create a new "Play Sound" action, which will play a sound at full volume.
     *
     * @param sound the sound to play
     * @return a new "Play Sound" action
     */
    public static PDFAction playSound(PDFSound sound) {
        return playSound(sound, 100, false, false);
    }

    /**
     * Create a new "Play Sound" action, with all parameters
     *
     * @param sound the sound to play
     * @param volume a volume, which is clamped to the range 0-100
     * @param repeat true to play the sound continually, until the next action
     * @param synchronous true if the PDF should hang until the sound stops
     * @return a new "Play Sound" action
     */
    public static PDFAction playSound(PDFSound sound, int volume, boolean repeat, boolean synchronous) {
        PDFAction action = new PDFAction(strings[ 50]);
        action.put(strings[ 50], sound);
        if (volume>100) volume=100;
        if (volume<0) volume=0;
        action.put(strings[ 54], new PDFNumber((float)volume/(float)100));
        if (repeat) {
            action.put(strings[ 55], PDFBoolean.TRUE);
        }
        if (synchronous) {
            action.put(strings[ 53], PDFBoolean.TRUE);
        }
        return action;
    }

    /**
     * Create a new Named action.
     *
     * @param name an identifier for the action, from those supported by the viewer
     * @return a new Named action
     */
    public static PDFAction named(String name) {
        PDFAction action = new PDFAction(strings[ 6]);
        action.put("", new PDFName(name));
        return action;
    }

    /**
     * Create an action that will cause a signature or form field to be shown.
     *
     * @param element the child of a FormElement whose widget is to be shown
     * @return an action to show the signature or widget
     */
    public static PDFAction showWidget(WidgetAnnotation element) {
        return widgetAction(element, true);
    }

    /**
     * Create an action that will cause a signature or form field to be hidden.
     *
     * @param element the child of a FormElement whose widget is to be hidden
     * @return an action to hide the signature or widget
     */
    public static PDFAction hideWidget(WidgetAnnotation element) {
        return widgetAction(element, false);
    }

    private static PDFAction widgetAction(WidgetAnnotation element, boolean show) {
        PDFAction action = new PDFAction(strings[ 21]);
        action.put("", element);
        action.put("", (show ? PDFBoolean.FALSE : PDFBoolean.TRUE));
        return action;
    }

    /**
     * Create a new form submit action.
     * <p>
     * Note: If <code>method</code> is {@link #METHOD_FDF}, {@link #METHOD_FDF_WITH_ALL_ANNOTATIONS} or
     * {@link #METHOD_FDF_WITH_MY_ANNOTATIONS} and <code>url</code> does not already end with the
     * FDF suffix, it will be appended.
     *
     * @param url the URL to submit the form to
     * @param method a bit-ored combination of the METHOD_XXX constants
     * @return a new "form submit" action
     * @see FormElement
     */
    public static PDFAction formSubmit(String url, int method) {
        PDFAction action = new PDFAction(strings[ 17]);
        if ((method == METHOD_FDF || method == METHOD_FDF_WITH_ALL_ANNOTATIONS || method == METHOD_FDF_WITH_MY_ANNOTATIONS) && !url.endsWith(strings[ 44])) {
            url += strings[ 44];
        }
        PDFDictionary urlspec = new PDFDictionary (strings[ 25]);
        urlspec.put (strings[ 39], new PDFName (strings[ 25]));
        urlspec.put ("", new PDFString (url, TextEncoding.PDF_2));
        action.put ("", urlspec);
        action.put (strings[ 5], new PDFNumber(method));
        return action;
    }

    /**
     * Create a new "Form Reset" action.
     *
     * @return a new "Form Reset" action
     * @see FormElement
     */
    public static PDFAction formReset() {
        return new PDFAction (strings[ 30]);
    }

    /**
     * Create a new "Form Import Data" action.
     *
     * @param file an FDF file to import data from
     * @return a new "Form Import Data" action
     * @see FormElement
     */
    public static PDFAction formImportData(String file) {
        PDFAction action = new PDFAction (strings[ 13]);
        PDFDictionary fdf = new PDFDictionary (strings[ 25]);
        fdf.put (strings[ 39], new PDFName (strings[ 25]));
        fdf.put ("", new PDFString (file, TextEncoding.PDF_2));
        action.put ("", fdf);
        return action;
    }

    /**
     * Create a new "Form JavaScript" action, which sets the JavaScript to be associated with
     * a particular form field.
     *
     * @param js JavaScript to associate with a particular field
     * @return a new "Form JavaScript" action
     */
    public static PDFAction formJavaScript(final String js) {
    	final PDFAction action = new PDFAction (strings[ 7]);
    	// Short scripts are stored as a string, longer ones as a stream
    	if (js.length() < 100) {
    		action.put (strings[ 42], new PDFString (js.replace('\n', '\r'), TextEncoding.UCS));
	    } else {
        	final PDFStream stream = new PDFStream();
    		final PDFStreamWriter out = new PDFStreamWriter(stream);
	    	try {
		   		TextEncoding.UCS.write(js.replace('\n','\r'), out.getOutputStream());
    		} catch (IOException e) {
    			throw PDFObject.wrapException(e);
    		}
    		out.finish();
    		action.put (strings[ 42], stream);
	    }
	    return action;
	}

    /**
     * Set the next Action to execute after this one is complete. 
     *
     * @param next the next action to perform, or null to remove it
     */
    public void setNext(PDFAction next) {
        if (next == null) {
            remove(strings[ 33]);
        } else {
            put(strings[ 33],next);
        }
    }

	/**
	 * Returns the next action that this action leads to, or null if there is no next action. 
	 * An action's next action doesn't necessarily have to be of the same type as the current
	 * action - for example it could be a "Play sound" action.
	 *
	 * @return the next action, or null
	 */
	public PDFAction getNext() {
		return (PDFAction)getDictionary(strings[ 33]);
	}
	   
	
    /**
     * Return the type of this action. 
     * 
     * @return the type of action 
     */
    public String getType() {
    	PDFName type = getName("");
    	if (type.equals(strings[ 14])) {
    		if (getParameters() != null) {
    			type = getParameters().getName(1);
    		} else {
 			    put("",new PDFName(strings[ 6]));
    			put("", new PDFName(strings[ 29]));
    		}
    	}
    	if (type.equals(strings[ 32])) {
    		return strings[ 14];
    	} else if (type.equals(strings[ 20]) || type.equals(strings[ 9])) {
    		return strings[ 11];
    	} else if (type.equals(strings[ 22]) || type.equals(strings[ 27])) {
    		return strings[ 23];
    	} else if (type.equals(strings[ 10]) || type.equals(strings[ 15])) {
    		return strings[ 18];
    	} else if (type.equals(strings[ 28])) {
    		return strings[ 8];
    	} else if (type.equals(strings[ 3])) {
    		return strings[ 25];
    	} else if (type.equals(strings[ 30])) {
    		return strings[ 12];
    	} else if (type.equals(strings[ 13])) {
    		return strings[ 24];
    	} else if (type.equals(strings[ 17])) {
    		return strings[ 4];
    	} else if (type.equals(strings[ 7])) {
    		return strings[ 19];
    	} else if (type.equals(strings[ 21])) {
    		return getBoolean("") == PDFBoolean.FALSE ? strings[ 16] : strings[ 31];
    	} else if (type.equals(strings[ 6])) {
    		return (strings[ 26]+getName("").getValue()).intern();
    	}
    	return type.getValue().intern();
    }

    /**
     * Return the Page this action is associated with, if this is a "Go To" action.
     *
     * @return the page this action is associated with
     */
    public PDFPage getPage() {
    	PDFArray array = getParameters();
    	if (array != null && array.get(0) instanceof PDFPage) {
    		return (PDFPage)array.getDictionary(0);
    	}
    	return null;
    }
    
    @Override
    void prerender(FontResources resources) {
    	PDFArray array = getParameters();
    	// A target page belonging to another PDF is replaced by a null entry
    	if (array != null && array.get(0) instanceof PDFPage && array.getDictionary(0).getPDF() != getPDF()) {
			PDF.warning(strings[ 1], strings[ 0]);
			array.set(0, PDFObject.NULL);
    	}
    	super.prerender(resources);
    }

    /**
     * Returns the Sound this action plays, if this action is a Play Sound action
     *
     * @return the sound to play
     */
    public PDFSound getSound() {
    	return (PDFSound)get(strings[ 50]);
    }
    
    /**
     * Returns the signature or widget field this action is associated with, if
     * this action is a "Show Widget" or "Hide Widget" action
     *
     * @return the widget this action shows
     */
    public WidgetAnnotation getAnnotation() {
    	String type = getType();
    	if (type.equals(strings[ 31]) || type.equals(strings[ 16])) {
    		PDFObject o = get("");
    		if (o instanceof PDFArray) {
    			o = ((PDFArray)o).get(0);
    		}
    		if (o instanceof PDFString) {
    			try {
	    			o = getPDF().getForm().getElement(((PDFString)o).decode(TextEncoding.UCS)).getAnnotation(0);
    			} catch (Exception e) {}
    		}
    		return (WidgetAnnotation)o;
    	}
    	return null;
    }

    /**
     * Retrieve the JavaScript to be executed, or null if this action has none.
     *
     * @return the Javascript
     */
    public String getJavaScript() {
    	PDFObject string = get(strings[ 42]);
    	if (string == null) {
    		return null;
    	}
    	if (string instanceof PDFString || string instanceof PDFStream) {
			if (string instanceof PDFStream) {
				try {
			      	SeekableByteArrayOutputStream sbaos = new SeekableByteArrayOutputStream();   
					InputStream in = ((PDFStream)string).getInputStream();
					PDFObject.copy(in,sbaos);
					in.close();
					string = new PDFString(sbaos.getUnderlyingByteArray());
				} catch (IOException e) {
					throw new IllegalArgumentException(strings[ 43]+e);
				}
			}
			return ((PDFString)string).decode(TextEncoding.UCS).replace('\r','\n');
    	}
    	return null;
    }

    /**
     * Returns the URL this PDFAction will load. See also {@link #getRemoteFilename}
     *
     * @return the URL displayed by this action
     */
    public String getURL() {
        String url;
        try {
			url = getString(strings[ 3]).decode(TextEncoding.PDF_2);
		} catch (Exception e) {
    		url = null;
			try {
				if (get("") instanceof PDFString) {
					url = getString("").decode(TextEncoding.PDF_2);
				} else {
					url = getDictionary("").getString("").decode(TextEncoding.PDF_2);
				}
			} catch (Exception ee) {}
		}
		if (url != null) {
			// Resolve a relative URL against the base URL stored in the document, if any
			try {
				url = new URL(new URL(getPDF().getTrailerDictionary(strings[49]).getName(strings[3]).getValue()), url).toString();
			} catch (Exception ignore) {
			}
		}
		return url;
    }
    
    /**
     * Return the method to submit a Form Submit to the server.
     *
     * @return the method used to submit the form, one of the constants METHOD_XXX constants,
     * or -1 if this is not a form submit action
     * @see #formSubmit
     */
    public int getFormSubmitMethod() {
        int newv = -1;
		if (strings[ 4].equals(getType())) {
			try {
				newv = getNumber(strings[ 5]).intValue() & 0x5bc;
			} catch (Exception ignore) {}
		}
		return newv;
    }

	/**
	 * Return the fields to submit for a FORM SUBMIT action.
	 *
     * @return the {@link FormElement} objects to be submitted, or null if this is not
     *		a form submit action
     * @see #formSubmit
	 */
    public Collection getFormSubmitFields() {
    	Collection ret = null;
    	if (strings[ 4].equals(getType()) && getPDF() != null) {
    		PDFArray incl = getArray(strings[ 40]);
    		int flags = has(strings[ 5]) ? getNumber(strings[ 5]).intValue() : 0;
    		if (incl == null) {
    			ret = new ArrayList(getPDF().getForm().getElements().values());
    		} else {
		    	Collection set = getPDF().getForm().getElements().values();
    			if ((flags&1)!=0) {
    				ret = new ArrayList(set);
    				for (int i=0;i<incl.size();i++) {
    					ret.remove(incl.get(i));
					}
    			} else {
    				ret = new ArrayList();
    				for (int i=0;i<incl.size();i++) {
    					if (set.contains(incl.get(i))) {
							ret.add(incl.get(i));
						}
					}
    			}
    		}
    		// Exclude any fields that aren't submitted, or that have no value unless flag 2 is set
    		for (Iterator it=ret.iterator();it.hasNext();) {
    			FormElement el = (FormElement)it.next();
    			if (!el.isSubmitted() || (el.getValue() == null && (flags&2)==0)) {
    				it.remove();
    			}
    		}
    	}
		return ret;	
    }
   
   /**
    * Return a bit-ored combination of the FormSubmit flags that this action should be submitted with,
    * if this action is a FORM SUBMIT action
    *
    * @return flags, if this is a valid FORM SUBMIT action. If it is not, 0 is returned
    * @see #getFormSubmitFields
    */
    public int getFormSubmitFlags() {
		if (strings[ 4].equals(getType())) {
			try {
				return getNumber(strings[ 5]).intValue();
			} catch (Exception ignore) {
				return 0;
			}
		}
		return 0;
	}

   /**
    * Return the coordinates of this 'go to' action.
    *
    * @return a newly created array of the coordinates following the destination type, where
    * two or four coordinates are converted through the page transform, or float[0] if there
    * are no parameters.
    */
    public float[] getGoToCoordinates() {
 		PDFArray p = getParameters();
		float[] coords = new float[0];
		if (p != null) {
			coords = new float[p.size()-2];
			for (int i=2;i<p.size(); i++) {
				if (p.get(i) instanceof PDFNumber) {
					coords[i-2] = p.getNumber(i).floatValue();
				} else {
					coords[i-2] = Float.NaN;
				}
			}
		}
		if (coords.length == 3 && Float.isNaN(coords[2]) && !Float.isNaN(coords[0])) {
			coords[2] = 0.0f;
		}

		PDFPage page = getPage();
		SimpleAffineTransform tr = (page == null)?new SimpleAffineTransform():page.getPdfToUserTransform();
		if (coords.length == 4) {
			float top = tr.cx(coords[0], coords[1]);
			float left = tr.cy(coords[0], coords[1]);
			float bottom = tr.cx(coords[2], coords[3]);
			float right = tr.cy(coords[2], coords[3]);
			if (bottom < top) {
				float tmp = top; top = bottom; bottom = tmp;
			}
			if (right < left) {
				float tmp = left; left = right; right = tmp;
			}
			coords[0] = top; coords[1] = left; coords[2] = bottom; coords[3] = right;
		} else if (coords.length == 2) {
			float top = tr.cx(coords[0], coords[1]);
			float left = tr.cy(coords[0], coords[1]);
			coords[0] = top; coords[1] = left;
		}
		return coords;
    } 
	
    /**
     * Return the 1-indexed page number a <code>GoTo Remote</code> action will go to. To get the
     * filename, and URL associated with this action see {@link #getURL} or {@link #getRemoteFilename}.
     *
     * @return the page number of the remote URL, starting at 1, or 0 if there is none
     */
    public int getRemotePageNumber() {
    	if (getType().equals(strings[ 37]) && get("") instanceof PDFArray) {
			return getArray("").getNumber(0).intValue()+1; 
		} else {
			return 0;
		}
	}
	
    /**
     * Return the filename being loaded by this action, if this is a 
     * <code>GoTo Remote</code> action.
     *
     * @return the file being loaded by this action, or null.
     */
	public String getRemoteFilename() {
		if (getName("").equals(strings[ 37]) && get("") instanceof PDFString) {
			return getString("").decode(TextEncoding.PDF_2);
		} else if (getName("").equals(strings[ 37]) && get("") instanceof PDFDictionary) {
			return getDictionary("").getString("").decode(TextEncoding.PDF_2);
		} else {
			return null;
		}
	}
	
    /*
     * Return the array of parameters for this action, or null if there are none. If this action
     * refers to a NamedAction, it is resolved from its name
     */
    private final PDFArray getParameters() {
	   	if (getName("").getValue().equals(strings[ 37])) {	// no local parameters for a remote go-to action
	   		return null;
		}
        PDFObject o = get("");
        if (o instanceof PDFAction) {
        	// The parameter is itself an action: use its own parameters
        	PDFArray array = ((PDFDictionary)o).getArray("");
        	if (array != null && array.isDirect()) {
        		getPDF().getXRefTable().replace(o, array);
        	}
        	o = array;
        }
        if (o == null){
        	return null;
        }
        if (o instanceof PDFArray) {
        	return (PDFArray)o;
        }
        String name = null;
        if (o instanceof PDFString) {
        	name = ((PDFString)o).decode(TextEncoding.PDF_2);
        } else if (o instanceof PDFName) {
			name = ((PDFName)o).getValue();
		}
		PDFAction action = getPDF().getNamedActions().get(name);
		if (action != null) {
			return action.getArray("");
		} else {
			PDF.warning(strings[ 63], strings[ 46]+name+strings[ 62]);
		}
		return null;
	}
	
    /**
     * Return the PDF this action was read from, or null if it was made in this session.
     */
    PDF getPDF() {
        return pdf;
    }

    static final PDFAction resolve(PDFObject o, PDF pdf) {
		PDFAction action;
		if (o == null || o instanceof PDFAction) {
			action = (PDFAction)o;
		} else if (o instanceof PDFArray) {
			action = new PDFAction((PDFArray)o);
		} else if (o instanceof PDFDictionary && ((PDFDictionary)o).has("")) {
			action = new PDFAction((PDFDictionary)o);
		} else if (o instanceof PDFName) {
        	Map namedActions = pdf.getNamedActions();
			String name = ((PDFName)o).getValue();
			action = (PDFAction)namedActions.get(name);
			if (action == null) {
				PDF.warning(strings[ 47], strings[ 46]+name+"");
			}
		} else if (o instanceof PDFString) {
        	Map namedActions = pdf.getNamedActions();
			String name = ((PDFString)o).decode(TextEncoding.UCS);
			action = (PDFAction)namedActions.get(name);
			if (action == null) {
				PDF.warning(strings[ 47], strings[ 46]+name+"");
			}
		} else {
			throw new IllegalArgumentException(strings[ 45]+o+"");
		}
		if (action != null && action.pdf == null) {
			action.pdf = pdf;
		}
		return action;
    }

    // Register the output profile features this action makes use of
	void updateProfile(OutputProfile profile) {
    	String type = getType();
    	if (type.startsWith(strings[ 6])) {
    		if (!(type.equals(strings[ 60]) || type.equals(strings[ 57]) || type.equals(strings[ 59]) || type.equals(strings[ 61]))) {
    			type = strings[ 56];
    		}
    	}
    	if (type.equals(strings[ 19])) {
			profile.addFeature(OutputProfile.Feature.JavaScript);
    	}
    	if (type.equals(strings[ 24])) {
			profile.addFeature(OutputProfile.Feature.ImportFormData);
    	}
    	if (type.equals(strings[ 12])) {
			profile.addFeature(OutputProfile.Feature.ResetForm);
    	}
    	if (type.equals(strings[ 51])) {
			profile.addFeature(OutputProfile.Feature.Launch);
    	}
    	if (type.equals(strings[ 50])) {
			profile.addFeature(OutputProfile.Feature.PlaySound);
    	}
    	if (type.equals(strings[ 58])) {
			profile.addFeature(OutputProfile.Feature.SpecialAction);
    	}
    	if (type.equals(strings[ 56])) {
			profile.addFeature(OutputProfile.Feature.NamedAction);
    	}
	}
 
 	private static char[] toChars(String plain) {
		char[] c = plain.toCharArray();
		if (c.length<2) c[0]^=41;
		return c;
 	}
 	
 	private static String decode(char[] cipher) {
 		for (int i = 0, len; (len=cipher.length)>i; i++) {
			cipher[i]^=new int[]{93,102,54,86,41}[i%5];
		}
		return new String(cipher).intern();
	}
}
