package org.galteza.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * A growable queue backed by a circular array whose length is always a power of two.
 * <p>
 * Elements are added to the end with <code>push()</code> and removed from the front with <code>pop()</code>;
 * <code>unpop()</code> and <code>unpush()</code> work on the opposite ends. <code>peek(i)</code> returns the
 * element at position <code>i</code>, counting from the front, without removing it.
 */
public class Queue<E> implements Collection<E>, Cloneable {
    private E[] elements;
    private int head;
    private int size;
    private int capacity, mask;
    private int modCount;

    /**
     * Create a new Queue with an initial capacity of 16.
     */
    public Queue() { 
        this(16);
    }

    /**
     * Create a new Queue with the specified initial capacity, rounded up to a power of two.
     * @param capacity the initial capacity
     */
    public Queue(int capacity) { 
        // Rounds up to a power of two by decrementing, then copying the highest set bit into every
        // lower bit with shifts of 1, 2, 4, 8 and 16. For 20: 19 becomes 31, so capacity is 32; 16
        // stays 16.
        capacity--;
        for (int i=1;i<Integer.SIZE;i<<=1) {
            capacity |= (capacity >> i);
        }
        // Because capacity is a power of two, index & mask wraps any position into the array; with
        // capacity 32 the mask is 31.
        this.mask = capacity;
        this.capacity = capacity + 1;
        this.elements = (E[])new Object[this.capacity];
    }
    
    /**
     * Create a new Queue pre-populated with the elements in the specified Collection.
     * @param coll a Collection.
     */
    public Queue(Collection<? extends E> coll) {
        // Another Queue is copied slot for slot, keeping its head and capacity, so wrapped
        // contents stay valid without reordering.
        if (coll instanceof Queue) {
            Queue queue = (Queue)coll;
            mask = queue.mask;
            capacity = queue.capacity;
            head = queue.head;
            size = queue.size;
            elements = (E[])new Object[capacity];
            System.arraycopy(queue.elements, 0, elements, 0, capacity);
        } else {
            int count = coll.size();
            this.capacity = 16;
            // Doubles from 16 until every element fits, so addAll below never needs to grow; 40
            // elements give 64.
            while (count > capacity) {
                capacity *= 2;
            }
            this.mask = capacity - 1;
            this.elements = (E[])new Object[capacity];
            addAll(coll);
        }
    }

    public boolean add(E e) {
        push(e);
        return true;
    }
    
