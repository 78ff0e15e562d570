package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
* Represents an ASN.1 "sequence" - an ordered list of arbitrary ASN1Objects.
*/
public class ASN1Sequence extends ASN1Object  {

    private static final long serialVersionUID = -5282465306193889387L;

    /**
    * A list of the values inside this sequence
    */
    protected final List<ASN1Object> values;

    /**
    * Create a new and empty sequence
    *
    @see #add
    */
    public ASN1Sequence() {
        // Uses a fresh ArrayList, so add and remove work. The List constructor instead keeps
        // whatever list the caller passes.
        this(new ArrayList<ASN1Object>());
    }

    /**
    * Create a new ASN1Sequence containing one object.
    *
    @see #add
    */
    public ASN1Sequence(ASN1Object o) {
        values = new ArrayList<ASN1Object>(1);
        values.add(o);
    }

    /**
    * Create a new ASN1Sequence containing two objects.
    *
    @see #add
    */
    public ASN1Sequence(ASN1Object o1, ASN1Object o2) {
        values = new ArrayList<ASN1Object>(2);
        values.add(o1);
        values.add(o2);
    }

    /**
    * Create a new ASN1Sequence filled with the provided objects.
    *
    @see #add
    */
    public ASN1Sequence(ASN1Object[] os) {
        values = new ArrayList<ASN1Object>(os.length);
        for (int i=0;i<os.length;i++) {
            values.add(os[i]);
        }
    }

    /**
    * Create a new ASN1Sequence containing the provided list of objects.
    * The underlying list isn't copied, it's used directly. 
    *
    @see #add
    */
    public ASN1Sequence(List values) {
        // The caller's list is stored as is, so changes made through either reference are seen by
        // both. An unmodifiable list makes add and remove throw.
        this.values = values;
    }

    /**
    * Return 16
    */
    public int getType() { 
        // 0x10 is the universal ASN.1 tag number for SEQUENCE.
        return 0x10;
    }
    
    @Override
    boolean isConstructed() { 
        return true; 
    }
    
    @Override
    int contentLength() {
        // Sums each child's full encoding, including its own tag and length. For example, children
        // of 3 and 5 encoded bytes give 8.
        int n = 0;
        for (int i=0;i<values.size();i++) {
            n += get(i).encodedLength();
        }
        return n;
    }
    
    @Override
    void writeContent(OutputStream out) throws IOException {
        // Children are written in list order, the same order contentLength sums them in.
        for (int i=0;i<values.size();i++) {
            values.get(i).write(out);
        }
    }
    
    /**
    * Read a sequence from the stream, where n is the content length or -1 if the length is indefinite.
    * Don't call this directly
    */
    static ASN1Object readSequence(ASN1InputStream in, int n) throws IOException {
        final ASN1Sequence seq = new ASN1Sequence();
        final int off = in.tell();
        ASN1Object o;
        // With a definite length, the loop stops once the bytes read since off reach n. With n ==
        // -1, it stops only when readObject returns null.
        while ((n == -1 || in.tell()-off < n) && (o = in.readObject()) != null) {
            seq.values.add(o);
        }
        return seq;
    }

    /**
    * Return the specified entry in the sequence
    */
    public ASN1Object get(int i) {
        return values.get(i);
    }

    /**
    * Return the specified entry in the sequence as a sequence.
    */
    public ASN1Sequence getSequence(int i) {
        return (ASN1Sequence)values.get(i);
    }
    
    /**
    * Return the specified entry in the sequence as a set.
    */
    public ASN1Set getSet(int i) {
        return (ASN1Set)values.get(i);
    }
    
    /**
    * Return a tagged value.
    */
    public ASN1TaggedObject getTaggedObject(int type) {
        return getTaggedObject(type, 0);
    }

    /**
    * Return a tagged value which is equal to or later than the specified start index. This call
    * is useful for objects which features fields of optional type. If no such value exists, an
    * empty tagged object is returned.
    */
    public ASN1TaggedObject getTaggedObject(int type, int start) {
        // Starting at start lets callers skip fields already consumed when several optional tagged
        // fields follow one another.
        for (int i=start;i<values.size();i++) {
            ASN1Object o = values.get(i);
            if (o instanceof ASN1TaggedObject) {
                ASN1TaggedObject obj = (ASN1TaggedObject)o;
                if (obj.getTag() == type) {
                    return obj;
                }
            }
        }
        // When nothing matches, callers get a non-null placeholder whose get() returns null. It is
        // built through the package-private constructor, which allows a null object.
        return new ASN1TaggedObject(true, type, false, null, false);
    }

    /**
    * Return the number of elements (non-recursive) in this tag
    */
    public int size() { 
        return values.size(); 
    }

    /**
    * Add a series of values to the end of this tag.
    */
    public void addAll(ASN1Object[] objects) {
        values.addAll(Arrays.asList(objects));
    }

    /**
    * Add a series of values to the end of this tag.
    */
    public void addAll(List<ASN1Object> objects) {
        values.addAll(objects);
    }
    
    /**
    * Add a new value to the end of this tag. 
    */
    public void add(ASN1Object object) {
        values.add(object);
    }

    /**
    * Add a new item at a specific location. 
    */
    public void add(int i, ASN1Object object) {
        values.add(i, object);
    }

    /**
    * Remove item at a specific location. 
    */
    public ASN1Object remove(int i) {
        // The element is fetched before removal so it can be returned. An out-of-range index
        // throws before the list changes.
        ASN1Object o = values.get(i); 
        values.remove(i);
        return o;
    }

    /**
    * Return an unmodifiable list of all the values
    */
    public List<ASN1Object> all() {
        // This is a read-only view, so it reflects later additions and removals.
        return Collections.unmodifiableList(values);
    }

    public String toString() {
        return values.toString();
    }

}
