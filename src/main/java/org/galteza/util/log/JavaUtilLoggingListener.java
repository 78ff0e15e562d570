/*
 * Connects the listener interface to java.util.logging. create builds a listener for one logger
 * name. Every isListening or loggingEvent call first maps the level and context to a JUL Level
 * through resolveLevel, which checks LogManager properties, then BFOLogger level properties, then
 * fixed defaults, and caches the answer. Events that pass are reformatted into an
 * ExtendedLogRecord, given the SAX locator held as the "locator" property when there is one, and
 * sent to that one Logger.
 */
package org.galteza.util.log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.xml.sax.Locator;

class JavaUtilLoggingListener implements BFOLoggingListener {
	
	private final LogManager logManager;
	private final Logger logger;
	private final String loggerName;
	/**
	 * Level cache map, limiting our look up levels
	 */
	private final Map<String,Level> levelCache;
	
	private JavaUtilLoggingListener(LogManager logManager,Logger logger,String loggerName) {
		this.logManager = logManager;
		this.logger = logger;
		this.loggerName = loggerName;
		// The third argument makes the map access-ordered, and removeEldestEntry drops the least
		// recently used entry once a ninth is added, so at most 8 resolved keys are kept; the
		// wrapper synchronizes each single get and put.
		levelCache = Collections.synchronizedMap(new LinkedHashMap<String, Level>(12,0.75f, true) {
			@Override
			protected boolean removeEldestEntry(
					@SuppressWarnings("rawtypes") Map.Entry eldest) {
				return this.size()>8;
			}});
	}
	
	/**
	 * True only for the stock LogManager class when the named logger does not exist yet and the
	 * root logger has exactly one ConsoleHandler whose formatter is a SimpleFormatter.
	 */
	public static boolean isDefaultHandler(String loggerName) {
		// Check if this is the default JUL handler
		LogManager logManager = LogManager.getLogManager();
		if (logManager.getClass() == LogManager.class ) {
			// this is the standard LogManager
			// check Root logger if it's setup
			Logger l1 = logManager.getLogger(loggerName);
			if ( l1 == null ) {
				Handler[] r1 = logManager.getLogger("").getHandlers();
				if (r1.length==1 && r1[0].getClass()==ConsoleHandler.class &&
						r1[0].getFormatter().getClass()==SimpleFormatter.class) {
					return true;
				}
			}
		}		
		return false;
	}
	
	static JavaUtilLoggingListener create(String loggerName) {
		// Must run before Logger.getLogger below, which creates the named logger and would make
		// the null check in isDefaultHandler fail.
		final boolean defaultLogger = isDefaultHandler(loggerName);
		final LogManager logManager= LogManager.getLogManager();
		// Logger use to print
		Logger logger = Logger.getLogger(loggerName);
		if (defaultLogger) {
			// This is the default Logger, setup better log formats
			Handler handler = new ConsoleHandler();
			PatternFormatter formatter = new PatternFormatter();
			formatter.setFormat(null, "%p %m %x");
			handler.setFormatter(formatter);
			logger.addHandler(handler);
			// Keeps records from also reaching the root ConsoleHandler, which would print each
			// message a second time.
			logger.setUseParentHandlers(false);
		}
		return new JavaUtilLoggingListener(logManager,logger,loggerName);
	}
		
