package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PDFWriterRestoredPathsTest {

    /**
     * A dictionary that, when prepared, marks the page given.
     */
    static PDFDictionary marker(PDFPage page, String key) {
        return new PDFDictionary() {
            void prerender(FontResources resources) {
                page.put(key, PDFBoolean.TRUE);
            }
        };
    }

    @Test
    void stringFlagsInternalValuesIndirectMarksAndTheRegistryShowInTheFile() throws IOException {
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(100, 100);
        pdf.getPages().add(page);

        PDFString unicode = new PDFString("Ab", TextEncoding.UCS);
        unicode.setUnicode(true);
        page.put("U", unicode);
        PDFString contents = new PDFString(PDFObject.toBytes("decrypted"), PDFObject.toBytes("as stored"));
        contents.decrypt();
        page.put("C", contents);
        page.putInternal("DPI", new PDFNumber(300));
        PDFArray array = new PDFArray(1);
        array.add(new PDFNumber(7));
        array.makeIndirect();
        page.put("A", array);
        // The page is written before the resources it holds: only a registry prepared first
        // marks it. A replaced object is no longer prepared.
        pdf.getResources().addResource(page.put("R", marker(page, "Old")), page.getDictionary("R"));
        PDFDictionary marker = marker(page, "Prepared");
        pdf.getResources().addResource(page.put("R", marker), marker);

        String file = PDFObject.bytesToString(PDFWriterTest.render(pdf));
        assertTrue(file.contains("/U (\u00FE\u00FF\u0000A\u0000b)"), file);
        assertTrue(file.contains("/C (as stored)"), file);
        assertFalse(file.contains("/DPI"), file);
        Matcher m = Pattern.compile("/A (\\d+) 0 R").matcher(file);
        assertTrue(m.find(), file);
        assertTrue(file.contains(m.group(1) + " 0 obj\n[7]"), file);
        assertTrue(file.contains("/Prepared true"), file);
        assertFalse(file.contains("/Old"), file);
    }
}
