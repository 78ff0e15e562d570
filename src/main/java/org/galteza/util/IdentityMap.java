package org.galteza.util;

import java.util.IdentityHashMap;

/**
 * A Map whose keys are compared by reference equality - the <code>equals()</code>
 * and <code>hashCode()</code> methods of the keys are not used.
 */
public class IdentityMap extends IdentityHashMap {

}
