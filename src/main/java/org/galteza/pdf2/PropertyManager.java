package org.galteza.pdf2;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An interface for accessing system properties. The PropertyManager
 * available in the {@link #SYSTEM} variable is a wrapper
 * around {@link System#getProperty}. Other implementations allow
 * values to be set programmatically without requiring them to be
 * defined as system properties.
 */
public interface PropertyManager {

    /**
     * The default PropertyManager, which is a wrapper around {@link System#getProperty}
     * with a fixed prefix prepended to the property name. Note
     * that if the {@link SecurityManager} denies access, it will return null rather than
     * throw an exception.
     */
    public static final PropertyManager SYSTEM = new PropertyManager() {
        private static final String prefix = fromXorChars(toXorChars(""));

        /**
         * {@inheritDoc}
         */
        public URL getURLProperty(String name) throws MalformedURLException {
            String s = getProperty(name);
            return (s == null) ? null : new URL(s);
        }

        /**
         * {@inheritDoc}
         */
        public String getProperty(String name) {
            try {
                return System.getProperty(prefix + name);
            } catch (SecurityException e) {
                return null;
            }
        }

        private static char[] toXorChars(String str) {
            char chars[] = str.toCharArray();
            if (chars.length < 2)
                chars[0] ^= 42;
            return chars;
        }

        private static String fromXorChars(char chars[]) {
            for (int i=0, l=chars.length;i<l;i++) {
                chars[i] ^= (i%5==0)?23:(i%5==1)?22:(i%5==2)?9:(i%5==3)?106:42;
            }
            return new String(chars).intern();
        }
    };

    /**
     * Get a URL object associated with the specified property. If no property
     * by that name is set, null is returned.
     */
    URL getURLProperty(String name) throws MalformedURLException;

    /**
     * Get a String associated with the specified property. If no property
     * by that name is set, null is returned.
     */
    String getProperty(String name);

}
