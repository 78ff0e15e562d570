package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.Area;

import org.junit.jupiter.api.Test;

class RedactorTest {

    @Test
    void oneAreaForTwoPagesIsNotGrownByTheNextArea() {
        PDF pdf = new PDF();
        PDFPage p1 = new PDFPage("A4"), p2 = new PDFPage("A4");
        pdf.getPages().add(p1);
        pdf.getPages().add(p2);
        Redactor redactor = new Redactor();
        Area header = new Area(new Rectangle(0, 800, 595, 42));
        redactor.addArea(p1, header);
        redactor.addArea(p2, header);
        redactor.addArea(p1, new Area(new Rectangle(100, 100, 50, 50)));
        // The header still covers only itself, on page 2 too
        assertEquals(new Rectangle(0, 800, 595, 42), header.getBounds());
    }
}
