/*
 * Gives each thread its own SimpleDateFormat built from the stored pattern, so no single instance
 * is shared between threads.
 */
package org.galteza.util.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class ThreadLocalDateFormat extends ThreadLocal<DateFormat> {
	
	final String format;
	final PatternFormatter formatter;
	
	ThreadLocalDateFormat(PatternFormatter parent, String format) {
		this.formatter = parent;
		this.format = format;
	}

	@Override
	protected synchronized DateFormat initialValue() {
		return new SimpleDateFormat(format);
	}

}
