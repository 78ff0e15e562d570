package org.galteza.pdf2.viewer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.Action;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.junit.jupiter.api.Test;

class PageActionsTest {

    private static int page(DocumentPanel panel) {
        return panel.getViewport().getRenderingPage().getPageNumber();
    }

    private static void run(DocumentPanel panel, String name) {
        panel.getActionMap().get(name).actionPerformed(null);
    }

    @Test
    void pageActionsMoveBetweenPages() {
        PDF pdf = new PDF();
        for (int i=0;i<3;i++) {
            pdf.getPages().add(new PDFPage("A4"));
        }
        DocumentPanel panel = new DocumentPanel(null);
        panel.setPDF(pdf, "test.pdf");
        Action next = panel.getActionMap().get("nextPage");
        Action previous = panel.getActionMap().get("previousPage");

        assertEquals(1, page(panel));
        assertFalse(previous.isEnabled());
        run(panel, "nextPage");
        assertEquals(2, page(panel));
        run(panel, "lastPage");
        assertEquals(3, page(panel));
        assertFalse(next.isEnabled());
        run(panel, "nextPage");
        assertEquals(3, page(panel));
        run(panel, "previousPage");
        assertEquals(2, page(panel));
        assertTrue(previous.isEnabled());
        run(panel, "firstPage");
        assertEquals(1, page(panel));
    }
}
