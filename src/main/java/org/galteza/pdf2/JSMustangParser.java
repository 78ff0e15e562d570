/*
 * Runs PDF JavaScript through the javax.script API. init loads app.js into a shared context and
 * stores the object that __createApp returns. createDocContext then builds one context per
 * document, with the document's properties bound as ScriptProperty objects, and evaluates doc.js
 * in it. runEvent runs each event script in that document context, or in the shared context when
 * none is given, and destroyDocContext calls __destroy there. init must come first, because the
 * app object and the core methods it stores are read by every later call. Script failures go to
 * reportThrowable rather than propagating.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.AccessControlContext;
import java.util.concurrent.Callable;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.galteza.pdf2.viewer2.JSManager;

class JSMustangParser extends JSHandler {

// The javax.script namespace
    private ScriptEngine engine, privilegedEngine;      // JavaScript engine. "engine" runs unprivileged, privilegedEngine runs under privilegedContext
    /**
     * Set to the first non-null context passed to getEngine. Later contexts are compared with it
     * by identity, so any other context object is rejected.
     */
    private AccessControlContext privilegedContext;
    private JSCoreMethods coreMethods;
    private Object app;
    private ScriptContext scriptContext;
    /**
     * When true, document scripts are wrapped in a try/catch that copies the script exception and
     * its location into bindings, which runEvent reads after a failure.
     */
    private boolean saveExceptions;

    @Override
    String getName() {
        return "mustang";
    }

    @Override
    String getVersion() {
        return "javax.script "+System.getProperty("java.version");
    }

    /**
     * A null context gives the shared unprivileged engine, created on first use. The first
     * non-null context creates the privileged engine inside JSEngine.doPrivileged, and later calls
     * must pass that same context.
     */
    private ScriptEngine getEngine(AccessControlContext acc) {
        if (acc==null) {
            if (engine==null) {
                engine = new ScriptEngineManager().getEngineByName("JavaScript");
            }
            return engine;
        } else {
            if (privilegedContext==null) {
                privilegedContext = acc;
                try {
                    privilegedEngine = JSEngine.doPrivileged(new Callable<ScriptEngine>() {
                        public ScriptEngine call() {
                            return new ScriptEngineManager().getEngineByName("JavaScript");
                        }
                    }, acc);
                } catch (Exception e) {
                    throw (RuntimeException)e;
                }
            }
            if (acc == privilegedContext) {
                return privilegedEngine;
            }
            throw new IllegalArgumentException("Unknown third context");
        }
    }

    @Override
    void init(final JSCoreMethods methods) {
        saveExceptions = PDF.getPropertyManager().getProperty("JavaScriptSaveExceptions") != null;
        this.coreMethods = methods;
        ScriptEngine engine = getEngine(null);
        this.scriptContext = new SimpleScriptContext();
        scriptContext.setBindings(new SimpleBindings(), ScriptContext.ENGINE_SCOPE);
        engine.setContext(scriptContext);

        Reader r = null;
        try {
            // Setting FILENAME makes errors raised while evaluating this resource report app.js as
            // their file.
            scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "app.js");
            r = new InputStreamReader(getClass().getResourceAsStream("resources/app.js"), "ISO-8859-1");
            engine.eval(r, scriptContext);
            // The function is looked up in app.js, which was just evaluated, and is given the core
            // methods. If this fails, app stays null and is later bound as null.
            app = ((Invocable)engine).invokeFunction("__createApp", methods);
            scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        } catch (ScriptException e) {
            // The wrapped cause is reported when there is one, while the file and line still come
            // from the ScriptException.
            methods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch (Throwable t) {
            methods.reportThrowable(t, null, -1);
        } finally {
            if (r!=null) {
                try { r.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Properties that call this fail only when a script reads or writes them, not when the
     * document context is built.
     */
    private final JSManager getJSManager() {
        // Only available when the core methods are supplied by the Swing viewer
        if (!(coreMethods instanceof JSManager)) {
            throw new IllegalStateException("Requires Swing Viewer");
        }
        return (JSManager)coreMethods;
    }

    /**
     * get returns the current value, and by default set ignores its argument and returns get(),
     * which makes a property read-only. The private constructor allows subclasses only within this
     * class.
     */
    abstract static class ScriptProperty {
        private ScriptProperty() {}
        public abstract Object get();
        public Object set(Object o) { return get(); }
    }

    @Override
    Object createDocContext(final PDF pdf) {
        final ScriptContext docContext = new SimpleScriptContext();
        final ScriptEngine engine = getEngine(null);

        // SimpleBindings writes through to the ParserMap it wraps, so every put below lands in
        // that map.
        ParserMap bind = new ParserMap(this);
        Bindings sbind = new SimpleBindings(bind);
        sbind.put("numPages", new ScriptProperty() {
           public Object get() { return pdf.getNumberOfPages(); }
        });
        sbind.put("pageNum", new ScriptProperty() {
          public Object get() { return getJSManager().getDocumentPanel(pdf).getPageNumber(); }
            // The value is parsed as a float and truncated, so "3.7" sets page 3.
            public Object set(Object o) { getJSManager().getDocumentPanel(pdf).setPageNumber((int)Float.parseFloat(o.toString())); return null; }
        });
        sbind.put("numFields", new ScriptProperty() {
            public Object get() { return pdf.getForm().getElements().size(); }
        });
        sbind.put("mouseX", new ScriptProperty() {
            public Object get() { return (float)getJSManager().getLastMousePosition(pdf).getX(); }
        });
        sbind.put("mouseY", new ScriptProperty() {
           public Object get() { return (float)getJSManager().getLastMousePosition(pdf).getY(); }
        });
        sbind.put("author", new ScriptProperty() {
            public Object get() { return pdf.getInfo("Author"); }
            public Object set(Object o) { Object old = get(); pdf.setInfo("Author", o); return old; }
        });
        sbind.put("creator", new ScriptProperty() {
            public Object get() { return pdf.getInfo("Creator"); }
            public Object set(Object o) { Object old = get(); pdf.setInfo("Creator", o); return old; }
        });
        sbind.put("dirty", new ScriptProperty() {
            public Object get() { return getJSManager().getDocumentPanel(pdf).isDirty(); }
            public Object set(Object o) {
                // JavaScript-style truthiness: null, false, numeric zero and "" clear the flag,
                // and anything else sets it. The string "false" therefore sets it.
                getJSManager().getDocumentPanel(pdf).setDirty(o!=null && !Boolean.FALSE.equals(o) && !(o instanceof Number && ((Number)o).floatValue()==0) && !o.equals("")); return null;
            }
        });
        sbind.put("keywords", new ScriptProperty() {
            public Object get() { return pdf.getInfo("Keywords"); }
            public Object set(Object o) { Object old = get(); pdf.setInfo("Keywords", o); return old; }
        });
        sbind.put("producer", new ScriptProperty() {
            public Object get() { return pdf.getInfo("Producer"); }
        });
        sbind.put("subject", new ScriptProperty() {
            public Object get() { return pdf.getInfo("Subject"); }
            public Object set(Object o) { Object old = get(); pdf.setInfo("Subject", o); return old; }
        });
        sbind.put("title", new ScriptProperty() {
            public Object get() { return pdf.getInfo("Title"); }
            public Object set(Object o) { Object old = get(); pdf.setInfo("Title", o); return old; }
        });
        sbind.put("layout", new ScriptProperty() {
           // A missing page layout reads as "" rather than null.
           public Object get() { Object o = pdf.getOption("pagelayout"); return o==null ? "" : o; }
           public Object set(Object o) { pdf.setOption("pagelayout", o); return ""; }
        });
        sbind.put("zoom", new ScriptProperty() {
            // The panel holds zoom as a fraction and scripts see a percentage: 1.5 reads as 150,
            // and setting "200" stores 2.0.
            public Object get() { return getJSManager().getDocumentPanel(pdf).getZoom() * 100; }
            public Object set(Object o) { getJSManager().getDocumentPanel(pdf).setZoom(Float.parseFloat(o.toString()) / 100); return null; }
        });
        sbind.put("app", this.app);
        sbind.put("__pdf",pdf);
        docContext.setBindings(sbind, ScriptContext.ENGINE_SCOPE);

        Reader r = null;
        // The name is cleared in the finally block, so later evaluations in this context are not
        // reported as doc.js.
        docContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "doc.js");
        try {
            r = new InputStreamReader(getClass().getResourceAsStream("resources/doc.js") , "ISO-8859-1");
            engine.eval(r, docContext);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        } catch (ScriptException e) {
            coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch (Throwable t) {
            coreMethods.reportThrowable(t, null, -1);
        } finally {
            docContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
            if (r!=null) {
                try { r.close(); } catch (Exception e) { }
            }
        }
        // Callers treat the result as opaque and pass it back to runEvent and destroyDocContext.
        return docContext;
    }

    @Override
    void destroyDocContext(Object docContext, PDF pdf) {
        ScriptEngine engine = getEngine(null);
        try {
            // Evaluated in the document's own context, so __destroy resolves against that
            // document's bindings.
            engine.eval(new StringReader("__destroy()"), (ScriptContext)docContext);
        } catch (ScriptException e) {
            coreMethods.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch (Throwable t) {
            coreMethods.reportThrowable(t, null, -1);
        }
    }

    @Override
    void runEvent(Object docContext, JSEvent event, String script, AccessControlContext acc) {
        // Null or empty scripts return before logging.
        if (script==null || script.length()<=0) {
            return;
        }
        logScript(event, script);
        // A non-null context other than the first one seen throws IllegalArgumentException here,
        // before anything is evaluated. A null engine means no JavaScript engine was found.
        ScriptEngine engine = getEngine(acc);
        if (engine==null) {
            return;
        }

        // This literal script runs in an empty context, and failures are rethrown wrapped rather
        // than reported.
        if (script.equals("// test;")) {
            try {
                engine.eval(script, new SimpleScriptContext());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            return;
        }
        
        // The engine's default context is reset to the shared one. __createEvent below is called
        // through the engine and so resolves there.
        engine.setContext(this.scriptContext);
        final ScriptContext ctx = (docContext==null) ? this.scriptContext : (ScriptContext)docContext;
        // The print wrapper is only added when running in a document context
        if (docContext!=null) {
            if (!saveExceptions) {
                // Defines print in the document context so that it forwards the arguments to
                // __print.
                script = "this.print = function()  { this.__print(arguments) }; "+script;
            } else {
                // Resets the three saved values, then wraps the script so that any thrown value
                // has its rhinoException, fileName and lineNumber stored, or null where absent,
                // before rethrowing.
                script = "this.print = function() { this.__print(arguments) }; __exception = __exceptionFileName = __exceptionLineNumber = null; try {"+script;
                script += "} catch (e) { __exception = typeof(e.rhinoException)=='undefined' ? null : e.rhinoException; "+
                                       "__exceptionFileName = typeof(e.fileName)=='undefined' ? null : e.fileName; "+
                                       "__exceptionLineNumber = typeof(e.lineNumber)=='undefined' ? null : e.lineNumber; "+
                                       "throw e }";
            }
        }
        // Locking on the context serialises events for one document, so the swap and restore of
        // "event" cannot interleave.
        synchronized(ctx) {
            try {
                Object kevent = ((Invocable)engine).invokeFunction("__createEvent", event, app);
                // The previous "event" binding is kept and restored in the finally block, so an
                // event run inside another one leaves the outer event in place.
                Object currentEvent = ctx.getBindings(ScriptContext.ENGINE_SCOPE).put("event", kevent);
                // "app" is bound only for the App/Init event and removed again afterwards.
                if (event.getType().equals("App") && event.getName().equals("Init")) {
                    ctx.getBindings(ScriptContext.ENGINE_SCOPE).put("app", this.app);
                }
                try {
                    engine.eval(script, ctx);
                } finally {
                    ctx.getBindings(ScriptContext.ENGINE_SCOPE).put("event", currentEvent);
                    if (event.getType().equals("App") && event.getName().equals("Init")) {
                        ctx.getBindings(ScriptContext.ENGINE_SCOPE).remove("app");
                    }
                }
            } catch (Throwable e) {
                Throwable t = e;
                // These bindings are set only by the saveExceptions wrapper. Otherwise they are
                // null, and the caught throwable is reported with line -1.
                Object exception = ctx.getBindings(ScriptContext.ENGINE_SCOPE).get("__exception");
                String fileName = (String)ctx.getBindings(ScriptContext.ENGINE_SCOPE).get("__exceptionFileName");
                Integer lineNumber = (Integer)ctx.getBindings(ScriptContext.ENGINE_SCOPE).get("__exceptionLineNumber");
                if (exception instanceof Throwable) {
                    t = (Throwable)exception;                   // Prefer the exception saved by the script wrapper
                } else if (exception!=null && !(exception instanceof Throwable)) {
                    // A script can throw a non-Java value, which is reported through its string
                    // form, for example "Unknown Exception: oops".
                    t = new Exception("Unknown Exception: "+exception);
                }
                coreMethods.reportThrowable(t, fileName, lineNumber==null ? -1 : lineNumber);
            }
        }
    }
}
