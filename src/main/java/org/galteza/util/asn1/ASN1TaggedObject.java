package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
* Represents an ASN.1 Tag - ie a TaggedObject or [0], [1]
*/
public class ASN1TaggedObject extends ASN1Object  {

    private static final long serialVersionUID = 3506701569494978196L;

    private final int tag;
    private final ASN1Object value;
    private final boolean explicit, constructed;

    public ASN1TaggedObject(int tag, boolean explicit, ASN1Object object) {
        // The constructed flag is taken from the object, so object must not be null here.
        this(tag, explicit, object, object.isConstructed());
    }

    /**
    * Create a new ASN1TaggedObject
    *
    @param tag The tag number.
    @param explicit True if this tag is explicitly encoded, ie the data included with this tag is a separately encoded object, or false 
                    if it's implicitly encoded, ie the object is copied into the tag, replacing the default tag
    @param object The object to tag
    */
    ASN1TaggedObject(boolean defaultContext, int tag, boolean explicit, ASN1Object object, boolean constructed) {
        // Unlike the public four-argument constructor, this one accepts a null object.
        // ASN1Sequence.getTaggedObject uses it for the placeholder it returns when no field
        // matches.
        this.tag = tag;
        this.explicit = explicit;
        this.value = object;
        this.constructed = constructed;
    }

    public ASN1TaggedObject(int tag, boolean explicit, ASN1Object object, boolean constructed) {   
        this.tag = tag;
        this.explicit = explicit;
        this.value = object;
        // Only the package-private constructor allows a null value.
        if (object == null) {
            throw new IllegalArgumentException("Object is null");
        }
        this.constructed = constructed;
    }

    public int getType() { 
        // The context-specific class bit is ORed with the tag number, e.g. tag 0 gives 0x80 and
        // tag 3 gives 0x83.
        return 0x80 | tag; 
    }

    public int getTag() { 
        return tag; 
    }

    @Override
    boolean isConstructed() { 
        return constructed; 
    }
    
    public boolean isExplicit() { 
        return explicit; 
    }

    @Override
    int contentLength() {
        // An explicit tag wraps the inner object's own tag and length. An implicit tag replaces
        // them, so only the inner content counts.
        return explicit ? value.encodedLength() : value.contentLength();
    }
    
    @Override
    void writeContent(OutputStream out) throws IOException {
        if (explicit) {
            value.write(out);
        } else {
            value.writeContent(out);
        }
    }
    
    /**
    * Read a tagged object from the stream, where n is the content length or -1 if the length is indefinite.
    * Don't call this directly
    */
    static ASN1Object readTagged(ASN1InputStream in, int n, int tag) throws IOException {
        // If one object fills the content, it is treated as explicit. Any more means the tag
        // replaced a SEQUENCE or SET tag, so the children are gathered into an ASN1Sequence. A
        // one-element implicit sequence is therefore read back as explicit, which getImplicitSet
        // and getImplicitSequence allow for. Empty content is read as an implicit empty sequence.
        boolean explicit = n != 0;
        final int off = in.tell();
        ASN1Object o = n == 0 ? new ASN1Sequence() : in.readObject();
        if (n == -1) {
            // With indefinite length, a null here means the content held exactly one object.
            ASN1Object next = in.readObject();
            if (next != null) {
                ASN1Sequence seq = new ASN1Sequence();
                seq.add(o);
                for (; next != null; next = in.readObject()) {
                    seq.add(next);
                }
                explicit = false;
                o = seq;
            }
        } else if (in.tell() < off+n) {
            ASN1Sequence seq = new ASN1Sequence();
            seq.add(o);
            while (in.tell() < off+n) {
                seq.add(in.readObject());
            }
            explicit = false;
            o = seq;
        }
        // Always marked constructed, whichever branch was taken.
        return new ASN1TaggedObject(tag, explicit, o, true);
    }

    /**
    * Get the tagged object
    */
    public ASN1Object get() {
        return value;
    }

    /**
    * Get the tagged object as an ASN1Set. This optionally unpacks (but doesn't decode) the outer tags
    * as necessary. 
    */
    public ASN1Set getImplicitSet() {
        // Value is null only in the placeholder from ASN1Sequence.getTaggedObject, so an absent
        // optional field comes back as null.
        if (value == null) {
            return null;
        } else if (isExplicit()) {
            // A tag read with a single child is explicit, and that child becomes the only member.
            return new ASN1Set(value);
        } else if (value instanceof ASN1Set) {
            return (ASN1Set)value;
        } else if (value instanceof ASN1Sequence) {
            return new ASN1Set(((ASN1Sequence)value).all());
        } else {
            throw new ClassCastException(value.getClass().toString());
        }
    }

    /**
    * Get the tagged object as an ASN1Sequence. This optionally unpacks (but doesn't decode) the outer tags
    * as necessary. 
    */
    public ASN1Sequence getImplicitSequence() {
        if (value == null) {
            return null;
        } else if (isExplicit()) {
            return new ASN1Sequence(value);
        } else if (value instanceof ASN1Sequence) {
            return (ASN1Sequence)value;
        } else {
            throw new ClassCastException(value.getClass().toString());
        }
    }
    
    public String toString() {
        return "<"+tag+">"+value;
    }

}
