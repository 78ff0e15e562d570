/*
 * Runs PDF JavaScript through a javax.script engine looked up by the name JavaScript, keeping one
 * engine per security context and loading the bundled app.js into each new engine. init must run
 * first: it stores the core callbacks and creates the unrestricted engine, whose call to
 * __createApp yields the shared app object. Each document then gets its own script context from
 * createDocContext, built by running doc.js with app and __pdf bound. runEvent evaluates event
 * scripts in that context with an event object bound, and destroyDocContext calls __destroy in it.
 * Script errors are passed to core.reportThrowable rather than thrown.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.AccessControlContext;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

/**
 * This class runs JavaScript for a PDF document, using the
 * javax.script "JavaScript" engine (Nashorn).
 */
class NashornHandler extends JSHandler {

    /**
     * Set by init. Every error path reports through it, so it must be set before any engine loads
     * app.js.
     */
    private JSCoreMethods core;
    /**
     * Engines keyed by security context, with the null key for the unrestricted engine; HashMap
     * permits that null key.
     */
    private Map<AccessControlContext,ScriptEngine> engines = new HashMap<AccessControlContext,ScriptEngine>();
    /**
     * Result of __createApp, made only by the unrestricted engine and shared with every document
     * context and with App/Init events.
     */
    private Object appObject;
    private String appScript, docScript;

    /**
     * Both scripts are read once here and re-evaluated from these strings for each new engine or
     * document.
     */
    public NashornHandler() throws IOException {
        appScript = readResource("resources/app.js");
        docScript = readResource("resources/doc.js");
    }
    
    /**
     * Reads a resource located relative to this class as ISO-8859-1 text in 4096-char chunks. A
     * failure while closing is ignored so that it cannot hide the result or an earlier error.
     */
    private String readResource(String name) throws IOException {
        Reader r = null;
        try {
            r = new InputStreamReader(NashornHandler.class.getResourceAsStream(name), "ISO-8859-1");
            StringWriter sw = new StringWriter();
            char[] cb = new char[4096];
            int l=r.read(cb);
            while (l != -1) {
                sw.write(cb, 0,  l);
                l=r.read(cb);
            }
            return sw.toString();
        } finally {
            try {
                if (r != null)
                    r.close();
            } catch (IOException ioe) {}
        }
    }

    @Override
    String getName() {
        return "nashorn";
    }
    
    @Override
    String getVersion() {
        return "javax.script " + System.getProperty("java.version");
    }

    /**
     * Synchronized so that two callers with the same context cannot both create and register an
     * engine. A restricted engine is created inside JSEngine.doPrivileged with that context, and
     * every new engine gets app.js loaded before it is returned.
     */
    protected synchronized ScriptEngine getEngine(AccessControlContext security) {
        ScriptEngine engine = engines.get(security);
        if (engine == null) {
            if (security == null) {
                engine = new ScriptEngineManager().getEngineByName("JavaScript");
            } else {
                final AccessControlContext fsecurity = security;
                try {
                    engine = JSEngine.doPrivileged(new Callable<ScriptEngine>() {
                        @Override
                        public ScriptEngine call() {
                            return new ScriptEngineManager().getEngineByName("JavaScript");
                        }
                    }, fsecurity);
                } catch (Exception e) {
                    throw (RuntimeException)e;
                }
            }
            engines.put(security, engine);
            loadAppScript(security, engine);
        }
        return engine;
    }

    @Override
    void init(JSCoreMethods core) {
        this.core = core;
        getEngine(null); // Preload the default engine in an unselected context.
    }
    
    /**
     * Runs app.js in the engine's default context, with the filename set so that errors point at
     * app.js, and clears the filename afterwards. Failures are reported, not thrown, so the engine
     * stays cached even if app.js failed.
     */
    private void loadAppScript(AccessControlContext security, ScriptEngine engine) {
        ScriptContext scriptContext = engine.getContext();
        Reader r = new StringReader(appScript);
        try {
            scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, "app.js");
            engine.eval(r, scriptContext);
            if (security ==null) {
             // only do this for the first init
            appObject =  ((Invocable)engine).invokeFunction("__createApp", core);
            }
            scriptContext.getBindings(ScriptContext.ENGINE_SCOPE).put(ScriptEngine.FILENAME, null);
        } catch (ScriptException e) {
            core.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch (Throwable t) {
            core.reportThrowable(t, null, -1);
        }
    }
    
