/*
 * Walks the option array by position, handing out entries bound to each index.
 */
package org.galteza.pdf2;

import java.util.Iterator;

final class OptionEntryIterator implements Iterator {

    final OptionEntrySet set;
    int position;
    
    OptionEntryIterator(OptionEntrySet set) {
        this.set = set;
        position = 0;
    }

    public boolean hasNext() {
        return position != set.size();
    }

    /**
     * Deletes the element just returned and steps back, so the shifted following element is not
     * skipped.
     */
    public void remove() {
        set.map.options.remove(--position);
        set.map.choice.markDirty();
    }

    public Object next() {
        return new OptionEntry(this, position++);
    }
}
