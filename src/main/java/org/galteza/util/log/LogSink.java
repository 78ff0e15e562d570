package org.galteza.util.log;

/**
 * Where log messages go: a level is named as a String, such as "WARNING" or "SEVERE".
 */
public interface LogSink {

    /**
     * Return the level to be used for the specified logging type ("debug", "warning"...) and class.
     */
    String getLevel(String type, String classname);

    /**
     * Returns true if messages at the given level are recorded.
     */
    boolean isLoggable(String level);

    /**
     * Log the message at the given level, with an optional Throwable.
     */
    void log(String level, String msg, Throwable t);
}
