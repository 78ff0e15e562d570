package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OptionalContentLayerTest {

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
