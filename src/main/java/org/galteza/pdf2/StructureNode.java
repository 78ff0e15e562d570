package org.galteza.pdf2;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galteza.util.SimplePath;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * An element of the structure tree of a tagged PDF, seen as a DOM Element. The tree can be read
 * and built, but nodes can't be renamed or cloned and namespaces are not used.
 */
class StructureNode implements Element {

    /**
     * The dictionary that stands for this node in the PDF, or null until it is written.
     */
    PDFDictionary map;

    private final String name;
    private final PageContent pagecontent;
    private final Map<String,StructureAttribute> attributes = new LinkedHashMap<String,StructureAttribute>();
    private final List<Node> children = new ArrayList<Node>();
    private Map<String,Object> userdata;
    private StructureNode parent;
    private Document owner;

    /**
     * Create a node with no name, for a node type that names itself.
     */
    StructureNode() {
        this(null, null);
    }

    /**
     * @param name the element name
     * @param pagecontent the content this node marks, or null
     */
    StructureNode(String name, PageContent pagecontent) {
        this.name = name;
        this.pagecontent = pagecontent;
    }

    /**
     * Return the content this node marks, or null.
     */
    PageContent getPageContent() {
        return pagecontent;
    }

    /**
     * Set the document this node belongs to.
     */
    void setOwnerDocument(Document owner) {
        this.owner = owner;
    }

    /**
     * Build the PDF dictionary for this node and its children.
     */
    void writeStructure(TaggedDocument doc) {
        if (map == null) {
            map = new PDFDictionary("StructElem");
        }
        map.put("S", PDFName.valueOf(getNodeName()));
        PDFArray kids = new PDFArray(children.size());
        for (Node n : children) {
            if (n instanceof StructureNode) {
                StructureNode kid = (StructureNode)n;
                kid.writeStructure(doc);
                if (kid.map != null) {
                    // Marked-content and object references take no parent entry
                    if (PDFName.valueOf("StructElem").equals(kid.map.get("Type"))) {
                        kid.map.put("P", map);
                    }
                    kids.add(kid.map);
                }
            }
        }
        map.put("K", kids.isEmpty() ? null : kids);
    }

    /**
     * Check this node and its children against the document's output profile.
     * @param artifact true if the node is within an artifact
     */
    void validate(TaggedDocument doc, boolean artifact, OutputProfiler profiler) {
        for (Node n : children) {
            if (n instanceof StructureNode) {
                ((StructureNode)n).validate(doc, artifact, profiler);
            }
        }
    }

    /**
     * Return the outline of the content this node covers: the outlines of its children joined,
     * or null if none of them has one.
     */
    SimplePath getOutline() {
        SimplePath path = null;
        for (Node n : children) {
            SimplePath kid = n instanceof TextStructureNode ? ((TextStructureNode)n).getPath() : n instanceof StructureNode ? ((StructureNode)n).getOutline() : null;
            if (kid != null) {
                if (path == null) {
                    path = new SimplePath();
                }
                double[] c = new double[6];
                for (PathIterator i = kid.getPathIterator(null); !i.isDone(); i.next()) {
                    int type = i.currentSegment(c);
                    if (type == PathIterator.SEG_MOVETO) {
                        path.moveTo(c[0], c[1]);
                    } else if (type == PathIterator.SEG_LINETO) {
                        path.lineTo(c[0], c[1]);
                    } else if (type == PathIterator.SEG_CLOSE) {
                        path.closePath();
                    }
                }
            }
        }
        return path;
    }

