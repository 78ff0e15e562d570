package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.CountingOutputStream;

/**
 * Collects the cross-reference entries of the objects written to a file, then writes them as a
 * classic "xref" table or as a compressed cross-reference stream, followed by the trailer.
 */
final class XRefWriter {

    private final TreeMap<Integer,long[]> entries = new TreeMap<Integer,long[]>();

    /**
     * Record an object's entry.
     * @param number the object number
     * @param type 1 for an object at a byte offset, 2 for one held in an object stream
     * @param field2 the offset, or the number of the object stream
     * @param field3 the generation, or the index in the object stream
     */
    void write(int number, int type, long field2, int field3) {
        entries.put(number, new long[] { type, field2, field3 });
    }

    /**
     * Write a classic cross-reference table, then the trailer, "startxref" and "%%EOF". The
     * trailer's dictionaries must already have been written by the writer.
     */
    void writeTable(PDFWriter writer, CountingOutputStream out, PDFDictionary trailer, int size) throws IOException {
        long start = out.tell();
        out.write("xref\n0 " + size + "\n");
        for (int i=0;i<size;i++) {
            long[] e = entries.get(i);
            if (e == null || e[0] != 1) {
                out.write("0000000000 " + (i == 0 ? "65535" : "00000") + " f\r\n");
            } else {
                out.write(pad(e[1], 10) + " " + pad(e[2], 5) + " n\r\n");
            }
        }
        trailer.put("Size", new PDFNumber(size));
        out.write("trailer\n");
        trailer.write(writer, out, null, 0, 0);
        out.write("\nstartxref\n" + start + "\n%%EOF\n");
    }

    /**
     * Write a cross-reference stream as object <code>number</code>, holding the trailer's entries,
     * then "startxref" and "%%EOF". Its own entry is part of it.
     */
    void writeStream(PDFWriter writer, CountingOutputStream out, PDFDictionary trailer, int number, int size) throws IOException {
        long start = out.tell();
        write(number, 1, start, 0);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(data);
        for (int i=0;i<size;i++) {
            long[] e = entries.get(i);
            if (e == null) {
                e = new long[] { 0, 0, i == 0 ? 65535 : 0 };
            }
            z.write((int)e[0]);
            for (int j=3;j>=0;j--) {
                z.write((int)(e[1]>>(j*8)));
            }
            z.write((int)(e[2]>>8));
            z.write((int)e[2]);
        }
        z.close();
        PDFStream stream = new PDFStream(trailer);
        stream.put("Type", new PDFName("XRef"));
        stream.put("Size", new PDFNumber(size));
        PDFArray w = new PDFArray(3);
        w.add(new PDFNumber(1));
        w.add(new PDFNumber(4));
        w.add(new PDFNumber(2));
        stream.put("W", w);
        stream.put("Filter", new PDFName("FlateDecode"));
        stream.setData(data.toByteArray());
        out.write(number + " 0 obj\n");
        stream.write(writer, out, null, number, 0);
        out.write("\nendobj\nstartxref\n" + start + "\n%%EOF\n");
    }

    private static String pad(long n, int width) {
        String s = Long.toString(n);
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }
}
