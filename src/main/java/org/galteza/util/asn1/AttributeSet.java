package org.galteza.util.asn1;

import java.util.ArrayList;
import java.util.List;

/**
* A set of Attributes inside a CMS SignedData structure
*/
public class AttributeSet extends ASN1Set {

    private static final long serialVersionUID = 6047530808602406307L;

    static AttributeSet getInstance(ASN1Object object) {
        // The object must be an ASN1Set, or a ClassCastException is thrown. The new instance
        // shares its list instead of copying it.
        return (object instanceof AttributeSet) ? (AttributeSet)object : new AttributeSet(object);
    }

    private AttributeSet(ASN1Object object) {
        super(((ASN1Set)object).values);
    }

    public AttributeSet() {
    }
    
    /**
    * Return the value for a given attribute OID, or null if it doesn't exist
    */
    public ASN1Set get(ASN1Oid key) {
        // Each member is a SEQUENCE of an OID and a SET of values. The first member with a
        // matching OID wins.
        for (int i=0;i<size();i++) {
            ASN1Sequence seq = (ASN1Sequence)get(i);
            if (key.equals(seq.get(0))) {
                return (ASN1Set)seq.get(1);
            }
        }
        return null;
    }

    /**
    * Set the value for a given attribute OID
    */
    public ASN1Object put(ASN1Oid key, ASN1Set value) {
        for (int i=0;i<size();i++) {
            final ASN1Sequence seq = (ASN1Sequence)get(i);
            if (key.equals(seq.get(0))) {
                // Expects exactly two elements: removing index 1 and appending puts the new value
                // back at index 1. This keeps the attribute's position in the set.
                ASN1Object old = seq.remove(1);
                seq.add(value);
                return old;
            }
        }
        // New attributes go at the end.
        getValues().add(new ASN1Sequence(key, value));
        return null;
    }
    
    /**
    * Remove the value for the given attribute OID
    */
    public ASN1Set remove(ASN1Oid key) {
        for (int i=0;i<size();i++) {
            final ASN1Sequence seq = (ASN1Sequence)get(i);
            if (key.equals(seq.get(0))) {
                ASN1Set old = (ASN1Set)seq.get(1);
                getValues().remove(i);
                return old;
            }
        }
        return null;
    }

    /**
    * Return a List of all the known Oids in this set
    */
    public List<ASN1Oid> keySet() {
        // The result is a new list, so changing it does not change the set.
        final List list = new ArrayList();
        for (int i=0;i<size();i++) {
            list.add(((ASN1Sequence)get(i)).get(0));
        }    
        return list;
    }

}