	/**
	 * The key joins logger name, level and context, e.g. "app.debug.Parse". The lookup tries that
	 * key and then "app.debug.*" in the LogManager properties, then both keys in BFOLogger level
	 * properties. If none is set, warning maps to WARNING, error to SEVERE and trace or debug to
	 * OFF.
	 */
	private Level resolveLevel(String level,String context) {
		final StringBuilder b = new StringBuilder();
		b.append(loggerName);b.append('.');b.append(level);
        b.append('.');
        final int loggerPrefix = b.length();
        b.append(context);
        final String key = b.toString();
        // Cuts the builder back to "app.debug." so the wildcard can be appended afterwards.
        b.setLength(loggerPrefix);
        Level l = levelCache.get(key);
        if (l==null) {
	        String lvl = logManager.getProperty(key);
	        if (lvl==null) {
	        	// now resolve wild card
	        	b.append('*');
	        	String key2 = b.toString();
	        	lvl = logManager.getProperty(key2);
	        	if  (lvl==null) {
	        		/* Resolve using non-JUL level using default */
	        		lvl = BFOLogger.getLevelProperty(key);
	        		if (lvl==null) {
	        			lvl = BFOLogger.getLevelProperty(key2);
	        		}
	        		if (lvl==null) {
	        			if (level.equals("warning")) {
	        				lvl = "WARNING";
	        			} else if (level.equals("error")) {
	        				lvl = "SEVERE";
	        			} else {
	        				lvl = "OFF";
	        			}
	        		}
	        		// An empty BFOLogger value picks a default: debug becomes INFO, error SEVERE,
	        		// trace and warning OFF. This check only runs when both LogManager lookups
	        		// found nothing.
	        		if ("".equals(lvl)) {
	        			if (level.equals("debug")) {
	        				lvl = "INFO";
	        			} else if (level.equals("error")) {
		        			lvl = "SEVERE";
		        		} else {
		        			lvl = "OFF";
		        		}
	        		}
	        	}
	        }
	        // An unparseable value such as "verbose" turns the level OFF. The result is cached
	        // under the exact key, so later property changes are not seen until that entry is
	        // evicted.
	        try {
	        	l = Level.parse(lvl.toUpperCase());
	        }catch(Exception e) {
	        	l = Level.OFF;
	        }
	        levelCache.put(key,l);
        }
        return l;
	}
	
	/**
	 * Uses the same test as loggingEvent, so a caller can skip building a message that would be
	 * dropped.
	 */
	public boolean isListening(BFOLoggingLevel level, String context) {
		// Determine if context logger is set
        Level l = resolveLevel(level.toString(), context);
        // Level.OFF means definitely off
        return  l != Level.OFF && logger.isLoggable(l);
	}

	public boolean loggingEvent(BFOLoggingLevel level, String context, String message, Throwable th,Object detail) {
		Level l = resolveLevel(level.toString(), context);
        // Level.OFF means definitely off
        boolean log = l != Level.OFF && logger.isLoggable(l);
		if (! log) {
			return false;
		}
		String prefix;
		// Debug messages get "(debug.context) " before every line, e.g. "a\nb" with context
		// "Parse" becomes "(debug.Parse) a\n(debug.Parse) b". Other levels get "context: " once
		// before the message, or just the context when the message is null.
		if (level == BFOLoggingLevel.DEBUG) {
			prefix = "("+BFOLoggingLevel.DEBUG+"."+context+") ";
		} else {
			prefix = "";
			if (context != null) {
				message = (message == null) ? context : context + ": " + message;
			}
		}
		// With no message the trimmed prefix is used, which is the empty string for a non-debug
		// event with a null context.
		if (message==null) {
			message = prefix.trim();
		} else {
			message = prefix + message.trim().replace("\n","\n"+prefix);
		}
		ExtendedLogRecord rec = new ExtendedLogRecord(l, message);
		rec.setLoggerName(loggerName);
		// Use the origin thread for this event
		rec.setRealThread(BFOLogger.getPrimaryThread());
		Object obj = BFOLogger.getProperty("locator");
		if (obj instanceof Locator) {
			Locator loc = (Locator)obj;
			// Builds e.g. "file.xml(12:5)", or "file.xml(12)" when the column is negative; a
			// negative line adds nothing. The string becomes the record's only parameter.
			StringBuffer b = new StringBuffer();
			b.append(loc.getSystemId());
			if (loc.getLineNumber()>=0) {
				if (loc.getColumnNumber() >=0) {
					b.append("("+loc.getLineNumber()+":"+loc.getColumnNumber()+")"); 
				} else {
					b.append("("+Integer.toString(loc.getLineNumber())+")");
				}
			}
			rec.setParameters(new Object[]{b.toString()});
		}
		if (th != null) {
			rec.setThrown(th);
		}
		logger.log(rec);
		// True only for events resolved to SEVERE, which with no properties set means error
		// events.
		return l == Level.SEVERE;
	}

}
