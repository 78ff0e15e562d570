package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OptionalContentLayerTest {

    @Test
    void stateIsReadFromTheConfiguration() {
        PDFDictionary a = new PDFDictionary(), b = new PDFDictionary();
        PDFDictionary config = new PDFDictionary();
        config.createArray("OFF", 1).add(b);
        assertTrue(new OptionalContentLayer(a, config).isEnabled());
        assertFalse(new OptionalContentLayer(b, config).isEnabled());
    }

    @Test
    void updateListsAHiddenLayerAsOff() {
        PDFDictionary config = new PDFDictionary();
        OptionalContentLayer l = new OptionalContentLayer(new PDFDictionary(), config);
        l.setEnabled(false);
        l.update();
        assertSame(l, config.getArray("OFF").get(0));
        l.setEnabled(true);
        l.update();
        assertEquals(0, config.getArray("OFF").size());
    }

    @Test
    void descriptorCombinesLayers() {
        OptionalContentLayer a = new OptionalContentLayer("A"), b = new OptionalContentLayer("B");
        OptionalContentDescriptor da = new OptionalContentDescriptor(), db = new OptionalContentDescriptor();
        da.createArray("VE", 2).add(PDFName.valueOf("Or"));
        da.getArray("VE").add(a);
        db.createArray("VE", 2).add(PDFName.valueOf("Or"));
        db.getArray("VE").add(b);
        b.setEnabled(false);
        assertFalse(OptionalContentDescriptor.and(da, db).isEnabled());
        assertTrue(OptionalContentDescriptor.or(da, db).isEnabled());
        assertTrue(OptionalContentDescriptor.not(db).isEnabled());
        assertEquals("((A) and (B))", OptionalContentDescriptor.and(da, db).getName());
    }
}
