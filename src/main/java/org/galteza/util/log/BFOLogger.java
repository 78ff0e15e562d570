package org.galteza.util.log;

/**
 * The settings and state that the logging listeners read. Settings come from the System
 * properties. This library sets no message prefix and no per-thread properties (such as a SAX
 * "locator"), so those are empty.
 */
public class BFOLogger {

    private BFOLogger() {
    }

    /**
     * Return the named setting, or null if it is not set.
     */
    public static String getSetting(String key) {
        return System.getProperty(key);
    }

    /**
     * Return the setting that names a logging level for the given key, or null if it is not set.
     */
    public static String getLevelProperty(String key) {
        return getSetting(key);
    }

    /**
     * Return the text put before every line that is logged: none.
     */
    public static String getPrefix() {
        return "";
    }

    /**
     * Return a property set for the current thread: none is set, so null.
     */
    public static Object getProperty(String key) {
        return null;
    }

    /**
     * Return the thread that events logged from the current thread belong to.
     */
    public static Thread getPrimaryThread() {
        return Thread.currentThread();
    }
}
