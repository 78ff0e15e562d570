package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PDFDictionaryMapTest {

    @Test
    void removeCallsHooks() {
        final List<Object> seen = new ArrayList<Object>();
        PDFDictionary d = new PDFDictionary();
        d.put("A", new PDFNumber(1));
        d.put("B", new PDFNumber(2));
        Map m = new PDFDictionaryMap(d, d) {
            protected void preRemove(Object key) {
                seen.add(key);
            }
            protected void postRemove(Object kv) {
                seen.add(((Map.Entry)kv).getValue());
            }
        };
        Iterator i = m.entrySet().iterator();
        i.next();
        i.remove();
        assertEquals(2, seen.size());
        assertEquals("A", seen.get(0));
        assertEquals(1, ((PDFNumber)seen.get(1)).intValue());
        assertFalse(d.has("A"));
        assertEquals(1, m.size());
    }

    @Test
    void entryValueIsSetInTheDictionary() {
        PDFDictionary d = new PDFDictionary();
        d.put("A", new PDFNumber(1));
        Map.Entry e = (Map.Entry)new PDFDictionaryMap(d, d).entrySet().iterator().next();
        e.setValue(new PDFNumber(5));
        assertEquals(5, d.getNumber("A").intValue());
    }

    @Test
    void arrayListInsertsAndRemoves() {
        PDFArray a = new PDFArray();
        List l = new PDFArrayList(null, a);
        l.add(new PDFNumber(1));
        l.add(0, new PDFNumber(0));
        assertEquals(2, a.size());
        assertEquals(0, a.getNumber(0).intValue());
        assertEquals(1, ((PDFNumber)l.remove(1)).intValue());
        assertEquals(1, a.size());
    }

    @Test
    void dictionaryIteratorWalksAndChangesEntries() {
        PDFDictionary d = new PDFDictionary();
        d.put("A", new PDFNumber(1));
        d.put("B", PDFObject.NULL);
        d.put("C", new PDFNumber(3));
        List<String> keys = new ArrayList<String>();
        for (PDFDictionary.DictionaryIterator i = d.entries(); i.next();) {
            keys.add(i.getKey());
            if (i.getKey().equals("A")) {
                i.remove();
            } else {
                i.setValue(new PDFNumber(9));
            }
        }
        assertEquals(List.of("A", "C"), keys);
        assertFalse(d.has("A"));
        assertEquals(9, d.getNumber("C").intValue());
    }
}
