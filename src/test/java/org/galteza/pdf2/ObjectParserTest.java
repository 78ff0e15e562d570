/*
 * Tests that ObjectParser reads objects from raw bytes at a given offset: dictionaries, arrays,
 * literal and hex strings, escaped names, booleans, null, indirect references resolved through an
 * XRefTable, and streams decoded through their filter chains. The file bytes are built by hand,
 * and object offsets are found by searching their text. The XRefTable is given whatever a parsed
 * object refers to, then readObject is called and the values are checked.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.BackedInputStream;
import org.junit.jupiter.api.Test;

class ObjectParserTest {

    /**
     * Builds a parser over the data. References in what it reads are looked up in the given table.
     */
    static ObjectParser parser(byte[] data, XRefTable xref) {
        return new ObjectParser(new PdfLexer(BackedInputStream.getInstance(data)), xref, null, null);
    }

    static byte[] bytes(String s) {
        return PDFObject.toBytes(s);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    @Test
    void parsesObjectsStringsNamesAndResolvesReferences() throws IOException {
        // In the name, #20 is a space. In S, \( and \) are parentheses, \101 is octal for A, and a
        // backslash before a newline drops both. In H, whitespace is ignored and the odd last
        // digit 7 is read as 70, giving p.
        byte[] data = bytes("% comment\n1 0 obj\n<< /Type /Test#20Name /Kids [ 2 0 R 3 -4.5 ] /S (a\\(b\\)\\101\\\nc) "
            + "/H <48 65 6C6C 6F7> /B true /N null /D << /X 12 >> >>\nendobj\n"
            + "2 0 obj\n(target)\nendobj\n");
        XRefTable xref = new XRefTable();
        ObjectParser p = parser(data, xref);
        // Object 2 is entered in the table, and its parsed value stored, before object 1 is read,
        // so that 2 0 R in Kids comes back as the string.
        xref.addEntry(2, 0, indexOf(data, "2 0 obj"));
        xref.getEntry(2, 0).setObject(p.readObject(indexOf(data, "2 0 obj"), 2, 0));
        PDFDictionary d = (PDFDictionary)p.readObject(indexOf(data, "1 0 obj"), 1, 0);

        assertEquals("Test Name", d.getName("Type").getValue());
        PDFArray kids = d.getArray("Kids");
        assertEquals(3, kids.size());
        assertEquals("target", kids.getString(0).decode(TextEncoding.UCS));
        assertEquals(3, kids.getNumber(1).intValue());
        assertEquals(-4.5f, kids.getNumber(2).floatValue());
        assertEquals("a(b)Ac", d.getString("S").decode(TextEncoding.UCS));
        assertEquals("Hellop", d.getString("H").decode(TextEncoding.UCS));
        assertEquals(PDFBoolean.TRUE, d.get("B"));
        // A key whose value is null counts as absent.
        assertTrue(!d.has("N"));
        assertEquals(12, d.getDictionary("D").getNumber("X").intValue());
    }

    @Test
    void readsFlateStreamWithPngPredictorAndIndirectLength() throws IOException {
        // two rows of three bytes: the first with the Sub filter, the second with the Up filter
        byte[] rows = { 1, 10, 5, 5, 2, 1, 1, 1 };
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream dz = new DeflaterOutputStream(z);
        dz.write(rows);
        dz.close();
        // Length is the indirect 5 0 R, and only object 5 is in the table, so the parser reads the
        // length from it. The row tags decode as follows: Sub on 10 5 5 gives 10 15 20, and Up on
        // 1 1 1 adds the row above to give 11 16 21.
        byte[] head = bytes("4 0 obj\n<< /Length 5 0 R /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 3 >> >>\nstream\r\n");
        // z.size() is the compressed length, written as object 5 after the stream.
        byte[] data = concat(head, z.toByteArray(), bytes("\nendstream\nendobj\n5 0 obj " + z.size() + " endobj\n"));
        XRefTable xref = new XRefTable();
        xref.addEntry(5, 0, indexOf(data, "5 0 obj"));
        PDFStream s = (PDFStream)parser(data, xref).readObject(0, 4, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copy(s.getInputStream(), out);
        assertArrayEquals(new byte[] { 10, 15, 20, 11, 16, 21 }, out.toByteArray());
    }

    @Test
    void streamWithWrongLengthIsReadToEndstream() throws IOException {
        // "ABC" in 9-bit LZW codes (clear, A, B, C, end), written in hexadecimal
        byte[] data = bytes("6 0 obj << /Length 99 /Filter [/ASCIIHexDecode /LZW] >> stream\n80 10 48 44 38 08>\nendstream endobj");
        PDFStream s = (PDFStream)parser(data, new XRefTable()).readObject(0, 6, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copy(s.getInputStream(), out);
        assertEquals("ABC", PDFObject.bytesToString(out.toByteArray()));
    }

    /**
     * Offsets are indexes into the string form of the data.
     */
    static int indexOf(byte[] data, String s) {
        return PDFObject.bytesToString(data).indexOf(s);
    }
}
