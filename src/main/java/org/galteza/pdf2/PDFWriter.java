package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.galteza.util.CountingOutputStream;

/**
 * Writes a complete PDF file: the header, each indirect object, the cross-reference table and the
 * trailer. Every dictionary and stream is written as an indirect object, numbered when the writer
 * first meets it. When the profile requires a compressed cross-reference, objects other than
 * streams are gathered into object streams and the cross-reference is written as a stream.
 */
final class PDFWriter {

    /**
     * The number of objects put in one object stream before another is started.
     */
    private static final int OBJECTS_PER_STREAM = 100;

    private final CountingOutputStream out;
    private final OutputProfile profile;
    private final EncryptionHandler handler;
    private final Map<PDFObject,PdfWriterObject> objects = new IdentityHashMap<PDFObject,PdfWriterObject>();
    private final LinkedList<PdfWriterObject> queue = new LinkedList<PdfWriterObject>();
    private final List<ObjectStream> objectStreams = new ArrayList<ObjectStream>();
    private final XRefWriter xref = new XRefWriter();
    private int nextNumber = 1;

    /**
     * @param out where to write the file
     * @param profile the profile the output follows
     * @param handler the handler that encrypts the output, or null
     */
    PDFWriter(OutputStream out, OutputProfile profile, EncryptionHandler handler) {
        this.out = new CountingOutputStream(out);
        this.profile = profile;
        this.handler = handler;
    }

    /**
     * Create a writer with the default profile and no encryption.
     */
    PDFWriter(OutputStream out) {
        this(out, OutputProfile.Default, null);
    }

    /**
     * Return the handler that encrypts the output, or null.
     */
    EncryptionHandler getEncryptionHandler() {
        return handler;
    }

    /**
     * Return the record of an indirect object, numbering it and queueing it to be written if the
     * writer has not met it before.
     */
    PdfWriterObject getWriterObject(PDFObject object) {
        PdfWriterObject w = objects.get(object);
        if (w == null) {
            w = new PdfWriterObject(object, nextNumber++, 0);
            objects.put(object, w);
            if (!(object instanceof ObjectStream)) {
                queue.add(w);
            }
        }
        return w;
    }

    /**
     * Note a new object stream, written when the file is complete.
     */
    void addObjectStream(ObjectStream stream) {
        objectStreams.add(stream);
    }

    /**
     * Return the version of PDF that the output is: the highest that the profile has set,
     * at least 1.5 with a compressed cross-reference, and 1.4 otherwise, or 1.3 where the profile
     * denies 1.4.
     */
    private int getVersion(boolean compressed) {
        OutputProfile.Feature[] versions = {
            OutputProfile.Feature.PDFVersion18, OutputProfile.Feature.PDFVersion17, OutputProfile.Feature.PDFVersion16,
            OutputProfile.Feature.PDFVersion15, OutputProfile.Feature.PDFVersion14
        };
        for (int i=0;i<versions.length;i++) {
            if (profile.isSet(versions[i]) && !profile.isDenied(versions[i])) {
                return Math.max(8-i, compressed ? 5 : 4);
            }
        }
        return compressed ? 5 : profile.isDenied(OutputProfile.Feature.PDFVersion14) ? 3 : 4;
    }

