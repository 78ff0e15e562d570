package org.galteza.util;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * <p>
 * This data structure is essentially 
 * an efficient implementation of a
 * <code>Map&lt;Integer,V&gt;</code> to
 * any Object type.
 * </p>
 * <p>
 * Values may not be null: putting a null value removes the key.
 * </p>
 */
public final class SparseArray<V> implements java.io.Serializable, Cloneable, Map<Integer,V> {

    /**
     * <p>
     * An Iterator for recursing over the entries. Call <code>next()</code>
     * to advance to an entry, then <code>getKey()</code> and
     * <code>getValue()</code> to read it. e.g.
     * </p>
     * <pre>
     * SparseArray.Iterator&lt;String&gt; i = array.iterator();
     * while (i.next()) {
     *     int key = i.getKey();
     *     String s = i.getValue();
     * }
     * </pre>
     */
    public interface Iterator<V> {

        /**
         * Get the key for the current entry.
         * @return the current key
         */
        public int getKey();

        /**
         * Get the value for the current entry.
         * @return the current value
         */
        public V getValue();

        /**
         * Set the value for the current entry
         * @param value the new value
         */
        public void setValue(V value);

        /**
         * Advance to the next entry
         * @return true if there was another entry
         */
        public boolean next();

        /** Remove the current entry, as returned by <code>next()</code> */
        public void remove();
    }

    private static class Node<V> implements Map.Entry<Integer,V> {
        final int key;
        /**
         * The mixed hash is kept so that resize() can re-bucket nodes without calling hash()
         * again.
         */
        final int hash;
        V value;
        Node<V> next;

        Node(int key, V v, int hash) {
            this.key = key;
            this.value = v;
            this.hash = hash;
        }

        public String toString() {
            StringBuilder s = new StringBuilder(30);
            s.append('[');
            s.append(key);
            s.append('=');
            s.append(value);
            s.append(" h=");
            s.append(Integer.toHexString(hash));
            s.append(" next=");
            s.append(next);
            s.append(']');
            return s.toString();
        }
        public Integer getKey() { return key; }
        public V getValue() { return value; }
        public V setValue(V value) { V v = this.value; this.value = value; return v; }
    }

    private transient Node<V> table[];
    private float factor;
    private transient int size;
    private transient int modCount;
    private transient int threshold;
    private transient int mask;

    
    /* Serializable stuff */
    static final long serialVersionUID = -806555017536554509L;
    
    /**
     * Create an empty <code>SparseArray</code>
     */
    public SparseArray() {
        this(64);
    }

    /**
     * Create a SparseArray with an initial size
     */
    public SparseArray(int initialSize) {
        this(initialSize,0.75F);
    }
    
    /**
     * Create a SparseArray with an initial size & load factor
     */
    public SparseArray(int initialSize, double loadFactor) {
        allocate(initialSize, (float)loadFactor);
    }

    @SuppressWarnings("unchecked")
    private void allocate(int capacity, float loadFactor) {
        // Capacity rounds up to a power of two so mask works. For example, 100 becomes 128 with
        // threshold 96 at 0.75, and any capacity of 1 or less gives a single slot.
        int alloc = 1;
        while (alloc < capacity) {
            alloc = alloc << 1;
        }
        this.table = new Node[alloc];
        this.factor = loadFactor;
        this.mask = alloc - 1;
        this.threshold = (int)(alloc * loadFactor);
        this.modCount = 0;
    }
    
    /**
     * Create a copy of the given SparseArray. The keys and
     * values are passed directly, so changes to existing values
     * will affect any SparseArray that contains them.
     */
    public SparseArray(SparseArray<? extends V> a) {
        // The factor is set first because the next line reads the field when sizing the table.
        this.factor = a.factor;
        // The table is sized so the copied entries reach the threshold without resizing. For
        // example, 48 entries at 0.75 need 64 slots, which gives threshold 48.
        allocate((int)Math.ceil(a.size()/factor), factor);
        putAll(a);
    }
    
