package org.galteza.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A small Map which keeps its entries in the order they were added. Keys are compared
 * by reference equality - the <code>equals()</code> and <code>hashCode()</code> methods
 * of the keys are not used. Lookups, inserts and deletes are done by iterating over the
 * entries, so it's only efficient for small maps. Null keys and values are supported.
 */
public final class TinyIdentityOrderedMap extends AbstractMap implements Cloneable { 
    Entry[] entries;
    private Set entrySetCache;
    short count, modCount;
    private static final String[] strings;
    static {
        strings = new String[]{
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
        };
    }

    /**
     * Create an empty map with a default capacity - equivalent to <code>new TinyIdentityOrderedMap(8)</code>.
     * The map will be resized dynamically if needed.
     */
    public TinyIdentityOrderedMap() { this(8); } 

    /**
     * Create a copy of this map with the same capacity and the same entries.
     */
    public Object clone() {
        try {
            TinyIdentityOrderedMap m = (TinyIdentityOrderedMap)super.clone();
            m.entries = new Entry[entries.length];
            m.modCount = 0;
            m.count = 0;
            m.entrySetCache = null;
            m.putAll(this);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Construct an TinyIdentityOrderedMap from a specified map, the map will be a perfect size
     * for the incoming data.
     */
    public TinyIdentityOrderedMap(Map m) {
        if (m == null || m.size()==0)
            entries = new Entry[8];
        else {
            entries = new Entry[m.size()];
            putAll(m);
        }
    }

    /**
     * Construct an empty TinyIdentityOrderedMap with a specified initial capacity. 
     * The map will be resized dynamically if needed.
     */
    public TinyIdentityOrderedMap(int size) {
        entries = new Entry[size];
    }

    public boolean containsKey(Object key) {
        for (int i=0;i<count;i++)
            if (entries[i].key==key)
                return true;
        return false;
    }
    
    public Object get(Object key) {
        for (int i=0;i<count;i++)
            if (entries[i].key==key)
                return entries[i].value;
        return null;
    }
    
    public int size() { return count; }
    
    public Object put(Object k,Object v) {
        for (int i=0;i<count;i++) {
            if (entries[i].key==k) {
                Object t = entries[i].value;
                entries[i].value = v;
                return t;
            }
        }
        if (count==entries.length) {
            int newsize = count+(count>>1);
            if (newsize < 4)
                newsize = 4;
            Entry[] newentries = new Entry[newsize];
            System.arraycopy(entries,0,newentries,0,count);
            entries = newentries;
        }
        modCount++;
        entries[count++] = new Entry(k,v);
        return null;
    }
    
    public String toString() {
        if (count==0)
            return strings[1];
        String s = "";
        for (int i=0;i<count;i++)
            s += strings[0] + entries[i];
        return "{" + s.substring(2) + "}";
    }
    
    public Object remove(Object k) {
        for (int i=0;i<count;i++) {
            if (entries[i].key==k) {
                modCount++;
                Object r = entries[i].value;
                count--;
                if (i!=count)
                    System.arraycopy(entries,i+1,entries,i,count-i);
                entries[count] = null;
                return r;
            }
        }
        return null;
    }
    
    public Set entrySet() {
        if (entrySetCache==null)
            entrySetCache = new AbstractSet() {
                public int size() { return TinyIdentityOrderedMap.this.size(); }
                public Iterator iterator() { 
                    return new EntryIterator();
                }
            };
        return entrySetCache;
    }

    /**
     * Entry object used by {@link TinyIdentityOrderedMap}s <code>entrySet()</code> method.
     * @see org.galteza.util.TinyIdentityOrderedMap#entrySet
     */
    static final class Entry implements Map.Entry {
        private final Object key;
        private Object value;
        Entry(Object key,Object value) {
            this.key = key;
            this.value = value;
        }
        public Object getKey() {
            return key;
        }
        public Object getValue() {
            return value;
        }
        public Object setValue(Object v) {
            Object r = value;
            value = v;
            return r;
        }
        public int hashCode() {
            return (key==null ? 0 : key.hashCode()) ^ (value==null ? 0 : value.hashCode());
        }
        public String toString() {
            return "[" + key  + "=" + value + "]";
        }
        public boolean equals(Object o) {
            if (o==this) return true;
            if (o==null || !(o instanceof Map.Entry)) return false;
            Map.Entry e = (Map.Entry)o;
            return ( (key==null ? e.getKey()==null : key.equals(e.getKey())) 
                    && (value==null ? e.getValue()==null : value.equals(e.getValue()))
                   );
        }
    }
       
    class EntryIterator implements Iterator {
        private short index;
        private short expectedModCount;
        EntryIterator() {
            expectedModCount = modCount;
            index = 0;
        }
        public boolean hasNext() {
            return index!=count;
        }
        public Object next() {
            if (expectedModCount!=modCount)
                throw new ConcurrentModificationException();
            return entries[index++];
        }
        public void remove() {
            count--;
            index--;
            if (count!=index) {
                System.arraycopy(entries,index+1,entries,index,count-index);
            }
            entries[count] = null;
        }
    }

    private static char[] toXorChars(String s) {
        char[] in = s.toCharArray();
        if (in.length<2)
            in[0]^=24;
        return in;
    }
    private static String decodeStrings(char[] in) {
        char[] out = in;
        for (int i=0,l=in.length;i<l;i++)
            out[i] = (char)(in[i]^((i%5)==0 ? 25 : (i%5)==1 ? 53 : (i%5)==2 ? 39 : (i%5)==3 ? 52 : 24));
        return new String(out).intern();
    }
}
