/*
 * Builds a form whose template fields bind to data either by name or by an explicit dataRef, runs
 * Merge.merge and checks the map it returns from template nodes to the data nodes they bound to.
 * The field named missing has no matching data.
 */
package org.galteza.pdf2.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MergeTest {

    static final String XFA = "<xdp:xdp xmlns:xdp='http://ns.adobe.com/xdp/'>"
        + "<template xmlns='http://www.xfa.org/schema/xfa-template/3.3/'>"
        + "<subform name='form1'><field name='name'/>"
        + "<field name='mail'><bind match='dataRef' ref='$record.info.email'/></field>"
        + "<field name='missing'/></subform></template>"
        + "<xfa:datasets xmlns:xfa='http://www.xfa.org/schema/xfa-data/1.0/'><xfa:data>"
        + "<form1><name>Ann</name><info><email>ann@example.org</email></info></form1>"
        + "</xfa:data></xfa:datasets></xdp:xdp>";

    @Test
    void bindsTemplateToDataByNameAndByRef() throws Exception {
        // Uses the shared loader from SOMParserTest, which returns only the xfa root.
        XFANode xfa = SOMParserTest.load(XFA);
        XFANode form1 = DataLoaderTest.child(DataLoaderTest.child(xfa, "template"), "subform");
        Map<XFANode, XFANode> map = Merge.merge(xfa);

        // The root subform form1 binds to the data element of the same name.
        assertEquals("form1", map.get(form1).getTagName());
        XFANode name = null, mail = null, missing = null;
        for (XFANode c = form1.firstChild; c != null; c = c.nextSibling) {
            if ("name".equals(c.getName())) name = c;
            if ("mail".equals(c.getName())) mail = c;
            if ("missing".equals(c.getName())) missing = c;
        }
        assertEquals("Ann", map.get(name).getValue());
        // No data element is named mail, so this value can only come through the bind ref
        // $record.info.email to the nested email element.
        assertEquals("ann@example.org", map.get(mail).getValue());
        // A field with no data gets no entry at all, not even one mapped to null.
        assertFalse(map.containsKey(missing));
    }
}
