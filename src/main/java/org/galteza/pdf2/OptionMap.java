/*
 * Presents a choice field's option array as a Map from display text to export value, backed
 * directly by the array so changes land in the field. Reads rely on AbstractMap walking entrySet;
 * put is the only write path here and marks the field dirty afterwards.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class OptionMap extends AbstractMap {

    final PDFArray options;
    final FormChoice choice;
    
    OptionMap(FormChoice choice, PDFArray options) {
        this.choice = choice;
        this.options = options;
    }

    public Object put(Object key, Object value) {
        if (key == null)
            throw new NullPointerException(nullKeyMessage);
        // A value equal to its key is stored as a lone string rather than a pair.
        if (key.equals(value))
            value = null;
        boolean found = false;
        Object old = null;
        // The scan does not stop at a match, so every entry with this key is updated and old ends
        // as the last one's previous value.
        for (Iterator it = entrySet().iterator();it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            if (e.getKey().equals(key)) {
                old = e.setValue(value);
                found = true;
            }
        }
        // New options are appended: put("Red", "r") adds the pair ["r", "Red"], while put("Red",
        // null) adds just "Red".
        if (!found) {
        	if (value == null) {
                options.add(new PDFString((String)key, choice.getEncoding()));
        	} else {
                PDFArray array = new PDFArray(2);
                array.add(new PDFString((String)value, choice.getEncoding()));
                array.add(new PDFString((String)key, choice.getEncoding()));
                options.add(array);
        	}
        }
        choice.markDirty();
        return old;
    }

    public Set entrySet() {
        return new OptionEntrySet(this);
    }
    
    private final static String nullKeyMessage = (String)decodeString(toXorChars(""));

    private static char[] toXorChars(String s) {
        char[] encoded = s.toCharArray();
        if (encoded.length < 2)
            encoded[0] ^= 'P';
        return encoded;
    }

    private static String decodeString(char[] chars) {
        for (int i=0,l=chars.length;i<l;i++) {
            chars[i] ^= new int[] { 57, 'f', 's', 3, 'P' }[i % 5];
        }
        return new String(chars).intern();
    }
}
