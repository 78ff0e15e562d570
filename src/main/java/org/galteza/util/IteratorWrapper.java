package org.galteza.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over the elements of another Iterator, leaving out
 * those for which {@link #skip} returns true. Subclasses override
 * <code>skip</code> to choose the elements to leave out.
 */
public class IteratorWrapper implements Iterator {

    private final Iterator iter;
    private Object next;
    private boolean hasNext;
    private boolean removable;   // True while iter is still on the element last returned

    /**
     * Create a new IteratorWrapper over the elements of <code>iter</code>.
     */
    public IteratorWrapper(Iterator iter) {
        this.iter = iter;
    }

    /**
     * Return true if <code>o</code> is to be left out. This
     * implementation always returns false.
     */
    protected boolean skip(Object o) {
        return false;
    }

    public boolean hasNext() {
        while (!hasNext && iter.hasNext()) {
            Object o = iter.next();
            removable = false;
            if (!skip(o)) {
                next = o;
                hasNext = true;
            }
        }
        return hasNext;
    }

    public Object next() {
        if (!hasNext())
            throw new NoSuchElementException();
        hasNext = false;
        removable = true;
        Object o = next;
        next = null;
        return o;
    }

    /**
     * Remove the last element returned by {@link #next} from the underlying
     * Iterator.
     * @throws IllegalStateException if {@link #hasNext} has moved the underlying
     * Iterator on since then
     */
    public void remove() {
        if (!removable)
            throw new IllegalStateException();
        iter.remove();
        removable = false;
    }

}
