package org.galteza.pdf2;

import java.security.AccessControlContext;
import java.util.StringTokenizer;

/**
 * Class that represents a JavaScript Handler
 */
abstract class JSHandler {

    /**
     * Initialise the handler
     */
    abstract void init(JSCoreMethods core);
    
    /**
     * Return the version number
     * of this handler
     */
    abstract String getVersion();
    
    /**
     * Return the name of this handler
     */
    abstract String getName();
    
    /**
     * Run a JavaScript event.
     * @param obj the object that was returned by {@link #createDocContext}
     * for this PDF, or <tt>null</tt> if there is no document context
     * @param event the event we are running
     * @param script the code to run
     * @param security the security context in which to run the script, 
     *                 or <tt>null</tt> if the script is unrestricted
     */
    abstract void runEvent(Object obj, JSEvent event, String script, AccessControlContext security);

    /**
     * Called on the first attempt to run some JavaScript, this method
     * creates and returns the scripting context for the given PDF.
     * Subsequent invocations of <tt>runEvent()</tt> will be passed the
     * same object.
     */
    abstract Object createDocContext(PDF pdf);

    /**
     * Clean up any context created by {@link #createDocContext}. This
     * will always be called after a successful call to {@link #createDocContext},
     * but maybe not before
     */
    void destroyDocContext(Object docObject, PDF pdf) {};
    
    /**
     * Logs one debug line per script line, prefixed with the event type and name, or with nothing
     * when evt is null. StringTokenizer skips empty lines. Nothing is logged for a null script or
     * when JavaScript logging is off.
     */
    void logScript(JSEvent evt, String script) {
        if (script != null && PDF.isDebugEnabled("JavaScript")) {
            String name = evt==null ? "" : evt.getType() + "/" + evt.getName();
            StringTokenizer st = new StringTokenizer(script, "\n");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                PDF.debug("JavaScript","JS " + name + "> " + s);
            }
        }
    }

}
