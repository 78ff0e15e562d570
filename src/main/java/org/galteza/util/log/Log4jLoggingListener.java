/*
 * Connects the listener interface to Log4j 2. One listener per name space is kept in a shared
 * static map. Each call looks up a Log4j logger named from name space, level and context, so Log4j
 * configuration can enable each level and context pair on its own. When a SAX locator is set as
 * the "locator" property, the event is logged as a map message carrying the document position.
 */
package org.galteza.util.log;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.message.StringMapMessage;
import org.xml.sax.Locator;

class Log4jLoggingListener implements BFOLoggingListener {

	private final String prefix;

	/**
	 * Use single listener instance per Log4j name space
	 */
	private static final Map<String, Log4jLoggingListener> listeners = new HashMap<String, Log4jLoggingListener>();

	public static BFOLoggingListener newListener(String name) {
		// The lookup and the insert happen under one lock on the map, so callers asking for the
		// same name share one instance.
		synchronized (listeners) {
			// always resolve log4j Logger.
			org.apache.logging.log4j.LogManager.getLogger(name);
			org.apache.logging.log4j.Level.ERROR.toString();
			Log4jLoggingListener l = listeners.get(name);
			if (l == null) {
				l = new Log4jLoggingListener(name);
				listeners.put(name, l);
			}
			return l;
		}

	}

	private Log4jLoggingListener(String name) {
		this.prefix = name;
	}

	/**
	 * Trace, and any level not matched below, maps to TRACE.
	 */
	private static org.apache.logging.log4j.Level toLog4jLevel(BFOLoggingLevel level) {
		if ( level == BFOLoggingLevel.DEBUG ) {
			return org.apache.logging.log4j.Level.DEBUG;
		} else if (level == BFOLoggingLevel.WARNING) {
			return org.apache.logging.log4j.Level.WARN;
		} else if (level == BFOLoggingLevel.ERROR) {
			return org.apache.logging.log4j.Level.ERROR;
		}
		return org.apache.logging.log4j.Level.TRACE;
	}
	
	@Override
	public boolean isListening(BFOLoggingLevel level, String context) {
		// For name space "app" the logger name is e.g. "app.warning.Parse".
		return  org.apache.logging.log4j.LogManager.getLogger(this.prefix + "." + level + "." + context).isEnabled(toLog4jLevel(level));
	}

	@Override
	public boolean loggingEvent(BFOLoggingLevel level, String context, String message, Throwable th, Object detail) {
		final org.apache.logging.log4j.Level l = toLog4jLevel(level);
		org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(this.prefix + "." + level + "." + context);
        // Level.OFF means definitely off
        boolean doLog = l != org.apache.logging.log4j.Level.OFF && log.isEnabled(l);
		if (! doLog ) {
			return false;
		}
		Map<String,String> map = null;
		Object obj = BFOLogger.getProperty("locator");
		if (obj instanceof Locator) {
			Locator loc = (Locator) obj;
			if (map == null) {
				map = new HashMap<String, String>();
			}
			String lineRef = null;
			// Here 0 or less (SAX gives -1) counts as unknown. Without a line number, xmlLine is left out.
			if (loc.getLineNumber()>0) {
				if (loc.getColumnNumber() > 0) {
					lineRef = loc.getLineNumber() + ":" + loc.getColumnNumber();
				} else {
					lineRef = Integer.toString(loc.getLineNumber());
				}
			}
			map.put("xmlSystemId", loc.getSystemId());
			if (lineRef != null) {
				map.put("xmlLine", lineRef);
			}
		}

		// Without a locator the plain message string is logged. Otherwise the message is stored
		// under "message" next to xmlSystemId and xmlLine.
		if (map==null) {
			log.log(l,message,th);
		} else {
			map.put("message", message);
			log.log(l, new StringMapMessage(map),th);
		}
		// Always false, whereas the JUL listener returns true for SEVERE events.
		return false;

	}

}
