package org.galteza.util.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * LogRecord that finds its source class and method only when asked, and records the thread the
 * event belongs to, which may differ from the thread that builds it.
 */
public class ExtendedLogRecord extends LogRecord {

	private static final long serialVersionUID = 3377799438813096418L;
	
	/**
     * Create a new LogRecord with the given level and
     * message values.
     * @param level the logging level
     * @param msg the "raw" log message, before localization or formatting
     */
    public ExtendedLogRecord(Level level, String msg) {
    	super(level,msg);
    	setRealThread(Thread.currentThread());
    }
    
    private transient boolean sourceUnresolved=true;
    private transient Thread realThread;
    
    public void setRealThread(Thread t) {
        realThread = t;
    }

    public Thread getRealThread() {
        return realThread;
    }
    
    public String getSourceClassName() {
    	if (sourceUnresolved) {
    		resolveSource();
    	}
    	return super.getSourceClassName();
    }
    
    public String getSourceMethodName() {
    	if (sourceUnresolved) {
    		resolveSource();
    	}
    	return super.getSourceMethodName();
    }
    
    /**
     * Walks the current stack to the first java.util.logging.Logger frame, then takes the first
     * later frame outside this package as the caller. If no match is found, LogRecord's own source
     * values are returned.
     */
    private synchronized void resolveSource() {
    	// Cleared before the search, so it runs at most once per record even when it finds
    	// nothing.
    	sourceUnresolved = false;
    	StackTraceElement[] stack = new Throwable().getStackTrace();
    	for (int i=0; i< stack.length;i++) {
    		if (stack[i].getClassName().equals("java.util.logging.Logger")) {
    			// found the caller of java.util.logging.Logger
    			for (int j=i+1; j< stack.length;j++) {
    				StackTraceElement s = stack[j];
    				final String className = s.getClassName();
					if (!className.startsWith("org.galteza.util.log.")) {
    					// we have the real caller using the Logger
    					setSourceClassName(className);
    					setSourceMethodName(s.getMethodName());
    					return;
    				}
    			}
    		}
    	}
    }
}