    @Override
    Object createDocContext(PDF pdf) {
        ScriptEngine engine = getEngine(null);// createDocContext always has null security context.

        // Each document gets fresh bindings, so variables defined by doc.js and by event scripts
        // stay separate per PDF while sharing one engine and one app object.
        ScriptContext scriptContext = new SimpleScriptContext();
        Bindings bindings = engine.createBindings();
        bindings.put("app", appObject);
        bindings.put("__pdf", pdf);
        scriptContext.setBindings(bindings,ScriptContext.ENGINE_SCOPE );
        Reader r = new StringReader(docScript);
        bindings.put(ScriptEngine.FILENAME, "doc.js");
        try {
            engine.eval(r, scriptContext);
        } catch (ScriptException e) {
            core.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber());
        } catch (Throwable t) {
            core.reportThrowable(t, null, -1);       
        } finally {
            bindings.put(ScriptEngine.FILENAME, null);
        }
        // The context is returned even if doc.js failed, since errors are only reported.
        return scriptContext;

    }
    
    @Override
    void destroyDocContext(Object scriptContext, PDF pdf) {
        ScriptEngine engine = getEngine(null);// destroyDocContext always has null security context.
        ScriptContext sc = (ScriptContext)scriptContext;
        Bindings bindings = sc.getBindings(ScriptContext.ENGINE_SCOPE);
        try {
            bindings.put(ScriptEngine.FILENAME, "destroyDoc.js");
            // __destroy is resolved in the document's own bindings, not in the engine's default
            // context.
            engine.eval(new StringReader("__destroy()"), sc);
        } catch (ScriptException e) {
            core.reportThrowable(e.getCause()==null ? e : e.getCause(), e.getFileName(), e.getLineNumber()); 
        } catch (Throwable t) {
            core.reportThrowable(t, null, -1);       
        } finally {
            bindings.put(ScriptEngine.FILENAME, null);
        }
    }

    @Override
    void runEvent(Object scriptContext, JSEvent evt, String script, AccessControlContext security) {
        // Null or empty scripts do nothing, not even logging.
        if (script == null || script.length() <= 0)
            return;

        logScript(evt, script);

        ScriptEngine engine = getEngine(security);
        if (engine == null)
            return;

        // Without a document context, the engine's default context is used, which is where app.js
        // was evaluated.
        ScriptContext sc = (ScriptContext)(scriptContext == null ? engine.getContext() : scriptContext);
        Bindings bindings = sc.getBindings(ScriptContext.ENGINE_SCOPE);
        try {
            bindings.put(ScriptEngine.FILENAME, "runEvent.js");

            // This exact script is evaluated without taking the lock or binding an event object.
            if (script.equals("// test;")) {
                engine.eval(script, sc);
                return; // no synchronisation.
            }
              
            // Locking the context serializes events for one document, since they share the event
            // binding. The earlier event value is put back afterwards, so a nested or following
            // event sees what was there before.
            synchronized (sc) {
                // Are we initialising the App.
                boolean isApp = evt.getType().equals("App") && evt.getName().equals("Init");
                // save any state so it can be restored later.
                Object previousEvent = bindings.put("event", ((Invocable)engine).invokeFunction("__createEvent",evt,appObject));
                // For App/Init, app is bound for the script and then removed afterwards, whichever
                // context is in use.
                if (isApp)
                    bindings.put("app", appObject);
                try {
                    engine.eval(script, sc);
                } finally {
                    // Restore any state
                    bindings.put("event", previousEvent);
                    if (isApp)
                        bindings.remove("app");
                }
            }
        } catch (Throwable t) {
            // Scripts may leave the real exception and its location in __exception,
            // __exceptionFileName and __exceptionLineNumber. A Throwable there replaces the caught
            // one, any other non-null value is wrapped in an Exception, and a missing line number
            // becomes -1.
            Object exception = bindings.get("__exception");
            String sourceName = (String)bindings.get("__exceptionFileName");
            Integer lineNumObj = (Integer)bindings.get("__exceptionLineNumber");
            int lineno = (lineNumObj == null) ? -1 : lineNumObj.intValue();
            if (exception instanceof Throwable) {
                t = (Throwable)exception;
            } else {
                if (exception != null && !(exception instanceof Throwable))
                    t = new Exception("Unknown Exception: " + exception);
            }
            core.reportThrowable(t, sourceName, lineno);
        } finally {
            bindings.put(ScriptEngine.FILENAME, null);
        }
    }

}
