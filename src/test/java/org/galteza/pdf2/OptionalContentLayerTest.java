/*
 * Tests how OptionalContentDescriptor combines layer visibility with and, or and not. Also tests
 * how rendering rebuilds the OFF array of the default configuration from the enabled state of
 * layers. The first test uses descriptors with visibility expressions. The second uses descriptors
 * with a policy and a list of groups, over one layer made here and one typed from a dictionary in
 * the file's configuration.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OptionalContentLayerTest {

    @Test
    void descriptorCombinesLayers() {
        // Each descriptor's VE is [/Or layer], so each is on exactly when its one layer is. With B
        // off, and is off, or is on, and not of B is on.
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

    @Test
    void descriptorsOfPolicyAndGroupsOverLayersReadFromAFile() throws Exception {
        PDF pdf = new PDF();
        PDFDictionary config = new PDFDictionary(), properties = new PDFDictionary();
        properties.put("D", config);
        pdf.getTrailerDictionary("Root").put("OCProperties", properties);
        PDFDictionary read = new PDFDictionary("OCG");
        read.put("Name", new PDFString("B"));
        config.createArray("OFF", 1).add(read);
        // B is listed in OFF, so the typed layer starts disabled, which is what makes and false
        // below.
        OptionalContentLayer a = new OptionalContentLayer("A"), b = (OptionalContentLayer)pdf.typed(read);
        OptionalContentDescriptor da = new OptionalContentDescriptor(), db = new OptionalContentDescriptor(), dab = new OptionalContentDescriptor();
        da.put("P", PDFName.valueOf("AllOn"));
        da.put("OCGs", a);
        db.put("OCGs", b);
        // AnyOff over A and B is true while B is off, so its not is false. The VE printed below
        // shows AllOn written as /And and AnyOff as /Not of /And.
        dab.put("P", PDFName.valueOf("AnyOff"));
        dab.createArray("OCGs", 2).add(a);
        dab.getArray("OCGs").add(b);
        assertFalse(OptionalContentDescriptor.and(da, db).isEnabled());
        assertTrue(OptionalContentDescriptor.or(da, db).isEnabled());
        assertTrue(OptionalContentDescriptor.not(db).isEnabled());
        assertFalse(OptionalContentDescriptor.not(dab).isEnabled());
        assertEquals("((A) and (B))", OptionalContentDescriptor.and(da, db).getName());
        assertEquals("[/Or [/And A] [/Not [/And A B]]]", OptionalContentDescriptor.or(da, dab).getArray("VE").toString());

        PDFDictionary ocmd = new PDFDictionary("OCMD");
        ocmd.put("OCGs", b);
        pdf.typed(ocmd);
        config.getArray("OFF").set(0, b); // as the file's reference resolves once typed
        b.setEnabled(true);
        // Once B is enabled, rendering leaves OFF empty.
        pdf.render(new java.io.ByteArrayOutputStream());
        assertEquals(0, config.getArray("OFF").size());
        // A layer that no descriptor names
        OptionalContentLayer c = (OptionalContentLayer)pdf.typed(new PDFDictionary("OCG"));
        c.setEnabled(false);
        // A disabled layer is put in OFF even though no descriptor names it.
        pdf.render(new java.io.ByteArrayOutputStream());
        assertSame(c, config.getArray("OFF").get(0));
    }
}
