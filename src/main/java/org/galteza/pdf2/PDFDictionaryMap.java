package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map view of a {@link PDFDictionary}: changes to the map are made to the dictionary.
 * Subclasses can act before and after an entry is removed.
 */
class PDFDictionaryMap extends AbstractMap {

    /**
     * The object that holds the dictionary.
     */
    final PDFObject owner;
    final PDFDictionary dictionary;

    PDFDictionaryMap(PDFObject owner, PDFDictionary dictionary) {
        this.owner = owner;
        this.dictionary = dictionary;
    }

    public Object get(Object key) {
        return key instanceof String ? dictionary.get((String)key) : null;
    }

    public boolean containsKey(Object key) {
        return key instanceof String && dictionary.has((String)key);
    }

    public Object put(Object key, Object value) {
        Object old = dictionary.get((String)key);
        dictionary.put((String)key, (PDFObject)value);
        return old;
    }

    public Object remove(Object key) {
        if (!containsKey(key)) {
            return null;
        }
        preRemove(key);
        Object old = dictionary.get((String)key);
        dictionary.remove((String)key);
        postRemove(new SimpleImmutableEntry(key, old));
        return old;
    }

    /**
     * Called before an entry is removed.
     * @param key the key of the entry
     */
    protected void preRemove(Object key) {
    }

    /**
     * Called after an entry is removed.
     * @param kv the removed entry, a {@link Map.Entry}
     */
    protected void postRemove(Object kv) {
    }

    public Set entrySet() {
        return new AbstractSet() {
            public int size() {
                int n = 0;
                for (PDFDictionary.DictionaryIterator i = dictionary.entries(); i.next();) {
                    n++;
                }
                return n;
            }

            public Iterator iterator() {
                final PDFDictionary.DictionaryIterator i = dictionary.entries();
                return new Iterator() {
                    private boolean more = i.next();
                    private Object key;

                    public boolean hasNext() {
                        return more;
                    }

                    public Object next() {
                        if (!more) {
                            throw new java.util.NoSuchElementException();
                        }
                        key = i.getKey();
                        Object value = i.getObject();
                        more = i.next();
                        return new SimpleEntry(key, value) {
                            public Object setValue(Object value) {
                                super.setValue(value);
                                return put(getKey(), value);
                            }
                        };
                    }

                    public void remove() {
                        PDFDictionaryMap.this.remove(key);
                    }
                };
            }
        };
    }
}