    /**
     * Return the hashCode for this set, which is the combination
     * of the hashCodes for its elements and their keys.
     */
    public int hashCode() {
        int hashCode = 0;
        Iterator i = iterator();
        while (i.next()) {
            int key = i.getKey();
            Object value = i.getValue();
            // XOR makes the result independent of iteration order. Keys go through hash(), not
            // Integer.hashCode().
            hashCode = hashCode ^ hash(key) ^ value.hashCode();
        }
        return hashCode;
    }

    /**
     * Return <code>true</code> if this SparseArray is equal to
     * the Object. It is only equal to another SparseArray 
     * with the same size(), and with the same entries (as per
     * the "equals()" method in the values)
     */
    @SuppressWarnings("unchecked")
    public boolean equals(Object c) {
        if (c == this) {
            return true;
        }
        // Only another SparseArray can be equal, never another Map. With sizes equal, finding
        // every entry of c here means both hold the same entries.
        if (!(c instanceof SparseArray) || size() != ((SparseArray<?>)c).size()) {
            return false;
        }
        Iterator i = ((SparseArray)c).iterator();
        while (i.next()) {
            int key = i.getKey();
            Object value = i.getValue();
            // Values are never null, so calling equals() on them cannot hit a null value.
            if (!value.equals(get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Implementation of Map#putAll(Map)
     * @param m The Map containing the entries to add to this map
     */
    public void putAll(Map<? extends Integer, ? extends V> m) {
        for (Map.Entry<? extends Integer,? extends V> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Bucket index uses only the low bits (hash & mask), so the high bits are mixed in here.
     * Unmixed, keys 0 and 64 in a 64-slot table would always share a bucket.
     */
    private static final int hash(int h) {
        h ^= (h >> 16);
        h = ~h + (h << 15);
        h ^= (h >> 11);
        h += (h << 3);        
        return h;
    }
        
    /**
     * Get the <code>Object</code> with the given key, or null
     * if it is not present
     */
    public V get(int key) {
        int pos = hash(key) & mask;
        Node<V> e = table[pos];
        while (e != null) {
            if (e.key == key) {
                return e.value;
            }
            e = e.next;
        }
        return null;
    }       

    /**
     * Equivalent to <code>containsKey(((Integer)key).intValue())</code>.
     * Will return false if key is not an <code>Integer</code>.
     */
    public boolean containsKey(Object key) {
        return (key instanceof Integer) && containsKey(((Integer)key).intValue());
    }
    
    /**
     * This builds a full list of values and checks it with equals(), which takes time linear in
     * size.
     */
    public boolean containsValue(Object value) {
        return values().contains(value);
    }

    /**
     * Return true if the key is present
     */
    public boolean containsKey(int key) {
        int pos = hash(key) & mask;
        Node<V> e = table[pos];
        while (e != null) {
            if (e.key == key) {
                return true;
            }
            e = e.next;
        }
        return false;
    }
    
    public V put(Integer key, V value) {
        return put(key.intValue(), value);
    }

    /**
     * Equivalent to <code>get(((Integer)key).intValue())</code>.
     * Will return null if key is not an <code>Integer</code>.
     */
    public V get(Object key) {
        return key instanceof Integer ? get(((Integer)key).intValue()) : null;
    }

    /**
     * Put another object with a key. If the new key is
     * present then its value will be over-written. A null
     * value removes the key.
     */
    public V put(int key, V value) {
        // Null is never stored, so a null from get() always means the key is absent.
        if (value == null) {
            return remove(key);
        }
        int hash = hash(key);
        int pos = hash & mask;
        Node<V> e = table[pos];
        if (e == null) {
            modCount++;
            size++;
            table[pos] = new Node<V>(key,value,hash);
            return null;
        }
        while (true) {
            // Overwriting an existing key leaves size and modCount unchanged, so open iterators
            // keep working.
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return (V)old;
            }
            if (e.next == null) {
                break;
            }
            e = e.next;
        }
        modCount++;
        size++;
        e.next = new Node<V>(key,value,hash);
        if (size > threshold) {
            resize();
        }
        return null;
    }
    
    /**
     * Remove the entry with the given key, returning its
     * value or null if it was not present
     */
    public V remove(int key) {
        int pos = hash(key) & mask;
        Node<V> e = table[pos];
        if (e == null) {
            return null;
        }
        if (e.key == key) {
            table[pos] = e.next;
            size--;
            modCount++;
            return e.value;
        }
        Node<V> f = e.next;
        while (f != null) {
            if (f.key == key) {
                e.next = f.next;
                size--;
                modCount++;
                return f.value;
            }
            e = e.next;
            f = e.next;
        }
        return null;
    }

    /**
     * Equivalent to <code>remove(((Integer)key).intValue())</code>.
     * Will return null if key is not an <code>Integer</code>.
     */
    public V remove(Object key) {
        return key instanceof Integer ? remove(((Integer)key).intValue()) : null;
    }

    @SuppressWarnings("unchecked")
    private void resize() {
        Node<V> oldtable[] = this.table;
        int oldcap = oldtable.length;
        Node<V> newtable[] = new Node[oldcap << 1];
        int newmask = newtable.length - 1;

        for (int i = 0; i < oldcap; i++) {
            Node<V> e = oldtable[i];
            if (e != null) {
                oldtable[i] = null;
                do {
                    Node<V> next = e.next;
                    // The table doubles, so a node from bucket i goes to bucket i or i+oldcap.
                    // Nodes are pushed at the head, so each chain's order is reversed.
                    int idx = e.hash & newmask;
                    e.next = newtable[idx];
                    newtable[idx] = e;
                    e = next;
                } while (e != null);
            }
        }
        this.table = newtable;
        this.mask = newmask;
        this.threshold = (int)(newtable.length * factor);
    }

    /** 
     * Does nothing.
     */
    public void close() {
    }
    
    /**
     * Get the size of this set
     */
    public int size() {
        return size;
    }

    /**
     * Return <code>true</code> if this SparseArray is empty.
     * @return true if the set is empty
     */
    public boolean isEmpty() {
        return size == 0;
    }
    
    /**
     * Clear this set - ie delete all its contents.
     */
    public void clear() {
        // The table keeps its current length. Only its slots are emptied.
        for (int i = 0; i <= mask; i++) {
            table[i] = null;
        }
        size = 0;
        modCount++;
    }
    
    /**
     * Return an array of the <code>int</code> keys in this 
     * SparseArray
     */
    public int[] keyArray() {
        // Keys come out in bucket order, not sorted.
        int[] s = new int[size()];
        int k = 0;
        for (Iterator iter = iterator(); iter.next(); ) {
            s[k++] = iter.getKey();
        }
        return s;
    }

    /** 
     * Return the key values of this map as a set of <code>Integers</code> for 
     * compatability with the {@link java.util.Map} interface.
     * For a list as primitive <code>ints</code> use {@link #keyArray()}.
     */
    public Set<Integer> keySet() {
        // The set is a separate copy. Changes to it do not reach this map.
        final int[] s = keyArray();
        final Set<Integer> set = new HashSet<Integer>();
        for (int k = 0; k < s.length; k++) set.add(s[k]);
        return set;
    }

    /**
     * Display the contents of this SparseArray as a String, in the form
     * <code>"{id1=val1 id2=val2 id3=val3...}"</code> where "id1",
     * "id2" etc... are the keys in the set, in ascending order.
     * @return a string representation of this SparseArray
     */
    public String toString() {
        int[] s = keyArray();
        if (s.length == 0) {
            return "{}";
        }
        // Sorting happens only for display. The table order is unaffected.
        java.util.Arrays.sort(s);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            sb.append(i == 0 ? '{' : ' ');
            sb.append(s[i]);
            sb.append('=');
            sb.append(get(s[i]));
        }
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * Standard clone() method, makes a copy of this
     * SparseArray, reusing the objects inside it.
     */
    public Object clone() {
        // Values are shared, not copied. The new table is sized from the current entry count, not
        // the old capacity.
        return new SparseArray(this);
    }
    
    
    /**
     * Return a <code>SparseArray.Iterator</code> for this 
     * set. The <code>Iterator</code> interface is listed out
     * above.
     * @return an Iterator of the contents of this SparseArray
     */
    public Iterator<V> iterator() {
        // setValue() and remove() go through to the underlying entries and entry iterator.
        final java.util.Iterator<Map.Entry<Integer,V>> entries = entrySet().iterator();
        return new Iterator<V>() {
            Map.Entry<Integer,V> entry;
            public int getKey() { return entry.getKey(); }
            public V getValue() { return entry.getValue(); }
            public void setValue(V value) { entry.setValue(value); }
            // Once next() returns false the current entry is null.
            public boolean next() { if (entries.hasNext()) { entry = entries.next(); return true; } else { entry = null; return false; } }
            public void remove() { entries.remove(); }
        };
    }

    /**
     * Return a Map.Entry Set representing the entries in this Map.
     */
    public Set<Map.Entry<Integer,V>> entrySet() {
        return new Set<Map.Entry<Integer,V>>() {
            public boolean add(Map.Entry<Integer,V> entry) { throw new UnsupportedOperationException(); }
            public boolean addAll(Collection<? extends Map.Entry<Integer,V>> coll) { throw new UnsupportedOperationException(); }
            public void clear() { SparseArray.this.clear(); }
            // Values are compared by identity (==), not equals(). An entry whose value is equal
            // but a different object is not contained.
            public boolean contains(Object o) { return o instanceof Map.Entry && SparseArray.this.get(((Map.Entry)o).getKey()) == ((Map.Entry)o).getValue(); }
            public boolean containsAll(Collection<?> coll) { for (Object o : coll) { if (!contains(o)) return false; } return true; }
            public boolean equals(Object o) { return o instanceof Set && ((Set)o).size() == SparseArray.this.size() && containsAll((Set)o); }
            public int hashCode() { return SparseArray.this.hashCode(); }
            public java.util.Iterator<Map.Entry<Integer,V>> iterator() { return new EntryIterator(modCount); }
            public boolean isEmpty() { return SparseArray.this.isEmpty(); }
            // Removal uses the same identity test as contains().
            public boolean remove(Object o) { if (o instanceof Map.Entry) { Object v = SparseArray.this.get(((Map.Entry)o).getKey()); if (v == ((Map.Entry)o).getValue()) { SparseArray.this.remove(((Map.Entry)o).getKey()); return true; } } return false; }
            public boolean removeAll(Collection<?> coll) { boolean m = false; for (java.util.Iterator i = iterator(); i.hasNext(); ) { if (coll.contains((Map.Entry)i.next())) { i.remove(); m = true; } } return m; }
            public boolean retainAll(Collection<?> coll) { boolean m = false; for (java.util.Iterator i = iterator(); i.hasNext(); ) { if (!coll.contains((Map.Entry)i.next())) { i.remove(); m = true; } } return m; }
            public int size() { return SparseArray.this.size(); }
            public Object[] toArray() { return (Object[])toArray(new Map.Entry[size()]); }
            @SuppressWarnings("unchecked")
            public <T> Map.Entry<Integer,V>[] toArray(Map.Entry<Integer,V>[] a) { 
                // A too-small array is replaced by one of exactly size() elements, with the same
                // component type.
                if (a.length < size()) {
                    a = (Map.Entry[])java.lang.reflect.Array.newInstance(((Class<?>)a.getClass().getComponentType()), SparseArray.this.size);
                }
                int k = 0;
                for (java.util.Iterator i = iterator(); i.hasNext(); ) {
                    a[k++] = (Map.Entry)i.next();
                }
                // If the array is longer than the entry count, a null marks the end of the
                // entries.
                if (k != a.length) {
                    a[k] = null;
                }
                return a; 
            }
            public <T> T[] toArray(T[] a) { throw new UnsupportedOperationException(); }
        };
    }

    /**
     * Return the objects in this map as an unmodifiable <code>Collection</code>.
     * @return a Collection of the objects stored in this map.
     */
    @SuppressWarnings("unchecked")
    public Collection<V> values() {
        // The list is a snapshot, so later changes to the map are not reflected in it.
        List<V> list = new ArrayList<V>(size());
        for (Iterator i = iterator(); i.next(); ) {
            list.add((V)i.getValue());
        }
        return Collections.<V>unmodifiableList(list);
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        // readObject only validates this length and starts with at most 64 slots. Growth comes
        // from put().
        s.writeInt(table.length);
        s.writeInt(size);
        
        // Write the entries as runs of consecutive keys, with the values
        // in a compact form when they all share one simple type.
        int[] keys = keyArray();
        Arrays.sort(keys);
        
        // The stream after the default fields holds the table length, the entry count, a key width
        // byte and a value-type flag byte. Then come runs, each a length byte, its first key and
        // one value per consecutive key, and a 0 byte ends the list.
        int maxkey = Integer.MIN_VALUE;
        int minkey = Integer.MAX_VALUE;
        int[] runs = new int[keys.length];
        int flag = 0;
        int run = 0;
        for (int k = 0; k < keys.length; k++) {
            if (keys[k] < minkey) {
                minkey = keys[k];
            }
            if (keys[k] > maxkey) {
                maxkey = keys[k];
            }
            // Capping run at 254 keeps a run to 255 entries, so its length fits the unsigned
            // length byte. A longer stretch of consecutive keys starts a new run.
            if (k > 0 && run < 254 && keys[k] == keys[k - 1] + 1) {
                run++;
            } else {
                run = 0;
            }
            // Each run's length is counted at the index of its first key, and the other slots stay
            // 0. Keys 5,6,7,10 give runs {3,0,0,1}, so the write loop can jump from run start to
            // run start.
            runs[k - run]++;
            Object value = get(keys[k]);
            // Exact class checks pick the compact forms. Each simple type sets its own bit, so a
            // map holding only one of these types ends with exactly that bit set.
            if (value.getClass() == String.class) {
                flag |= TO_UTF;
            } else if (value.getClass() == Integer.class) {
                flag |= TO_INT;
            } else if (value.getClass() == Character.class) {
                flag |= TO_CHAR;
            } else if (value.getClass().isArray() && value.getClass().getComponentType() == Integer.TYPE && Array.getLength(value) < 255) {
                flag |= TO_INTRA;
            } else {
                flag = 255;
            }
        }
        int width = (minkey >= 0 && maxkey <= 0xFF) ? 1 : (minkey >= 0 && maxkey <= 0xFFFF) ? 2 : 4;
        s.writeByte(width);
        s.writeByte(flag);
        // k is advanced inside the value loop, once per value, so it always lands on the next
        // run's first key.
        for (int k = 0; k < keys.length; ) {
            int len = runs[k];
            int key = keys[k];
            s.writeByte(len);
            switch (width) {
                case 1: s.writeByte(key); break;
                case 2: s.writeShort(key); break;
                default: s.writeInt(key); break;
            }
            while (len-- > 0) {
                Object value = get(keys[k++]);
                // A mix of simple types (e.g. String and Integer gives 3) or the 255 marker
                // matches no single flag, so every value falls through to writeObject.
                if (flag == TO_UTF) {
                    s.writeUTF((String)value);
                } else if (flag == TO_INT) {
                    s.writeInt((Integer)value);
                } else if (flag == TO_CHAR) {
                    s.writeChar((Character)value);
                } else if (flag == TO_INTRA) {
                    int[] intra = (int[])value;
                    s.writeByte(intra.length);
                    for (int i = 0; i < intra.length; i++) {
                        s.writeInt(intra[i]);
                    }
                } else {
                    s.writeObject(value);
                }
            }
        }
        // No real run has length 0, so this byte can end the run list that readObject loops over.
        s.writeByte(0);
    }
    private static final int TO_UTF = 0x01;
    private static final int TO_INT = 0x02;
    private static final int TO_CHAR = 0x04;
    private static final int TO_INTRA = 0x08;

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        int tsize = s.readInt();
        // The table length must be a positive power of two because mask is length minus 1. Writing
        // !(factor > 0) also rejects a NaN load factor.
        if (tsize <= 0 || (tsize & (tsize - 1)) != 0 || !(factor > 0)) {
            throw new InvalidObjectException("Invalid table size " + tsize + " or load factor " + factor);
        }
        // The table grows through put() as the entries are read
        allocate(Math.min(tsize, 64), factor);
        s.readInt(); // entry count, rebuilt by put()
        int width = s.readUnsignedByte();
        int flag = s.readUnsignedByte();
        // Each run stores only its first key. Its values belong to key, key+1, key+2 and so on.
        for (int max = s.readUnsignedByte(); max > 0; max = s.readUnsignedByte()) {
            long key = 0;
            switch (width) {
                case 1: key = s.readUnsignedByte(); break;
                case 2: key = s.readUnsignedShort(); break;
                case 4: key = s.readInt(); break;
                default: key = s.readLong(); break;
            }
            for (int i = 0; i < max; i++) {
                Object obj = null;
                if (flag == TO_UTF) {
                    obj = s.readUTF();
                } else if (flag == TO_INT) {
                    obj = s.readInt();
                } else if (flag == TO_CHAR) {
                    obj = s.readChar();
                } else if (flag == TO_INTRA) {
                    int[] a = new int[s.readUnsignedByte()];
                    for (int k = 0; k < a.length; k++) {
                        a[k] = s.readInt();
                    }
                    obj = a;
                } else {
                    obj = s.readObject();
                }
                // The key is held as a long so that key+i can be range-checked before the cast to
                // int, rather than wrapping around.
                if (key + i > Integer.MAX_VALUE || key + i < Integer.MIN_VALUE) {
                    throw new IllegalStateException("Key too long: " + key);
                }
                put((int)(key + i), (V)obj);
            }
        }
    }

    final class EntryIterator implements java.util.Iterator<Map.Entry<Integer,V>> {
        private int expectedModCount;
        private Node<V> nextEntry;
        private Node<V> lastEntry;
        private int index;
        private int lastIndex;
        EntryIterator(int modCount) {
            this.expectedModCount = modCount;
            this.index = -1;
            // This skips to the first non-empty bucket. On an empty table index stops at mask with
            // nextEntry still null.
            while (nextEntry == null && index < mask) {
                nextEntry = table[++index];
            }
        }
        public boolean hasNext() { if (modCount != expectedModCount) throw new ConcurrentModificationException(); return nextEntry != null; }
        public Map.Entry<Integer,V> next() {
            if (modCount != expectedModCount) throw new ConcurrentModificationException();
            if (nextEntry == null) throw new NoSuchElementException();
            Node<V> ret = nextEntry;
            // The bucket of the returned entry is kept so that remove() can find the chain holding
            // it.
            lastIndex = index;
            lastEntry = ret;
            nextEntry = nextEntry.next;
            while (nextEntry == null && index < mask) {
                nextEntry = table[++index];
            }
            return ret;
        }
        public void remove() {
            if (modCount != expectedModCount) throw new ConcurrentModificationException();
            // Unlink the entry last returned by next() from its bucket
            Node<V> e = table[lastIndex];
            if (e == lastEntry) {
                table[lastIndex] = lastEntry.next;
            } else {
                while (e.next != lastEntry) {
                    e = e.next;
                }
                e.next = lastEntry.next;
            }
            // modCount is left unchanged, so this iterator's hasNext() and next() checks keep
            // passing after the removal.
            size--;
        }
    }
}