    public boolean addAll(Collection<? extends E> c) {
        for (Iterator<? extends E> i=c.iterator();i.hasNext();) {
            push(i.next());
        }
        // Every push succeeds, so the queue changed exactly when c had elements.
        return !c.isEmpty();
    }

    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }
    
    public boolean containsAll(Collection<?> c) {
        for (Iterator i=c.iterator();i.hasNext();) {
            if (!contains(i.next()))
                return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Iterator<E> iterator() {
        return new Itr(modCount);
    }

    public boolean remove(Object o) {
        if (o == null) {
            for (int i=0;i<size;i++) {
                if (elements[(head + i) & mask] == null) {
                    remove(i);
                    return true;
                }
            }
        } else {
            for (int i=0;i<size;i++) {
                if (o.equals(elements[(head + i) & mask])) {
                    remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean removeAll(Collection c) {
        boolean changed = false;
        for (Iterator i=c.iterator();i.hasNext();) {
            Object o = i.next();
            while (remove(o)) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean retainAll(Collection c) {
        boolean changed = false;
        for (Iterator<E> i=iterator();i.hasNext();) {
            if (!c.contains(i.next())) {
                i.remove();
                changed = true;
            }
        }
        return changed;
    }

    public void clear() {
        // Walks logical positions from head; masking handles contents that wrap past the array
        // end.
        for (int c=head;c<head+size;c++) {
            elements[c & mask] = null;
        }
        size = head = 0;
    }
    
    /**
     * Push an element onto the end of the queue.
     * @see #peek()
     */
    public void push(E e) {
        if (size == capacity) {
            grow();
        }
        // Writes at the old tail position, then counts the new element.
        elements[(head + size++) & mask] = e;
    }
    
    // Doubles the capacity and unwraps the contents so the head is at index 0
    private void grow() {
        capacity <<= 1;
        mask = capacity - 1;
        Object[] newlist = new Object[capacity];
        // Only called when full, so every old slot is occupied: the run from head to the old end
        // goes first, then the wrapped prefix. With capacity 4 and head 3, slot 3 moves to 0 and
        // slots 0-2 move to 1-3.
        System.arraycopy(elements, head, newlist, 0, elements.length - head);
        if (head != 0) {
            System.arraycopy(elements, 0, newlist, elements.length - head, head);
        }
        head = 0;
        elements = (E[])newlist;
    }

    /**
     * Return the <code>i</code>th element in this queue, <i>not</i> removing it.
     * @throws ArrayIndexOutOfBoundsException if <code>i</code> is beyond the number of elements in the list
     * @see #push(java.lang.Object) 
     */
    public E peek(int i) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException("Index " + i + " out of range 0 to " + (size-1));
        return elements[(head + i) & mask];
    }
    
    /**
     * Return the head element in this queue, <i>not</i> removing it. This is the same as
     * <code>peek(0)</code>
     * @see #push(java.lang.Object) 
     * @throws ArrayIndexOutOfBoundsException if the list of elements is empty
     */
    public E peek() {
        if (size == 0) 
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        return elements[head & mask];
    }
    
    public int indexOf(Object o) {
        if (o == null) {
            for (int i=0;i<size;i++) {
                if (peek(i) == null)
                    return i;
            }
        } else {
            for (int i=0;i<size;i++) {
                if (o.equals(peek(i)))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Replace the <code>i</code>th element in this queue with the specified object.
     * @param i the index of the element in the queue to replace starting from 0
     * @see #peek(int)
     * @throws ArrayIndexOutOfBoundsException if <code>i</code> is negative
     *    or is beyond the number of the last element on the list.
     */
    public void poke(int i, E o) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException("Index " + i + " out of range 0 to " + (size-1));
        elements[(head + i) & mask] = o;
    }

    /**
     * Insert an element at the <code>i</code>th position of the queue.
     */
    public void insert(int i, E o) {
        // Inserting at size is an append; only this index may equal size.
        if (i == size) {
            push(o);
            return;
        } else if (i < 0 || i > size) {
            throw new ArrayIndexOutOfBoundsException("Index " + i + " out of range 0 to " + size);
        }
        // Grows before shifting so the slot after the last element is free.
        if (size == capacity) {
            grow();
        }
        // Shifts from the tail toward i so each element moves before its slot is overwritten.
        for (int j=size-1;j>=i;j--) { 
            elements[(head + j + 1) & mask] = elements[(head + j) & mask];
        }
        elements[(head + i) & mask] = o;
        size++;
    }

    /**
     * Remove the <code>i</code>th element from this queue.
     * @param elt the index of the element to remove.
     * @throws ArrayIndexOutOfBoundsException if <code>elt</code> is less than zero
     *    or not less than the size of the list
     * @see #pop()
     */    
    public void remove(int elt) {
        if (elt < 0 || elt >= size) {
            throw new ArrayIndexOutOfBoundsException("Index " + elt + " out of range 0 to " + size);
        }
        if (elt == 0) {
            pop();
            return;
        } 
        if (head + elt < capacity) { // Fast opt for case where l/h is all within array
            size--;
            // The removed element lies before the array end, so the elements ahead of it are
            // contiguous; they shift one slot toward it and head advances, leaving later elements
            // in place.
            System.arraycopy(elements, head, elements, head + 1, elt);
            elements[head++] = null; // Clear the vacated slot
        } else {
            size--;
            // Otherwise the removed element is in the wrapped prefix starting at slot 0, so
            // everything after it is contiguous there and shifts down one. Capacity 8, head 6,
            // removing index 2 of 5: slots 1-2 move to 0-1.
            System.arraycopy(elements, (head + elt + 1) & mask, elements, (head + elt) & mask, size - elt);
            elements[(head + size) & mask] = null; // Clear the vacated slot
        }
    }
    
    /**
     * Remove and return the first element from this queue.
     * @see #peek(int)
     * @see #remove
     * @throws ArrayIndexOutOfBoundsException if the list of elements is empty
     */    
    public E pop() {
        if (size == 0) 
            throw new ArrayIndexOutOfBoundsException("Trying to pop from empty queue");
        Object o = elements[head & mask];
        elements[head & mask] = null;
        // Head wraps from the last slot back to 0.
        head = (head + 1) & mask;
        size--;
        return (E)o;
    }    

    /**
     * Add an element at the start of the list, that is, the opposite side to "push".
     * @see #pop()
     */
    public void unpop(E o) {
        // Grow first: it resets head to 0, and the step back below needs a free slot.
        if (size == elements.length) {
            grow();
        }
        size++;
        // Adding mask steps head back one slot modulo capacity: with capacity 16, head 0 becomes
        // 15.
        head = (head + mask) & mask;
        elements[head] = o;
    }

    /**
     * Remove and return the last element that was pushed onto this list.
     * @see #push(java.lang.Object)
     * @throws ArrayIndexOutOfBoundsException if the list of elements is empty
     */    
    public E unpush() {
        if (size == 0) 
            throw new ArrayIndexOutOfBoundsException("Trying to unpush from empty queue");
        // Decrementing first gives the position of the last element.
        int i = (head + (--size)) & mask;
        Object o = elements[i];
        elements[i] = null;
        return (E)o;
    }

    /**
     * Return the number of elements in this queue
     */    
    public int size() {
        return size;
    }
    
    public String toString() {
        if (size == 0)
            return "[]";
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<size;i++) {
            sb.append(i == 0 ? '[' : ' ');
            sb.append(peek(i));
        }
        sb.append(']');
        return sb.toString();
    }
    
    public Object[] toArray() {
        Object[] o = new Object[size];
        // Wrapped contents are copied in two runs. Capacity 8, head 6, size 5: two elements from
        // slot 6, then three from slot 0.
        if (head + size > capacity) {
            System.arraycopy(elements, head, o, 0, capacity - head);
            System.arraycopy(elements, 0, o, capacity-head, size - (capacity - head));
        } else {
            System.arraycopy(elements, head, o, 0, size);
        }
        return o;
    }
    
    public <E> E[] toArray(E[] o) {
        if (o.length < size) {
            // A larger array is created with the same component type as the one passed in.
            o = (E[])Array.newInstance(o.getClass().getComponentType(), size);
        }
        if (head + size > capacity) {
            System.arraycopy(elements, head, o, 0, capacity - head);
            System.arraycopy(elements, 0, o, capacity-head, size - (capacity - head));
        } else {
            System.arraycopy(elements, head, o, 0, size);
        }
        // As the Collection contract requires, the slot after the last element is set to null when
        // the array is longer.
        if (o.length > size) {
            o[size] = null;
        }
        return o;
    }
    
    public Object clone() {
        try {
            Queue newlist = (Queue)super.clone();
            // super.clone copies the fields but shares the array, so the clone gets its own; the
            // elements themselves are shared.
            newlist.elements = (E[])new Object[capacity];
            System.arraycopy(elements, 0, newlist.elements, 0, capacity);
            newlist.modCount = 0;
            return newlist;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(); // supported
        }
    }

    private class Itr implements Iterator<E> {
        private int expectedModCount;
        private int cursor;

        Itr(int expectedModCount) {
            this.expectedModCount = expectedModCount;
            this.cursor = 0;
        }

        public boolean hasNext() {
            return cursor < size();
        }

        public E next() {
            if (expectedModCount != modCount)
                throw new ConcurrentModificationException();
            // Reads by logical index, so the iterator follows queue order regardless of wrap.
            return peek(cursor++);
        }

        public void remove() {
            // Removes the element last returned by next.
            Queue.this.remove(--cursor);
            this.expectedModCount = modCount;
        }
    }
}
