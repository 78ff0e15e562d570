package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

class StructureNodeTest {

    @Test
    void buildsATreeOfElementsAndText() {
        TaggedDocument doc = new TaggedDocument(null);
        Element root = doc.createElement("Document");
        doc.appendChild(root);
        Element p = doc.createElement("P");
        root.appendChild(p);
        Text t = doc.createTextNode("Hello");
        p.appendChild(t);
        assertSame(root, doc.getDocumentElement());
        assertSame(doc, p.getOwnerDocument());
        StructureNode loose = new StructureNode("Figure", null);
        doc.appendChild(loose);
        assertSame(doc, loose.getOwnerDocument());
        assertSame(p, root.getElementsByTagName("P").item(0));
        assertEquals("Hello", root.getTextContent());
        assertSame(root, p.getParentNode());
        assertNull(p.getNextSibling());
    }

    @Test
    void attributeValueCanBeWorkedOutWhenRead() {
        final int[] n = { 0 };
        StructureNode e = new StructureNode("Figure", null);
        e.setAttributeNode(new StructureAttribute("count", null) {
            public String getValue() {
                return Integer.toString(++n[0]);
            }
        });
        assertEquals("1", e.getAttribute("count"));
        assertEquals("2", e.getAttribute("count"));
    }

    @Test
    void writeStructureBuildsStructElems() {
        TaggedDocument doc = new TaggedDocument(null);
        StructureNode root = (StructureNode)doc.createElement("Document");
        StructureNode p = (StructureNode)doc.createElement("P");
        root.appendChild(p);
        root.writeStructure(doc);
        assertEquals("Document", root.map.getName("S").getValue());
        assertSame(p.map, root.map.getArray("K").get(0));
        assertSame(root.map, p.map.get("P"));
        assertNull(p.map.get("K"));
    }

    @Test
    void outlineJoinsTheTextQuads() {
        StructureNode p = new StructureNode("P", null);
        TextStructureNode t = new TextStructureNode();
        t.appendText("A", null, new float[] { 0, 0, 0, 10, 10, 10, 10, 0 }, false);
        p.appendChild(t);
        assertEquals(new java.awt.geom.Rectangle2D.Double(0, 0, 10, 10), p.getOutline().getBounds2D());
        assertEquals(Node.TEXT_NODE, t.getNodeType());
    }
}
