package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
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
     * at least 1.5 with a compressed cross-reference, and 1.4 otherwise.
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
        return compressed ? 5 : 4;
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
            if (compressed && !(o instanceof PDFStream) && o != encrypt) {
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
}
