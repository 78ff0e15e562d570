/*
 * Parses an XDP document with a namespace-aware DOM parser, loads it through DataLoader and checks
 * the XFANode tree that comes back. It checks three things: the template version read from the
 * template namespace, the SOM path names built for template nodes, and the text values of data
 * nodes. child walks the firstChild/nextSibling chain, and the other xfa tests reuse it.
 */
package org.galteza.pdf2.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class DataLoaderTest {

    /**
     * Returns the first direct child with the given tag name, or null when none matches; only one
     * level is searched, so callers chain calls to go deeper.
     */
    static XFANode child(XFANode parent, String tag) {
        for (XFANode c = parent.firstChild; c != null; c = c.nextSibling)
            if (tag.equals(c.tagName))
                return c;
        return null;
    }

    @Test
    void loadsTemplateAndDataWithNamesPathsAndVersion() throws Exception {
        String xml = "<xdp:xdp xmlns:xdp='http://ns.adobe.com/xdp/'>"
            + "<template xmlns='http://www.xfa.org/schema/xfa-template/3.3/'>"
            + "<subform name='form1'><subform><field name='a'/></subform><field name='a'/><draw/></subform></template>"
            + "<xfa:datasets xmlns:xfa='http://www.xfa.org/schema/xfa-data/1.0/'><xfa:data>"
            + "<form1><a>one</a><a>two <b>bold</b></a></form1></xfa:data></xfa:datasets></xdp:xdp>";
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the DOM carries no namespace URIs for the xdp, template and
        // data elements.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        DataLoader.LoadResult r = DataLoader.load(doc.getDocumentElement());
        // The template namespace ends in "3.3/", and the loader reports that version as the number
        // 33.
        assertEquals(33, r.templateVersion);

        XFANode form1 = child(child(r.xfa, "template"), "subform");
        assertEquals("form1", form1.getName());
        XFANode inner = child(child(form1, "subform"), "field");
        XFANode second = child(form1, "field");
        // the unnamed subform is left out of the path, so both fields count as siblings
        assertEquals("xfa.template.form1.a", inner.getPathName(null));
        // The first field named a keeps a bare name, while the second gets the index [1].
        assertEquals("xfa.template.form1.a[1]", second.getPathName(null));
        // A draw with no name is named in the path by its tag, with a "#" prefix.
        assertEquals("xfa.template.form1.#draw", child(form1, "draw").getPathName(null));

        XFANode data = child(child(r.xfa, "datasets"), "data");
        // The XML has no whitespace between elements, so the second child of form1 is the second a
        // element.
        XFANode a2 = child(data, "form1").firstChild.nextSibling;
        assertEquals(XFANode.VALUE_KIND, a2.kind);
        // The value joins the text of the element with the text of its nested b child: "two " plus
        // "bold".
        assertEquals("two bold", a2.getValue());
        // setValue replaces that mixed content, and the read-back shows a single plain value.
        a2.setValue("three");
        assertEquals("three", a2.getValue());
    }
}
