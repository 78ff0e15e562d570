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
     * Write a value held by a dictionary or array: a dictionary as a reference to an object of
     * its own, anything else in place.
     */
    static void writeValue(PDFObject o, PDFWriter writer, OutputStream out, EncryptionHandler eh, int num, int gen) throws IOException {
        if (o instanceof PdfIndirectReference) {
            o = ((PdfIndirectReference)o).resolve();
        }
        if (o instanceof PDFDictionary && writer != null) {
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
        char[] c = new char[b.length];
        for (int i=0;i<b.length;i++) {
            c[i] = (char)(b[i]&0xFF);
        }
        return new String(c);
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
}