    private static DOMException unsupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not supported");
    }

    // Node

    public String getNodeName() {
        return name;
    }

    public String getNodeValue() {
        return null;
    }

    public void setNodeValue(String value) {
    }

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public Node getParentNode() {
        return parent;
    }

    public NodeList getChildNodes() {
        return new NodeList() {
            public Node item(int i) {
                return i >= 0 && i < children.size() ? children.get(i) : null;
            }
            public int getLength() {
                return children.size();
            }
        };
    }

    public Node getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public Node getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    public Node getPreviousSibling() {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this);
        return i > 0 ? parent.children.get(i - 1) : null;
    }

    public Node getNextSibling() {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this);
        return i + 1 < parent.children.size() ? parent.children.get(i + 1) : null;
    }

    public NamedNodeMap getAttributes() {
        final List<StructureAttribute> list = new ArrayList<StructureAttribute>(attributes.values());
        return new NamedNodeMap() {
            public Node getNamedItem(String name) {
                return attributes.get(name);
            }
            public Node setNamedItem(Node arg) {
                return setAttributeNode((Attr)arg);
            }
            public Node removeNamedItem(String name) {
                Attr a = attributes.get(name);
                if (a == null) {
                    throw new DOMException(DOMException.NOT_FOUND_ERR, name);
                }
                return removeAttributeNode(a);
            }
            public Node item(int i) {
                return i >= 0 && i < list.size() ? list.get(i) : null;
            }
            public int getLength() {
                return list.size();
            }
            public Node getNamedItemNS(String ns, String name) {
                return getNamedItem(name);
            }
            public Node setNamedItemNS(Node arg) {
                return setNamedItem(arg);
            }
            public Node removeNamedItemNS(String ns, String name) {
                return removeNamedItem(name);
            }
        };
    }

    public Document getOwnerDocument() {
        for (StructureNode n = this; n != null; n = n.parent) {
            if (n.owner != null) {
                return n.owner;
            }
        }
        return null;
    }

    public Node insertBefore(Node child, Node ref) {
        if (!(child instanceof StructureNode)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Not a structure node");
        }
        StructureNode kid = (StructureNode)child;
        if (kid.parent != null) {
            kid.parent.removeChild(kid);
        }
        int i = ref == null ? children.size() : children.indexOf(ref);
        if (i < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Not a child");
        }
        children.add(i, kid);
        kid.parent = this;
        return kid;
    }

    public Node replaceChild(Node child, Node old) {
        insertBefore(child, old);
        return removeChild(old);
    }

    public Node removeChild(Node old) {
        if (!children.remove(old)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Not a child");
        }
        ((StructureNode)old).parent = null;
        return old;
    }

    public Node appendChild(Node child) {
        return insertBefore(child, null);
    }

    public boolean hasChildNodes() {
        return !children.isEmpty();
    }

    public Node cloneNode(boolean deep) {
        throw unsupported();
    }

    public void normalize() {
    }

    public boolean isSupported(String feature, String version) {
        return false;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public void setPrefix(String prefix) {
        throw unsupported();
    }

    public String getLocalName() {
        return getNodeName();
    }

    public boolean hasAttributes() {
        return !attributes.isEmpty();
    }

    public String getBaseURI() {
        return null;
    }

    public short compareDocumentPosition(Node other) {
        throw unsupported();
    }

    public String getTextContent() {
        StringBuilder sb = new StringBuilder();
        for (Node n : children) {
            sb.append(n.getTextContent());
        }
        return sb.toString();
    }

    public void setTextContent(String text) {
        throw unsupported();
    }

    public boolean isSameNode(Node other) {
        return this == other;
    }

    public String lookupPrefix(String ns) {
        return null;
    }

    public boolean isDefaultNamespace(String ns) {
        return ns == null;
    }

    public String lookupNamespaceURI(String prefix) {
        return null;
    }

    public boolean isEqualNode(Node other) {
        return this == other;
    }

    public Object getFeature(String feature, String version) {
        return null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        if (userdata == null) {
            userdata = new HashMap<String,Object>();
        }
        return data == null ? userdata.remove(key) : userdata.put(key, data);
    }

    public Object getUserData(String key) {
        return userdata == null ? null : userdata.get(key);
    }

    // Element

    public String getTagName() {
        return getNodeName();
    }

    public String getAttribute(String name) {
        Attr a = attributes.get(name);
        return a == null ? "" : a.getValue();
    }

    public void setAttribute(String name, String value) {
        setAttributeNode(new StructureAttribute(name, value));
    }

    public void removeAttribute(String name) {
        StructureAttribute a = attributes.remove(name);
        if (a != null) {
            a.setOwnerElement(null);
        }
    }

    public Attr getAttributeNode(String name) {
        return attributes.get(name);
    }

    public Attr setAttributeNode(Attr attr) {
        if (!(attr instanceof StructureAttribute)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Not a structure attribute");
        }
        StructureAttribute a = (StructureAttribute)attr;
        a.setOwnerElement(this);
        StructureAttribute old = attributes.put(a.getName(), a);
        if (old != null && old != a) {
            old.setOwnerElement(null);
        }
        return old;
    }

    public Attr removeAttributeNode(Attr attr) {
        if (attributes.get(attr.getName()) != attr) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, attr.getName());
        }
        removeAttribute(attr.getName());
        return attr;
    }

    public NodeList getElementsByTagName(String name) {
        final List<Node> list = new ArrayList<Node>();
        collect(name, list);
        return new NodeList() {
            public Node item(int i) {
                return i >= 0 && i < list.size() ? list.get(i) : null;
            }
            public int getLength() {
                return list.size();
            }
        };
    }

    private void collect(String name, List<Node> list) {
        for (Node n : children) {
            if (n.getNodeType() == ELEMENT_NODE) {
                if ("*".equals(name) || name.equals(n.getNodeName())) {
                    list.add(n);
                }
                ((StructureNode)n).collect(name, list);
            }
        }
    }

    public String getAttributeNS(String ns, String name) {
        return getAttribute(name);
    }

    public void setAttributeNS(String ns, String name, String value) {
        setAttribute(name, value);
    }

    public void removeAttributeNS(String ns, String name) {
        removeAttribute(name);
    }

    public Attr getAttributeNodeNS(String ns, String name) {
        return getAttributeNode(name);
    }

    public Attr setAttributeNodeNS(Attr attr) {
        return setAttributeNode(attr);
    }

    public NodeList getElementsByTagNameNS(String ns, String name) {
        return getElementsByTagName(name);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public boolean hasAttributeNS(String ns, String name) {
        return hasAttribute(name);
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) {
        throw unsupported();
    }

    public void setIdAttributeNS(String ns, String name, boolean isId) {
        throw unsupported();
    }

    public void setIdAttributeNode(Attr attr, boolean isId) {
        throw unsupported();
    }

    public String toString() {
        return "<" + getNodeName() + ">";
    }
}
