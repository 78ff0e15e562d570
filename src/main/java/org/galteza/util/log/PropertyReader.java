package org.galteza.util.log;

/**
 * Source of string settings; null means the key is absent.
 */
public interface PropertyReader {
	/**
     * Return the value of the named property.
     * @param key a key to identify the property being requested
     * @return the property value, or null if the property doesn't exist
     */
    String getProperty(String key);
}
