/*
 * Tests reading a file updated in place, and the name trees within it. A two-revision file is
 * built as text and its xref tables are filled by hand. Objects are then loaded so that a member
 * of an object stream takes its object only while the newest table still points it there. The
 * embedded-files name tree is read and edited through NameTree, whose keys must come back sorted
 * whatever order the leaves store them in. A damaged object stream header must fail with
 * IOException.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IncrementalUpdateTest {

    /**
     * Objects in the stream are numbered from 2. The header lists number and offset pairs, with
     * offsets relative to the first object. First is the header length, and Length counts header
     * plus bodies. For example, "a" and "bb" give the header "2 0 3 2 ".
     */
    private static String objectStream(int number, String... objects) {
        StringBuilder head = new StringBuilder(), body = new StringBuilder();
        for (int i=0;i<objects.length;i++) {
            head.append(i+2).append(' ').append(body.length()).append(' ');
            body.append(objects[i]).append('\n');
        }
        String data = head.toString() + body;
        return number + " 0 obj\n<< /Type /ObjStm /N " + objects.length + " /First " + head.length() + " /Length " + data.length()
            + " >>\nstream\n" + data + "\nendstream\nendobj\n";
    }

    // Load the objects as PDFReader.loadObject does, newest revision first: the objects of an
    // object stream are set on the entries the newest table gives for them.
    private static void load(XRefTable xref, ObjectParser p) throws IOException {
        // Entries that already hold an object, or whose object sits in an object stream, are
        // skipped. Entries of the second kind are filled when their stream is read.
        for (XRefTable t=xref;t!=null;t=t.getPrevious()) {
            for (Iterator<XRefTable.Entry> i=t.entries();i.hasNext();) {
                XRefTable.Entry e = i.next();
                if (e.getObject() != null || e.getStreamNumber() != 0) {
                    continue;
                }
                PDFObject obj = p.readObject(e.getOffset(), e.getNumber(), e.getGeneration());
                if (obj instanceof PDFStream) {
                    ObjectStream os = new ObjectStream((PDFStream)obj, xref, null);
                    for (int j=0;j<os.getDeclaredCount();j++) {
                        // The entry from the newest table for member j is filled only if it still
                        // names this stream and index j, so a member replaced in a later revision
                        // keeps its newer object.
                        XRefTable.Entry c = xref.getEntry(os.getOffset(j), 0);
                        if (c != null && c.getStreamNumber() == e.getNumber() && c.getStreamIndex() == j) {
                            c.setObject(os.getObject(j));
                        }
                    }
                    // release comes only after every member has been taken from the stream.
                    os.release();
                } else {
                    e.setObject(obj);
                }
            }
        }
    }

    @Test
    void readsObjectStreamOfEarlierRevisionAndUnsortedTwoLevelNameTree() throws IOException {
        // Object 2 is the Names dictionary and 3 is the EmbeddedFiles root with two kids. Object 4
        // is a leaf that stores b before a. Object 5 is a leaf that the update replaces to add d.
        String first = "1 0 obj\n<< /Type /Catalog /Names 2 0 R >>\nendobj\n"
            + objectStream(10, "<< /EmbeddedFiles 3 0 R >>", "<< /Kids [4 0 R 5 0 R] >>", "<< /Limits [(a) (b)] /Names [(b) 2 (a) 1] >>")
            + "5 0 obj\n<< /Limits [(c) (c)] /Names [(c) 3] >>\nendobj\n";
        String update = "5 0 obj\n<< /Limits [(c) (d)] /Names [(c) 3 (d) 4] >>\nendobj\n";
        byte[] data = ObjectParserTest.bytes(first + update);
        // The tables PDFReader builds from the two xref streams
        XRefTable older = new XRefTable();
        // Object 1 is at offset 0, since the text begins with it.
        older.addEntry(1, 0, 0);
        older.addEntry(10, 0, first.indexOf("10 0 obj"));
        for (int i=0;i<3;i++) {
            // Objects 2, 3 and 4 are entries 0 to 2 of stream 10, matching the numbering in
            // objectStream.
            older.addCompressedEntry(i+2, 10, i);
        }
        older.addEntry(5, 0, first.indexOf("5 0 obj"));
        XRefTable xref = new XRefTable();
        // The update's table holds only object 5, at the start of the appended text, and chains to
        // the older table.
        xref.addEntry(5, 0, first.length());
        xref.setPrevious(older);
        load(xref, ObjectParserTest.parser(data, xref));

        PDF pdf = new PDF();
        pdf.getTrailerDictionary("Root").put("Names", ((PDFDictionary)xref.getObject(1, 0)).get("Names"));
        Map<String,PDFObject> tree = NameTree.ofObjects(pdf.getEmbeddedFilesTree(false));
        // The keys come out sorted even though leaf 4 stores b before a, and the presence of d
        // shows that the newer object 5 was used.
        assertEquals(List.of("a", "b", "c", "d"), new ArrayList<String>(tree.keySet()));
        assertEquals(1, ((PDFNumber)tree.get("a")).intValue());
        assertEquals(4, ((PDFNumber)tree.get("d")).intValue());
        // Reading the tree as a map must leave its two kids in place.
        assertEquals(2, pdf.getEmbeddedFilesTree(false).getArray("Kids").size());
    }

    @Test
    void putsKeysInsideAndBetweenTheKidsOfATwoLevelNameTree() throws IOException {
        // Two direct leaves, covering a–c and e–g, leave gaps at b and d.
        byte[] data = ObjectParserTest.bytes("1 0 obj\n<< /Kids [<< /Limits [(a) (c)] /Names [(a) 1 (c) 3] >> << /Limits [(e) (g)] /Names [(e) 5 (g) 7] >>] >>\nendobj\n");
        PDF pdf = new PDF();
        pdf.getTrailerDictionary("Root").put("Names", new PDFDictionary());
        pdf.getTrailerDictionary("Root").getDictionary("Names").put("EmbeddedFiles", ObjectParserTest.parser(data, new XRefTable()).readObject(0, 1, 0));
        Map<String,PDFObject> tree = NameTree.ofObjects(pdf.getEmbeddedFilesTree(false));
        tree.put("b", new PDFNumber(2));
        tree.put("d", new PDFNumber(4));
        // b falls inside the first kid's limits and d between the two kids; both must be placed so
        // the keys stay sorted.
        assertEquals(List.of("a", "b", "c", "d", "e", "g"), new ArrayList<String>(tree.keySet()));
        assertEquals(4, ((PDFNumber)tree.get("d")).intValue());
    }

    @Test
    void damagedObjectStreamHeaderThrowsIOException() throws IOException {
        // The header pair starts with x where an object number belongs. Constructing ObjectStream
        // must therefore throw IOException rather than read on.
        byte[] data = ObjectParserTest.bytes("1 0 obj\n<< /Type /ObjStm /N 1 /First 4 /Length 7 >>\nstream\nx 0 (a)\nendstream\nendobj\n");
        XRefTable xref = new XRefTable();
        PDFStream s = (PDFStream)ObjectParserTest.parser(data, xref).readObject(0, 1, 0);
        assertThrows(IOException.class, () -> new ObjectStream(s, xref, null));
    }
}
