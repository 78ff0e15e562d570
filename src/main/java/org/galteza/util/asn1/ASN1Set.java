package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
* Represents an ASN.1 "set" - an unordered collection of ASN.1 objects.
*/
public class ASN1Set extends ASN1Object  {

    private static final long serialVersionUID = -2459432545526583867L;

    /**
    * A list of the values inside this set
    */
    protected final List<ASN1Object> values;

    /**
    * Create a new and empty set
    */
    public ASN1Set() {
        this(new ArrayList<ASN1Object>());
    }

    /**
    * Create a new set with one value 
    */
    public ASN1Set(ASN1Object value) {
        values = new ArrayList<ASN1Object>(1);
        values.add(value);
    }

    /**
    * Create a new set with a list of values 
    */
    public ASN1Set(ASN1Object[] values) {
        this.values = new ArrayList<ASN1Object>(values.length);
        this.values.addAll(Arrays.asList(values));
    }

    /**
    * Create a new set using the provided list for internal storage. The caller
    * should avoid any further direct manipulation of the list.
    */
    public ASN1Set(List list) {
        // The list is kept, not copied. An unmodifiable list here makes clear and any additions
        // throw.
        this.values = list;
    }
    
    /**
    * Return 0x11
    */
    public int getType() { 
        // 0x11 is the universal ASN.1 tag number for SET.
        return 0x11;
    }
    
    @Override
    boolean isConstructed() { 
        return true;
    }

    /**
    * Cast a tagged object to a set; return null if it is null.
    *
    @throws ClassCastException if it is not a null and cannot be cast to a set.
    */
    public static ASN1Set cast(ASN1TaggedObject tagged) {
        if (tagged == null) {
            return null;
        } 
        // An explicit tag holds one object, which becomes the only member. With an implicit tag
        // the value's own children are the members, whether it was read as a set or a sequence.
        ASN1Object o = tagged.get();
        if (tagged.isExplicit()) {
            return new ASN1Set(o);
        } else if (o == null) {
            return null;
        } else if (o instanceof ASN1Set) {
            return (ASN1Set)o;
        } else if (o instanceof ASN1Sequence) {
            // The new set wraps the sequence's read-only view, so clearing or adding to it throws.
            return new ASN1Set(((ASN1Sequence)o).all());
        } else {
            throw new ClassCastException(o.getClass().toString());
        }
    }
        
    /**
    * Removes all entries from this set
    */
    public void clear() {
        values.clear();
    }
        
    @Override
    int contentLength() {
        int n = 0;
        for (int i=0;i<values.size();i++) {
            n += get(i).encodedLength();
        }
        return n;
    }
    
    @Override
    void writeContent(OutputStream out) throws IOException {
        // No sorting happens here; members are written in stored order, which is insertion or read
        // order.
        for (int i=0;i<values.size();i++) {
            values.get(i).write(out);
        }
    }
    
    /**
    * Read a set from the stream, where n is the content length or -1 if the length is indefinite.
    * Don't call this directly
    */
    static ASN1Object readSet(ASN1InputStream in, int n) throws IOException {
        final ASN1Set set = new ASN1Set();
        final int off = in.tell();
        ASN1Object o;
        // Same stopping rule as ASN1Sequence.readSequence.
        while ((n == -1 || in.tell()-off < n) && (o = in.readObject()) != null) {
            set.values.add(o);
        }
        return set;
    }

    /**
    * Return the underlying list of values inside this set; it isn't copied.
    */
    List<ASN1Object> getValues() {
        // Returns the live list; AttributeSet changes its members through it.
        return values;
    }
    
    /**
    * Return the specified entry in the set
    */
    public ASN1Object get(int i) {
        if (i<0 || i>=values.size()) {
            // For example, index 3 in a 3-element set reports "outside range 0..2", and any index
            // in an empty set reports "0..-1".
            throw new IllegalArgumentException("ASN1Set: "+i+" outside range 0.."+(values.size()-1));
        }
        return values.get(i);
    }

    /**
    * Return the size of this set
    */
    public int size() {
        return values.size();
    }

    /** 
    * Return an unmodifiable collection containing all of the elements in this set
    */
    public Collection<? extends ASN1Object> all() {
        return Collections.unmodifiableCollection(values);
    }
    
    public String toString() {
        String str = values.toString();
        // Swaps the list brackets for braces, e.g. "[a, b]" becomes "{a, b}".
        return "{"+str.substring(1, str.length()-1)+"}";
    }

}
