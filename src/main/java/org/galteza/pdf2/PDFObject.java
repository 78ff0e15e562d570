package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The base of every object in a PDF document: dictionaries, arrays, numbers, strings, names,
 * booleans, streams, indirect references and the null object.
 */
public abstract class PDFObject {

    private boolean indirect;
    PDF owner;

    /**
     * The PDF null object.
     */
    public static final PDFObject NULL = new PDFObject() {
        void write(PDFWriter writer, OutputStream out, EncryptionHandler eh, int num, int gen) throws IOException {
            write("null", out);
        }
        public String toString() {
            return "null";
        }
    };

    /**
     * Return the document this object was read from, or null if it was made in this session.
     */
    PDF getPDF() {
        return owner;
    }

    /**
     * Write this object in PDF syntax. Dictionaries held by this one are written as references
     * to objects of their own, which the writer then writes.
     * @param writer the writer that numbers the indirect objects, or null to write them directly
     * @param out where to write
     * @param eh the handler that encrypts strings and streams, or null
     * @param num the number of the indirect object this is written in, for encryption
     * @param gen the generation of that object
     */
    abstract void write(PDFWriter writer, OutputStream out, EncryptionHandler eh, int num, int gen) throws IOException;

    /**
     * Return a copy of this object, copying what it holds too. An object that can't change is
     * returned as it is.
     * @param map the copies already made, so an object held twice is copied once
     */
    PDFObject copy(Map map) {
        return this;
    }

    /**
     * Return a copy of this object, copying what it holds too; see {@link #copy(Map)}.
     */
    PDFObject copy() {
        return copy(new java.util.IdentityHashMap());
    }

    /**
     * Mark this object to be written as an indirect object of its own, referred to wherever it
     * is held. Dictionaries are written so whether marked or not.
     */
    void makeIndirect() {
        indirect = true;
    }

    /**
     * Return true unless this object has been marked with {@link #makeIndirect}.
     */
    boolean isDirect() {
        return !indirect;
    }

    /**
     * Write a value held by a dictionary or array: a dictionary, or an object marked indirect, as
     * a reference to an object of its own, anything else in place.
     */
    static void writeValue(PDFObject o, PDFWriter writer, OutputStream out, EncryptionHandler eh, int num, int gen) throws IOException {
        if (o instanceof PdfIndirectReference) {
            o = ((PdfIndirectReference)o).resolve();
        }
        if ((o instanceof PDFDictionary || !o.isDirect()) && writer != null) {
            PdfWriterObject w = writer.getWriterObject(o);
            write(w.getNumber()+" "+w.getGeneration()+" R", out);
        } else {
            o.write(writer, out, eh, num, gen);
        }
    }

    /**
     * Seal this object against further change. Only typed dictionaries can be sealed.
     */
    void seal() {
    }

    /**
     * Return true if this object has been sealed against further change.
     */
    boolean isSealed() {
        return false;
    }

    /**
     * Return the bytes of a String of 8-bit characters, one byte a character.
     */
    static byte[] toBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i=0;i<b.length;i++) {
            b[i] = (byte)s.charAt(i);
        }
        return b;
    }

    /**
     * Return a String of 8-bit characters, one character a byte.
     */
    static String bytesToString(byte[] b) {
        return bytesToString(b, 0, b.length);
    }

    /**
     * Return a String of 8-bit characters, one character for each of the bytes given.
     */
    static String bytesToString(byte[] b, int off, int len) {
        char[] c = new char[len];
        for (int i=0;i<len;i++) {
            c[i] = (char)(b[off+i]&0xFF);
        }
        return new String(c);
    }

    /**
     * Return the bytes written as pairs of hexadecimal digits in a String; other characters are
     * skipped, and a last lone digit is followed by 0.
     */
    static byte[] decodeHex(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int hi = -1;
        for (int i=0;i<s.length();i++) {
            int d = Character.digit(s.charAt(i), 16);
            if (d >= 0) {
                if (hi < 0) {
                    hi = d;
                } else {
                    out.write((hi<<4) | d);
                    hi = -1;
                }
            }
        }
        if (hi >= 0) {
            out.write(hi<<4);
        }
        return out.toByteArray();
    }

    /**
     * Write a String of 8-bit characters to a stream.
     */
    static void write(String s, OutputStream out) throws IOException {
        out.write(toBytes(s));
    }

    /**
     * Copy the rest of an InputStream to an OutputStream, and close the InputStream.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n=in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Wrap a checked Exception in an unchecked one, for methods that can't throw it. A
     * RuntimeException is returned as it is.
     */
    static RuntimeException wrapException(Exception e) {
        return wrapException(null, e);
    }

    /**
     * Wrap a checked Exception in an unchecked one with the given message, for methods that
     * can't throw it. A RuntimeException with no new message is returned as it is.
     */
    static RuntimeException wrapException(String msg, Exception e) {
        if (msg == null && e instanceof RuntimeException) {
            return (RuntimeException)e;
        }
        RuntimeException ret = new IllegalStateException(msg == null ? e.toString() : msg, e);
        return ret;
    }

    /**
     * Return the filters of a stream's Filter entry (a name, an array of names, or null) as a
     * mask with one filter in each 4-bit nibble, the first filter in the lowest: 1 Flate,
     * 2 CCITTFax, 3 ASCII85, 4 ASCIIHex, 5 RunLength, 6 LZW, 7 DCT, 9 JPX, 10 JBIG2 and 15 any
     * other. No filter gives 0.
     */
    static int getFilterMask(PDFObject filter) {
        if (filter instanceof PdfIndirectReference) {
            filter = ((PdfIndirectReference)filter).resolve();
        }
        if (filter instanceof PDFName) {
            String n = ((PDFName)filter).getValue();
            if (n.equals("FlateDecode") || n.equals("Fl")) return 1;
            if (n.equals("CCITTFaxDecode") || n.equals("CCF")) return 2;
            if (n.equals("ASCII85Decode") || n.equals("A85")) return 3;
            if (n.equals("ASCIIHexDecode") || n.equals("AHx")) return 4;
            if (n.equals("RunLengthDecode") || n.equals("RL")) return 5;
            if (n.equals("LZWDecode") || n.equals("LZW")) return 6;
            if (n.equals("DCTDecode") || n.equals("DCT")) return 7;
            if (n.equals("JPXDecode")) return 9;
            if (n.equals("JBIG2Decode")) return 10;
            return 15;
        }
        int mask = 0;
        if (filter instanceof PDFArray) {
            PDFArray a = (PDFArray)filter;
            for (int i=a.size()-1;i>=0;i--) {
                mask = mask * 16 + getFilterMask(a.get(i));
            }
        }
        return mask;
    }
}
