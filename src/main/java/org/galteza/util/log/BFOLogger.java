package org.galteza.util.log;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings and per-thread state that the logging listeners read: settings come from the
 * System properties, a prefix for every message, and
 * properties, such as the SAX "locator", for the thread that is being logged.
 */
public class BFOLogger {

    private static volatile String prefix = "";
    private static final ThreadLocal<Map<String,Object>> properties = new ThreadLocal<Map<String,Object>>() {
        protected Map<String,Object> initialValue() {
            return new HashMap<String,Object>();
        }
    };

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
     * Set the text put before every line that is logged.
     */
    public static void setPrefix(String s) {
        prefix = s == null ? "" : s;
    }

    /**
     * Return the text put before every line that is logged, never null.
     */
    public static String getPrefix() {
        return prefix;
    }

    /**
     * Set a property for the current thread, or remove it if the value is null.
     */
    public static void setProperty(String key, Object value) {
        if (value == null) {
            properties.get().remove(key);
        } else {
            properties.get().put(key, value);
        }
    }

    /**
     * Return a property set for the current thread, or null.
     */
    public static Object getProperty(String key) {
        return properties.get().get(key);
    }

    /**
     * Return the thread that events logged from the current thread belong to.
     */
    public static Thread getPrimaryThread() {
        return Thread.currentThread();
    }
}
