/*
 * Tests that FDF reads form field values from an FDF file given as text, and that it rejects a
 * file whose root has no FDF entry.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FDFTest {

    @Test
    void readsFieldValuesByFullName() throws IOException {
        String s = "%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ << /T (name) /V (Jo) >> "
            + "<< /T (address) /Kids [ << /T (town) /V (Bath) >> 2 0 R ] >> ] >> >>\nendobj\n"
            + "2 0 obj\n<< /T (agree) /V /Yes >>\nendobj\n"
            + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
        Map<String,String> v = new FDF(new ByteArrayInputStream(PDFObject.toBytes(s))).getFieldValues();
        assertEquals("Jo", v.get("name"));
        assertEquals("Bath", v.get("address.town"));
        // The kid reached through the indirect reference 2 0 R is also named under its parent, and
        // its name value /Yes comes back as the text Yes.
        assertEquals("Yes", v.get("address.agree"));
        assertEquals(3, v.size());
    }

    @Test
    void refusesAFileWithoutFDF() {
        String s = "%FDF-1.2\n1 0 obj\n<< >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n";
        assertThrows(IOException.class, () -> new FDF(new ByteArrayInputStream(PDFObject.toBytes(s))));
    }
}