    /**
     * Return a stream whose only filter is Flate as a copy holding its data uncompressed, and any
     * other stream as it is.
     */
    private static PDFStream uncompressed(PDFStream stream) throws IOException {
        if (!new PDFName("FlateDecode").equals(stream.get("Filter")) || stream.has("DecodeParms")) {
            return stream;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        PDFObject.copy(stream.getInputStream(), data);
        PDFStream copy = new PDFStream(stream);
        copy.remove("Filter");
        copy.setData(data.toByteArray());
        return copy;
    }

    /**
     * Write the whole file: every object reachable from the trailer, then the cross-reference
     * and the trailer. The objects registered with the resources are prepared first, and every
     * dictionary again before it is written.
     */
    void write(PDFDictionary trailer, FontResources resources) throws IOException {
        boolean compressed = profile.isRequired(OutputProfile.Feature.CompressedXRef) && !profile.isDenied(OutputProfile.Feature.CompressedXRef);
        out.write("%PDF-1." + getVersion(compressed) + "\n%\u00E2\u00E3\u00CF\u00D3\n");
        PDFObject encrypt = trailer.get("Encrypt");
        for (Map.Entry<String,PDFObject> e : trailer.entrySet()) {
            PDFObject o = e.getValue() instanceof PdfIndirectReference ? ((PdfIndirectReference)e.getValue()).resolve() : e.getValue();
            if (o instanceof PDFDictionary) {
                getWriterObject(o);
            }
        }
        ObjectStream current = null;
        resources.prerender();
        while (!queue.isEmpty()) {
            PdfWriterObject w = queue.removeFirst();
            PDFObject o = w.getObject();
            if (o instanceof PDFDictionary) {
                ((PDFDictionary)o).prerender(resources);
            }
            if (o instanceof PDFStream && profile.isDenied(OutputProfile.Feature.RegularCompression)) {
                o = uncompressed((PDFStream)o);
            }
            // A signature dictionary with room reserved in it stays out of object streams, so
            // its values can be filled in place in the file
            boolean reserved = o instanceof PDFDictionary && ((PDFDictionary)o).get("ByteRange") instanceof Placeholder;
            if (compressed && !(o instanceof PDFStream) && o != encrypt && !reserved) {
                if (current == null || current.count() >= OBJECTS_PER_STREAM) {
                    current = new ObjectStream(this);
                }
                current.writeEntry(w, xref);
            } else {
                w.setOffset(out.tell());
                xref.write(w.getNumber(), 1, out.tell(), w.getGeneration());
                out.write(w.getNumber() + " " + w.getGeneration() + " obj\n");
                o.write(this, out, o == encrypt ? null : handler, w.getNumber(), w.getGeneration());
                out.write("\nendobj\n");
            }
        }
        for (int i=0;i<objectStreams.size();i++) {
            objectStreams.get(i).writeTo(out, xref, handler);
        }
        PDFDictionary t = new PDFDictionary(trailer);
        t.remove("Prev");
        t.remove("XRefStm");
        if (compressed) {
            int number = nextNumber++;
            xref.writeStream(this, out, t, number, nextNumber);
        } else {
            xref.writeTable(this, out, t, nextNumber);
        }
        out.flush();
    }

    /**
     * Room in a dictionary for a value that is known only once the file is written: the bytes
     * it is made with are written as they are, and the writer notes where they went.
     */
    static final class Placeholder extends PDFObject {
        final byte[] bytes;
        int offset, num, gen;

        Placeholder(byte[] bytes) {
            this.bytes = bytes;
        }

        void write(PDFWriter writer, OutputStream out, EncryptionHandler eh, int num, int gen) throws IOException {
            this.offset = (int)writer.out.tell();
            this.num = num;
            this.gen = gen;
            out.write(bytes);
        }
    }

    /**
     * Reserve room in a signature dictionary for its ByteRange and for each variable, the size
     * of the placeholder given for it, to be filled in once the file is written.
     */
    void reserve(PDFDictionary sig, Map<?,?> variables) {
        byte[] range = new byte[(variables.size()+1)*22+2];
        Arrays.fill(range, (byte)' ');
        sig.put("ByteRange", new Placeholder(range));
        for (Map.Entry<?,?> e : variables.entrySet()) {
            sig.put((String)e.getKey(), new Placeholder((byte[])e.getValue()));
        }
    }

    /**
     * Fill in the ByteRange of a signature dictionary in the file it was written to, and return
     * it: the offset and length of each part of the file outside the room of its variables.
     */
    static int[] fillByteRange(PDFDictionary sig, byte[] file) throws IOException {
        // The entries are written in the order of the keys, so the room is in that order too
        List<Placeholder> holes = new ArrayList<Placeholder>();
        for (String key : sig.keySet()) {
            if (sig.get(key) instanceof Placeholder && !key.equals("ByteRange")) {
                holes.add((Placeholder)sig.get(key));
            }
        }
        int[] range = new int[holes.size()*2+2];
        PDFArray array = new PDFArray(range.length);
        for (int i=0,start=0;i<=holes.size();i++) {
            range[i*2] = start;
            range[i*2+1] = (i < holes.size() ? holes.get(i).offset : file.length) - start;
            array.add(new PDFNumber(range[i*2]));
            array.add(new PDFNumber(range[i*2+1]));
            start = i < holes.size() ? holes.get(i).offset + holes.get(i).bytes.length : 0;
        }
        fill(sig, "ByteRange", array, null, file);
        return range;
    }

    /**
     * Write a value in the file, in the room reserved for it in a signature dictionary, and
     * pad the rest of the room with spaces.
     * @param eh the handler that encrypts the value, or null
     * @throws IOException if the value does not fit
     */
    static void fill(PDFDictionary sig, String key, PDFObject value, EncryptionHandler eh, byte[] file) throws IOException {
        Placeholder p = (Placeholder)sig.get(key);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        value.write(null, b, eh, p.num, p.gen);
        if (b.size() > p.bytes.length) {
            throw new IOException("The " + key + " of the signature needs " + b.size() + " bytes, but " + p.bytes.length + " were reserved");
        }
        System.arraycopy(b.toByteArray(), 0, file, p.offset, b.size());
        Arrays.fill(file, p.offset + b.size(), p.offset + p.bytes.length, (byte)' ');
    }
}
