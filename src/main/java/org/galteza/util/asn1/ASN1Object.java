package org.galteza.util.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
* The base class of all ASN.1 objects. An object knows its type (the identifier octet, without
* the constructed bit) and writes itself in the Distinguished Encoding Rules.
*/
public abstract class ASN1Object implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
    * The ASN.1 NULL value
    */
    public static final ASN1Object NULL = new ASN1Null();

    /**
    * Return the identifier octet of this object, without the constructed bit
    */
    public abstract int getType();

    /**
    * Return true if the content of this object is made of other encoded objects
    */
    boolean isConstructed() {
        return false;
    }

    /**
    * Return the number of bytes of the content, without the identifier and length
    */
    abstract int contentLength();

    /**
    * Write the content, without the identifier and length
    */
    abstract void writeContent(OutputStream out) throws IOException;

    /**
    * Return the number of bytes of the full encoding
    */
    int encodedLength() {
        int n = contentLength();
        return 1 + lengthOfLength(n) + n;
    }

    /**
    * Write the full encoding of this object: identifier, length and content
    */
    public void write(OutputStream out) throws IOException {
        out.write(getType() | (isConstructed() ? 0x20 : 0));
        int n = contentLength();
        if (n < 0x80) {
            out.write(n);
        } else {
            int l = lengthOfLength(n) - 1;
            out.write(0x80 | l);
            for (int i=l-1;i>=0;i--) {
                out.write(n >> (i*8));
            }
        }
        writeContent(out);
    }

    /**
    * Return the full encoding of this object
    */
    public byte[] getEncoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(encodedLength());
        try {
            write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);     // not thrown by ByteArrayOutputStream
        }
        return out.toByteArray();
    }

    private static int lengthOfLength(int n) {
        if (n < 0x80) {
            return 1;
        }
        int l = 1;
        while (n != 0) {
            n >>>= 8;
            l++;
        }
        return l;
    }

    private static final class ASN1Null extends ASN1Object {
        private static final long serialVersionUID = 1L;

        public int getType() {
            return 0x05;
        }

        int contentLength() {
            return 0;
        }

        void writeContent(OutputStream out) {
        }

        private Object readResolve() {
            return NULL;
        }

        public String toString() {
            return "NULL";
        }
    }
}
