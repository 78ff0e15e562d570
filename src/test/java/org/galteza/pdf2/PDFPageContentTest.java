package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class PDFPageContentTest {

    @Test
    void drawFormMapsTheTransformedBBoxOntoTheRectangle() throws IOException {
        PDFPage page = new PDFPage(200, 200);
        PDFStream form = new PDFStream();
        form.put("BBox", new PDFArray(0, 0, 10, 20));
        form.put("Matrix", new PDFArray(0, 1, -1, 0, 0, 0));
        page.getContent().drawForm(form, 100, 50, 140, 60);
        page.flush();
        // The rotated BBox spans x -20..0, y 0..10; it is scaled by 2 and 1 and moved onto the rectangle
        assertEquals("q 2 0 0 1 140 50 cm /X1 Do Q\n", PDFWriterTest.text(page.getStream("Contents").getInputStream()));
    }
}
