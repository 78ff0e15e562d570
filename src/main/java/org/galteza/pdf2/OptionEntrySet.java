/*
 * Exposes the option array as a live entry set whose size is the array length and whose iterator
 * visits it in order.
 */
package org.galteza.pdf2;

import java.util.AbstractSet;
import java.util.Iterator;

final class OptionEntrySet extends AbstractSet {
    
    final OptionMap map;
    
    OptionEntrySet(OptionMap map) {
        this.map = map;
    }

    public int size() {
        return map.options.size();
    }

    public Iterator iterator() {
        return new OptionEntryIterator(this);
    }
}
