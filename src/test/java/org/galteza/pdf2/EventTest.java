package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EventTest {

    @Test
    void keysOfEvents() {
        assertEquals("U", Event.getKey(Event.MOUSEUP));
        assertEquals("F", Event.getKey(Event.FORMAT));
        assertEquals("C", Event.getKey(Event.OTHERCHANGE));
        assertNull(Event.getKey(Event.OPEN));
    }

    @Test
    void fieldAndWidgetEventsAreApart() {
        assertTrue(Event.isFieldEvent(Event.FORMAT));
        assertFalse(Event.isWidgetEvent(Event.FORMAT));
        assertTrue(Event.isWidgetEvent(Event.MOUSEUP));
        assertFalse(Event.isFieldEvent(Event.MOUSEUP));
        assertFalse(Event.isFieldEvent(Event.OPEN));
    }
}
