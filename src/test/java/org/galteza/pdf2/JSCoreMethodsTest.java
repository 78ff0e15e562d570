/*
 * Tests the built-in form-field script functions run through the Nashorn handler. Each test gets a
 * fresh handler and document context, then builds a Format or Keystroke event that carries a
 * value. A script is run against the event, and the event's value or rc is checked afterwards.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JSCoreMethodsTest {

    NashornHandler handler;
    Object context;

    @BeforeEach
    void setUp() throws Exception {
        // The handler is initialised with the core methods before the document context is created,
        // here with no document.
        handler = new NashornHandler();
        handler.init(new JSCoreMethods());
        context = handler.createDocContext(null);
    }

    /**
     * willCommit separates a keystroke still in progress from a committed value, and the keystroke
     * checks accept different values in each case.
     */
    JSEvent run(String value, boolean willCommit, String script) {
        JSEvent e = new JSEvent("Field", "Format", null, null, value);
        e.willCommit = willCommit;
        handler.runEvent(context, e, script, null);
        return e;
    }

    @Test
    void numberFormat() {
        // Both calls keep 2 decimals. The second call's other arguments switch to dot-grouped
        // thousands and a comma decimal, put the negative value in parentheses, and add ' EUR'
        // after the digits.
        assertEquals("1,234.50", run("1234.5", false, "AFNumber_Format(2, 0, 0, 0, '', true)").getValue());
        assertEquals("(1.234,50 EUR)", run("-1234.5", false, "AFNumber_Format(2, 2, 2, 0, ' EUR', false)").getValue());
    }

    @Test
    void specialFormat() {
        // Style 2 turns ten digits into a phone number and drops the dots, while style 1 puts a
        // hyphen after the first five digits.
        assertEquals("(555) 123-4567", run("555.123.4567", false, "AFSpecial_Format(2)").getValue());
        assertEquals("01234-5678", run("12345678", false, "AFSpecial_Format(1)").getValue());
    }

    @Test
    void specialKeystrokeRejectsAnIncompleteZipOnCommit() {
        // Four digits are accepted while typing but rejected on commit under style 0.
        assertTrue(run("1234", false, "AFSpecial_Keystroke(0)").rc);
        assertFalse(run("1234", true, "AFSpecial_Keystroke(0)").rc);
    }

    @Test
    void mergeChangePutsTheChangeInPlaceOfTheSelection() {
        JSEvent e = new JSEvent("Field", "Keystroke", null, null, "abcdef");
        e.change = "XY";
        // The selection from 2 to 4 covers "cd", so "XY" takes its place.
        e.selStart = 2;
        e.selEnd = 4;
        handler.runEvent(context, e, "event.value = AFMergeChange(event)", null);
        assertEquals("abXYef", e.getValue());
    }

    @Test
    void dateFormat() {
        // Month and day are padded to two digits, and an impossible date gives an empty value.
        assertEquals("03/05/2024", run("3/5/2024", false, "AFDate_FormatEx('mm/dd/yyyy')").getValue());
        assertEquals("", run("13/45/2024", false, "AFDate_FormatEx('mm/dd/yyyy')").getValue());
    }

    @Test
    void scriptsSeeTheApp() {
        assertEquals("BFOViewer", run("", false, "event.value = app.viewerType").getValue());
    }
}
