/*
 * Connects a LogSink to java.util.logging. newHandler takes the JUL Logger of a given name and, if
 * JUL still has its stock setup, gives that logger its own ConsoleHandler with a PatternFormatter
 * and stops it from passing records to parent handlers. The sink looks up per-type levels from
 * LogManager properties and then from BFOLogger settings, and turns level names into JUL Levels.
 * Each logged record gets the BFOLogger prefix on every line, and a SAX Locator property becomes
 * its parameter. CallerLogRecord finds the calling class from the stack only when it is first
 * asked.
 */
package org.galteza.util.log;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.xml.sax.Locator;

/**
 * Implementation of {@link LogSink} for the default java logging framework.
 */
public class JULHandler implements LogSink {
    
    /**
     * manager is used by getLevel for property lookups, and loggerName starts every property key
     * and is set as each record's logger name.
     */
    private final LogManager manager;
    private final Logger logger;
    private final String loggerName;
    
    private JULHandler(LogManager manager, Logger logger, String loggerName) {
        this.manager = manager;
        this.logger = logger;
        this.loggerName = loggerName;
    }
    
    /**
     * Returns true if only the default handler is being used.
     */
    public static boolean isDefaultHandler(String loggerName) {
        LogManager manager = LogManager.getLogManager();
        // The logger must not exist yet, because newHandler calls this before Logger.getLogger
        // creates it. A second newHandler call for the same name therefore gets false and adds no
        // second ConsoleHandler.
        if (manager.getClass() == LogManager.class && manager.getLogger(loggerName) == null) {
            Handler[] handlers = manager.getLogger("").getHandlers();
            // Any other root setup, such as an extra handler or a different handler or formatter
            // class, returns false so that setup is left alone.
            if (handlers.length != 1 || handlers[0].getClass() != ConsoleHandler.class || handlers[0].getFormatter().getClass() != SimpleFormatter.class)
                return false;
            return true;
        }
        return false;
    }
    
    /**
     * Return a new handler for the specified logger name.
     */
    public static LogSink newHandler(String loggerName) {
        boolean addHandler = isDefaultHandler(loggerName);
        LogManager manager = LogManager.getLogManager();
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(loggerName);
        if (addHandler) {
            ConsoleHandler h = new ConsoleHandler();
            PatternFormatter formatter = new PatternFormatter();
            // Output is the level name, the trimmed message and any stack trace.
            formatter.setFormat(null, "%p %m %x");
            h.setFormatter(formatter);
            logger.addHandler(h);
            // Without this the root ConsoleHandler would print every record a second time.
            logger.setUseParentHandlers(false);
        }
        return new JULHandler(manager, logger, loggerName);
    }
    
    /**
     * Return the level that this handler considers a Fatal error. The default is SEVERE.
     */
    public String getFatalLevel() {
        return "SEVERE";
    }
    
    /**
     * Return the level to be used for the specified logging type.
     */
    public String getLevel(String type, String classname) {
        // Lookup order for loggerName "app", type "debug", class "X": property app.debug.X, then
        // app.debug.*, then the same two keys as BFOLogger settings. If none is found the result
        // is "WARNING" for type "warning" and "OFF" otherwise.
        String val = manager.getProperty(loggerName + "." + type + "." + classname);
        if (val == null) 
            val = manager.getProperty(loggerName + "." + type + ".*");
        if (val == null) {
            val = BFOLogger.getSetting(loggerName + "." + type + "." + classname);
            if (val == null)
                val = BFOLogger.getSetting(loggerName + "." + type + ".*");
            if (val == null) 
                val = type.equals("warning") ? "WARNING" : "OFF";
            // An empty BFOLogger setting turns on debug at INFO and turns off every other type.
            if (val.equals("")) 
                val = type.equals("debug") ? "INFO" : "OFF";
        }
        return val;
    }

    private Level parseLevel(String src) {
        try {
            // Upper-casing accepts names like "warning". Any failure, including a null src, gives
            // OFF, which callers treat as not loggable.
            return Level.parse(src.toUpperCase());
        } catch (Exception e) {
            return Level.OFF;
        }
    }

    /**
     * Returns true if the given level is set to be recorded
     */
    public boolean isLoggable(String level) {
        Level l = parseLevel(level);
        // OFF has the highest Level value, so Logger.isLoggable would accept it unless the logger
        // itself is OFF; the explicit check rejects it.
        return l != Level.OFF && logger.isLoggable(l);
    }

    /**
     * Log the message
     */
    public void log(String level, String msg, Throwable t) {
        Level l = parseLevel(level);
        if (l != Level.OFF && logger.isLoggable(l)) {
            String prefix = BFOLogger.getPrefix();
            if (prefix.length() == 0) {
                msg = msg.trim();
            }
            else {
                // With prefix "[a] ", the message "x\ny\n" becomes "[a] x\n[a] y".
                msg = prefix + msg.trim().replace("\n", "\n" + prefix);
            }
            LogRecord r = new CallerLogRecord(l, msg);
            r.setLoggerName(loggerName);
            // Builds e.g. "file.xml(12:5)", or "file.xml(12)" without a column, or only the system
            // id when the line is negative. It is stored as parameter 0, which PatternFormatter
            // prints with %P{0}.
            Object locator = BFOLogger.getProperty("locator");
            if (locator instanceof Locator) {
                StringBuffer sb = new StringBuffer();
                Locator l2 = (Locator)locator;
                sb.append(l2.getSystemId());
                if (l2.getLineNumber() >= 0) {
                    if (l2.getColumnNumber() >= 0) {
                        sb.append("(" + l2.getLineNumber() + ":" + l2.getColumnNumber() + ")");
                    }
                    else {
                        sb.append("(" + Integer.toString(l2.getLineNumber()) + ")");
                    }
                }
                r.setParameters(new Object[] { sb.toString() });
            }
            if (t != null) {
                r.setThrown(t);
            }
            logger.log(r);
        }
    }

    /**
     * A LogRecord that finds its source class and method lazily from the stack,
     * skipping the logging classes.
     */
    private static class CallerLogRecord extends LogRecord {
        private static final long serialVersionUID = 3377799438813096418L;
        
        /**
         * After deserialization this transient flag is false, so no stack lookup is done then.
         */
        private transient boolean needsLookup = true;
        public CallerLogRecord(Level level, String msg) {
            super(level, msg);
        }
        @Override
        public String getSourceClassName() {
            if (needsLookup)
                resolveCaller();
            return super.getSourceClassName();
        }
        @Override
        public String getSourceMethodName() {
            if (needsLookup)
                resolveCaller();
            return super.getSourceMethodName();
        }
        /**
         * Frames run from newest to oldest. The method skips to the first Logger frame, then takes
         * the first later frame outside this package. It only works while called inside
         * Logger.log. If no Logger frame is found, nothing is set and the source stays null.
         */
        private synchronized void resolveCaller() {
            needsLookup = false;
            StackTraceElement stack[] = (new Throwable()).getStackTrace();
            int i;
            for (i=0;i<stack.length;i++) 
                if (stack[i].getClassName().equals("java.util.logging.Logger")) 
                    break;
            for (i++;i<stack.length;i++) {
                StackTraceElement e = stack[i];
                String c = e.getClassName();
                if (!c.startsWith("org.galteza.util.log.")) {
                    setSourceClassName(c);
                    setSourceMethodName(e.getMethodName());
                    break;
                }
            }
        }
    }

}
