package org.galteza.pdf2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An attribute of a {@link StructureNode}. Subclasses may work out the value each time it is read
 * by overriding {@link #getValue}.
 */
class StructureAttribute extends StructureNode implements org.w3c.dom.Attr {

    private String value;
    private StructureNode element;

    StructureAttribute(String name, String value) {
        super(name, null);
        this.value = value;
    }

    void setOwnerElement(StructureNode element) {
        this.element = element;
    }

    public short getNodeType() {
        return ATTRIBUTE_NODE;
    }

    public String getName() {
        return getNodeName();
    }

    public boolean getSpecified() {
        return true;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNodeValue() {
        return getValue();
    }

    public void setNodeValue(String value) {
        setValue(value);
    }

    public String getTextContent() {
        return getValue();
    }

    public Element getOwnerElement() {
        return element;
    }

    public Node getParentNode() {
        return null;
    }

    public Document getOwnerDocument() {
        return element == null ? null : element.getOwnerDocument();
    }

    public boolean isId() {
        return false;
    }
}
