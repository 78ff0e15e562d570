package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class PDFWriterPrerenderTest {

    @Test
    void eachDictionaryIsPreparedBeforeItIsWritten() throws IOException {
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(100, 100) {
            void prerender(FontResources resources) {
                put("Prepared", PDFBoolean.TRUE);
            }
        };
        pdf.getPages().add(page);
        assertTrue(PDFObject.bytesToString(PDFWriterTest.render(pdf)).contains("/Prepared true"));
    }
}
