package org.galteza.pdf2.viewer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.feature.Save;
import org.junit.jupiter.api.Test;

class PageActionsTest {

    private static int page(DocumentPanel panel) {
        return panel.getViewport().getRenderingPage().getPageNumber();
    }

    private static void run(DocumentPanel panel, String name) {
        panel.getActionMap().get(name).actionPerformed(null);
    }

    /**
     * Press a key with the focus in the given component.
     */
    private static void press(JComponent c, int key) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(c, new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    void pageActionsMoveBetweenPages() {
        PDF pdf = new PDF();
        for (int i=0;i<3;i++) {
            pdf.getPages().add(new PDFPage("A4"));
        }
        Save save = new Save();
        List features = new ArrayList();
        features.add(save);
        PDFViewer viewer = new PDFViewer(features);
        Action saveAction = (Action)save.createActionListener();
        assertFalse(saveAction.isEnabled());
        viewer.loadPDF(pdf, "test.pdf");
        DocumentPanel panel = viewer.getActiveDocumentPanel();
        assertTrue(saveAction.isEnabled());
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

        // The keys reach the page actions with the focus in the split pane or in the page area
        JComponent pages = (JComponent)panel.getViewport().getComponent(0);
        press(panel.splitPane, KeyEvent.VK_END);
        assertEquals(3, page(panel));
        press(pages, KeyEvent.VK_PAGE_UP);
        assertEquals(2, page(panel));
        press(pages, KeyEvent.VK_PAGE_DOWN);
        assertEquals(3, page(panel));
        press(panel.splitPane, KeyEvent.VK_HOME);
        assertEquals(1, page(panel));
        // and on a scroll bar
        JComponent bar = ((JScrollPane)pages).getVerticalScrollBar();
        press(bar, KeyEvent.VK_END);
        assertEquals(3, page(panel));
        press(bar, KeyEvent.VK_PAGE_UP);
        assertEquals(2, page(panel));
        press(bar, KeyEvent.VK_HOME);
        assertEquals(1, page(panel));
        press(bar, KeyEvent.VK_PAGE_DOWN);
        assertEquals(2, page(panel));

        run(panel, "viewerOff");
        assertFalse(saveAction.isEnabled());
        run(panel, "viewerOn");
        assertTrue(saveAction.isEnabled());
    }
}
