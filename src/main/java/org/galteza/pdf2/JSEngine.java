package org.galteza.pdf2;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

import org.galteza.pdf2.viewer2.JSManager;

/**
 * Runs the JavaScript of a PDF: a {@link JSHandler} with the {@link JSCoreMethods} it calls back
 * and the scripting context of the document.
 */
public class JSEngine {

    private final PDF pdf;
    private final JSHandler handler;
    private Object docContext;

    /**
     * Create an engine for a PDF. Its scripts run with JSMustangParser, which gives them the
     * viewer's properties, when the core methods are a viewer's JSManager, else with NashornHandler.
     * @param pdf the document
     * @param core the methods the scripts call
     */
    public JSEngine(PDF pdf, JSCoreMethods core) throws IOException {
        this.pdf = pdf;
        this.handler = core instanceof JSManager ? new JSMustangParser() : new NashornHandler();
        core.setEngine(this);
        handler.init(core);
    }

    /**
     * Return the name and version of the handler that runs the scripts.
     */
    public String getImplementationType() {
        return handler.getName() + " " + handler.getVersion();
    }

    /**
     * Run the JavaScript action that the field of the event's target widget has for the event.
     * Nothing is run if the field has no such action.
     */
    public void runEvent(JSEvent event) {
        PDFAction action = ((WidgetAnnotation)event.getTarget()).getField().getAction(event.getEvent());
        String script = action == null ? null : action.getJavaScript();
        if (script != null) {
            if (docContext == null) {
                docContext = handler.createDocContext(pdf);
            }
            handler.runEvent(docContext, event, script, null);
        }
    }

    /**
     * Call a Callable with the permissions of the given context.
     * @throws Exception the exception the Callable throws
     */
    static <T> T doPrivileged(final Callable<T> c, AccessControlContext acc) throws Exception {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<T>() {
                public T run() throws Exception {
                    return c.call();
                }
            }, acc);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }
}
