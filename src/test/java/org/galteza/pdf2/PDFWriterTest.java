/*
 * Tests PDFWriter both through PDF.render and directly. A written document is read back with the
 * lexer and ObjectParser through its cross-reference table or stream, and every recorded offset is
 * checked. The pages, content and resources are then compared with what was drawn. Further tests
 * check that the output profile picks compression, header version and cross-reference form. They
 * also check that room reserved for signature values is kept out of object streams and is filled
 * in the file bytes after writing.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.junit.jupiter.api.Test;

class PDFWriterTest {

    /**
     * Builds a two-page document. The first is an A4 page holding a canvas with a line and, inside
     * save and restore, a clipped filled rectangle; the second is a 200 by 100 page.
     */
    static PDF document() {
        PDF pdf = new PDF();
        PDFPage a4 = new PDFPage("A4");
        PDFCanvas canvas = new PDFCanvas(100, 50);
        canvas.drawLine(0, 0, 100, 50);
        canvas.save();
        canvas.clipRectangle(10, 10, 90, 40);
        PDFStyle style = new PDFStyle();
        style.setFillColor(java.awt.Color.red);
        canvas.setStyle(style);
        canvas.drawRectangle(0, 0, 100, 50);
        canvas.restore();
        // The 100 by 50 canvas goes into the box from 10,10 to 210,110, a scale of 2 each way,
        // which is the cm the page content is checked for.
        a4.drawCanvas(canvas, 10, 10, 210, 110);
        pdf.getPages().add(a4);
        // Each dictionary is prepared before it is written
        pdf.getPages().add(new PDFPage(200, 100) {
            void prerender(FontResources resources) {
                put("Prepared", PDFBoolean.TRUE);
            }
        });
        return pdf;
    }

    static byte[] render(PDF pdf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        return out.toByteArray();
    }

    static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copy(in, out);
        return PDFObject.bytesToString(out.toByteArray());
    }

    /**
     * Read a file the writer made: its classic cross-reference table or its cross-reference
     * stream, checking that each offset points at its object, then every object.
     */
    static PDFDictionary read(byte[] file, XRefTable xref) throws IOException {
        String s = PDFObject.bytesToString(file);
        // startxref is the number between the last startxref keyword and the last %%EOF.
        int startxref = Integer.parseInt(s.substring(s.lastIndexOf("startxref") + 9, s.lastIndexOf("%%EOF")).trim());
        PdfLexer lexer = new PdfLexer(BackedInputStream.getInstance(file));
        ObjectParser parser = new ObjectParser(lexer, xref, null, null);
        PDFDictionary trailer;
        // A classic table starts with the xref keyword. Otherwise the offset points at the
        // cross-reference stream object.
        if (s.startsWith("xref", startxref)) {
            lexer.seek(startxref);
            // Skips xref and the first object number, leaving the entry count, so only one
            // subsection is read.
            lexer.nextToken();
            lexer.nextToken();
            int size = lexer.nextToken().parseInt();
            for (int i=0;i<size;i++) {
                int offset = lexer.nextToken().parseInt();
                int gen = lexer.nextToken().parseInt();
                ByteBuffer type = lexer.nextToken();
                // Only in-use entries are kept, and each offset must begin with its number,
                // generation and obj.
                if (type.equals("n")) {
                    assertTrue(s.startsWith(i + " " + gen + " obj", offset), "offset of object " + i);
                    xref.addEntry(i, gen, offset);
                }
            }
            // Skips the trailer keyword before reading the dictionary.
            lexer.nextToken();
            trailer = (PDFDictionary)parser.readNext();
        } else {
            lexer.seek(startxref);
            int num = lexer.nextToken().parseInt();
            PDFStream stream = (PDFStream)parser.readObject(startxref, num, 0);
            assertEquals("XRef", stream.getName("Type").getValue());
            byte[] e = text(stream.getInputStream()).getBytes("ISO-8859-1");
            // Each row is 7 bytes: a type byte, a 4-byte big-endian second field and a 2-byte
            // third field. Type 1 gives an offset, type 2 gives the object stream number and the
            // index within it, and type 0 is skipped. For example, the row 1 0 0 0 15 0 0 puts
            // object i at offset 15.
            for (int i=0;i*7<e.length;i++) {
                int f2 = ((e[i*7+1]&255)<<24) | ((e[i*7+2]&255)<<16) | ((e[i*7+3]&255)<<8) | (e[i*7+4]&255);
                int f3 = ((e[i*7+5]&255)<<8) | (e[i*7+6]&255);
                if (e[i*7] == 1) {
                    assertTrue(s.startsWith(i + " 0 obj", f2), "offset of object " + i);
                    xref.addEntry(i, 0, f2);
                } else if (e[i*7] == 2) {
                    xref.addCompressedEntry(i, f2, f3);
                }
            }
            trailer = stream;
        }
        // Objects at file offsets are read first. The object streams that hold the other objects
        // are among them and must be loaded before any object can be taken from one.
        for (java.util.Iterator<XRefTable.Entry> i=xref.entries();i.hasNext();) {
            XRefTable.Entry e = i.next();
            if (e.getStreamNumber() == 0) {
                e.setObject(parser.readObject(e.getOffset(), e.getNumber(), e.getGeneration()));
            }
        }
        for (java.util.Iterator<XRefTable.Entry> i=xref.entries();i.hasNext();) {
            XRefTable.Entry e = i.next();
            if (e.getStreamNumber() != 0) {
                ObjectStream os = new ObjectStream((PDFStream)xref.getObject(e.getStreamNumber(), 0), xref, null);
                // The value getOffset gives for the index must be the entry's own number, which
                // ties the stream's index to the table.
                assertEquals(e.getNumber(), os.getOffset(e.getStreamIndex()));
                e.setObject(os.getObject(e.getStreamIndex()));
                os.release();
            }
        }
        return trailer;
    }

    @Test
    void documentWithTwoPageSizesAndCanvasReadsBack() throws IOException {
        byte[] file = render(document());
        assertTrue(PDFObject.bytesToString(file).startsWith("%PDF-1.4\n"));
        PDFDictionary trailer = read(file, new XRefTable());
        PDFDictionary pages = trailer.getDictionary("Root").getDictionary("Pages");
        assertEquals(2, pages.getNumber("Count").intValue());
        PDFArray kids = pages.getArray("Kids");
        // A4 is 595 by 842 points.
        assertEquals("[0 0 595 842]", kids.getDictionary(0).getArray("MediaBox").toString());
        assertEquals("[0 0 200 100]", kids.getDictionary(1).getArray("MediaBox").toString());
        // Parent is written as an indirect reference, not inline.
        assertTrue(kids.getDictionary(1).getRaw("Parent") instanceof PdfIndirectReference);
        // Shows that the writer ran the second page's prerender.
        assertEquals(PDFBoolean.TRUE, kids.getDictionary(1).get("Prepared"));

        PDFDictionary page = kids.getDictionary(0);
        // The cm 2 0 0 2 10 10 is the scale and offset from drawCanvas.
        assertEquals("q 2 0 0 2 10 10 cm /X1 Do Q\n", text(page.getStream("Contents").getInputStream()));
        String drawn = text(page.getDictionary("Resources").getDictionary("XObject").getStream("X1").getInputStream());
        // Clipping from 10,10 to 90,40 is written as a rectangle 80 wide and 30 high.
        assertTrue(drawn.contains("0 0 m 100 50 l S\nq\n10 10 80 30 re W n\n"), drawn);
        assertTrue(drawn.contains("1 0 0 rg\n"), drawn);
        assertTrue(drawn.contains("0 0 100 50 re B\nQ\n"), drawn);
    }

    @Test
    void profileDecidesCompressionAndCrossReferenceForm() throws IOException {
        PDF pdf = document();
        // With no compression the content streams stay readable text.
        pdf.setOutputProfile(OutputProfile.NoCompression);
        String plain = PDFObject.bytesToString(render(pdf));
        assertFalse(plain.contains("/FlateDecode"));
        assertTrue(plain.contains("0 0 100 50 re B"));

        pdf = document();
        pdf.setOutputProfile(OutputProfile.Acrobat4Compatible);
        // This profile writes a 1.3 header.
        assertTrue(PDFObject.bytesToString(render(pdf)).startsWith("%PDF-1.3\n"));

        pdf = document();
        OutputProfile profile = new OutputProfile(OutputProfile.Default);
        // Requiring compressed cross-references raises the header to 1.5 and puts the catalog in
        // an object stream.
        profile.setRequired(OutputProfile.Feature.CompressedXRef);
        pdf.setOutputProfile(profile);
        byte[] file = render(pdf);
        assertTrue(PDFObject.bytesToString(file).startsWith("%PDF-1.5\n"));
        XRefTable xref = new XRefTable();
        PDFDictionary trailer = read(file, xref);
        PDFArray kids = trailer.getDictionary("Root").getDictionary("Pages").getArray("Kids");
        assertEquals("[0 0 200 100]", kids.getDictionary(1).getArray("MediaBox").toString());
        PdfIndirectReference ref = (PdfIndirectReference)trailer.getRaw("Root");
        assertTrue(xref.getEntry(ref.getObjectNumber(), 0).getStreamNumber() > 0, "catalog is in an object stream");
    }

    @Test
    void signatureRoomIsReservedOutsideObjectStreamsAndFilledInPlace() throws IOException {
        PDFDictionary sig = new PDFDictionary("Sig");
        PDFDictionary catalog = new PDFDictionary("Catalog");
        catalog.put("V", sig);
        PDFDictionary trailer = new PDFDictionary();
        trailer.put("Root", catalog);
        java.util.Map<String,byte[]> variables = new java.util.LinkedHashMap<String,byte[]>();
        // Reserves 10 bytes of room for Contents and 25 for M in the signature dictionary.
        variables.put("Contents", new byte[10]);
        variables.put("M", new byte[25]);
        OutputProfile profile = new OutputProfile(OutputProfile.Default);
        profile.setRequired(OutputProfile.Feature.CompressedXRef);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFWriter writer = new PDFWriter(out, profile, null);
        writer.reserve(sig, variables);
        writer.write(trailer, new FontResources());
        byte[] file = out.toByteArray();

        // With two variables the byte range has three spans, so six numbers. Each is a start and
        // length: the part before Contents, the part between Contents and M, and the part after M.
        int[] range = PDFWriter.fillByteRange(sig, file);
        PDFString contents = new PDFString(new byte[] { 1, 2, 3, 4 });
        contents.setHex(true);
        // <01020304> is 10 bytes, exactly the room reserved, and the M value fits within its 25.
        PDFWriter.fill(sig, "Contents", contents, null, file);
        PDFWriter.fill(sig, "M", new PDFString("D:20240131"), null, file);
        // This literal string takes 14 bytes with its parentheses, more than the 10 reserved, so
        // fill throws.
        assertThrows(IOException.class, () -> PDFWriter.fill(sig, "Contents", new PDFString("More than 10"), null, file));

        // The ranges cover the file but the room of each variable, which holds its value
        String s = PDFObject.bytesToString(file);
        assertEquals(0, range[0]);
        assertTrue(s.startsWith("<01020304>", range[1]));
        assertTrue(s.startsWith("(D:20240131)", range[2] + range[3]));
        assertEquals(file.length, range[4] + range[5]);
        XRefTable xref = new XRefTable();
        PDFDictionary root = read(file, xref).getDictionary("Root");
        // Arrays.toString separates with commas. With those removed it matches how a PDFArray
        // prints, so the ByteRange written equals the one returned.
        assertEquals(java.util.Arrays.toString(range).replace(",", ""), root.getDictionary("V").getArray("ByteRange").toString());
        PdfIndirectReference ref = (PdfIndirectReference)root.getRaw("V");
        // The signature dictionary sits at a plain file offset, where its values can be filled in
        // place.
        assertEquals(0, xref.getEntry(ref.getObjectNumber(), 0).getStreamNumber(), "signature dictionary is not in an object stream");
    }
}
