package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PDFDictionaryModifiedTest {

    @Test
    void aKeyIsModifiedOncePutOrRemovedUntilCleared() {
        PDFDictionary d = new PDFDictionary();
        assertFalse(d.isModified("V"));
        d.put("V", new PDFNumber(1));
        assertTrue(d.isModified("V"));
        d.clearModified("V");
        assertFalse(d.isModified("V"));
        d.remove("V");
        assertTrue(d.isModified("V"));
    }
}
