/*
 * A live map view over a form's field dictionary, returned by Form.getElements, that checks and
 * wires up elements as they are added and keeps the document's output profile in step. put checks
 * the key and value types and the field name, requires the PDF to be modifiable, then stores the
 * element and records the Form feature. preRemove refuses removal on an unmodifiable PDF.
 * postRemove detaches the removed element's widgets from their pages and clears the
 * DigitallySigned and Form features when nothing needs them.
 */
package org.galteza.pdf2;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

final class ElementMap extends PDFDictionaryMap {
    
    /**
     * The owning form, used to reach its PDF for modifiability checks and output profile features,
     * and to query its signature fields.
     */
    private final Form form;
    
    ElementMap(Form form, PDFObject o, PDFDictionary d) {
        super(o,d);
        this.form = form;
    }
    
    public Object put(Object key, Object value) {
        if(key==null) {
            throw new NullPointerException(s[2]);
        } else if(value==null) {
            throw new NullPointerException(s[5]);
        } else if(! (key instanceof String)) {
            throw new ClassCastException(s[3]+key.getClass());
        } else if(! (value instanceof FormElement)) {
            throw new ClassCastException(s[9]+value.getClass());
        }
        form.getPDF().assertModifiable(s[7]);
        String k = (String)key;
        FormElement v = (FormElement)value;
        // A name that is empty, starts or ends with '.', or contains the s[6] text is refused,
        // since Form.prerender splits dotted names into parent field dictionaries.
        if(k.length()==0 || k.charAt(0)=='.' || k.charAt(k.length()-1)=='.' || k.indexOf(s[6])>=0) {
            throw new IllegalArgumentException(s[8]+k+"");
        }
        // Builds the name up token by token and refuses it if any name so far is already a key of
        // the field dictionary.
        StringBuffer buf = new StringBuffer();
        for(StringTokenizer st = new StringTokenizer(k,"");st.hasMoreTokens();) {
            buf.append(st.nextToken());
            if(dictionary.has(buf.toString())) {
                throw new IllegalArgumentException(s[4]+buf+"");
            }
            buf.append("");
        }
        // The element is made indirect even when the signature check below then throws.
        v.makeIndirect();
        // A signature field is refused once the form already holds a signature in state 1, the
        // state Form.getSignedSignature looks for.
        if((v instanceof FormSignature) && form.getSignedSignature()!=null) {
            throw new IllegalStateException(s[1]);
        }
        // The element is tied to owner, which Form.getElements sets to the form itself when it
        // builds this map.
        v.setForm((Form)owner);
        Object old = super.put(k,v);
        // The Form feature is recorded only after the store has succeeded. postRemove and
        // Form.clear clear it again.
        form.getPDF().getBasicOutputProfile().addFeature(OutputProfile.Feature.Form);
        return old;
    }

    protected void preRemove(Object key) {
        form.getPDF().assertModifiable(s[0]);
    }

    protected void postRemove(Object kv) {
        FormElement v = (FormElement)((Map.Entry)kv).getValue();
        // kv is the removed entry. Each of its widget annotations gets a null page, so no page
        // keeps a removed field.
        List annots = v.getAnnotations();
        for(int i=0;i<annots.size();i++) {
            ((WidgetAnnotation)annots.get(i)).setPage(null);
        }
        // Clear the DigitallySigned feature once the last unsigned signature field has been removed
        if((v instanceof FormSignature) && ((FormSignature)v).getState()==0 && !form.hasUnsignedSignature()) {
            form.getPDF().getBasicOutputProfile().clearFeature(OutputProfile.Feature.DigitallySigned);
        }
        // Once the field dictionary is empty the Form feature is dropped, undoing what put
        // records.
        PDFDictionary fields = ((Form)owner).getElementDictionary();
        if(fields.size()==0) {
            form.getPDF().getBasicOutputProfile().clearFeature(OutputProfile.Feature.Form);
        }
    }
    
    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        if(c.length<2) {
            c[0] ^= 0x29;    
        }
        return c;
    }

    /**
     * XORs each character in place with a key that repeats every five positions, then interns the
     * result so equal strings share one instance.
     */
    private static String decodeString(char[] c) {
        for(int i=0,k=c.length;i<k;i++) {
            int d;
            switch(i%5) {
                case 0: d = 0x5c; break;
                case 1: d = 0x08; break;
                case 2: d = 0x53; break;
                case 3: d = 0x45; break;
                default: d = 0x29;  break;
            }
            c[i] ^= d;    
        }
        return new String(c).intern();
    }

    private final static String[] s = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars(""))
    };
}
