package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * The structure tree of a tagged PDF, seen as a DOM Document. It also collects the
 * {@link OutputProfile.Feature}s found in the tree while it is validated, with the nodes they
 * were found on.
 */
class TaggedDocument extends StructureNode implements Document {

    private final PDF pdf;
    private final Map<OutputProfile.Feature,List<Node>> reports = new LinkedHashMap<OutputProfile.Feature,List<Node>>();

    TaggedDocument(PDF pdf) {
        super("#document", null);
        this.pdf = pdf;
        setOwnerDocument(this);
    }

    /**
     * Return the PDF this structure tree belongs to.
     */
    PDF getPDF() {
        return pdf;
    }

    /**
     * Report a feature found on a node of the tree.
     * @param node the node the feature was found on
     * @param feature the feature
     * @param message a description of what was found
     */
    void report(Node node, OutputProfile.Feature feature, String message) {
        List<Node> nodes = reports.get(feature);
        if (nodes == null) {
            reports.put(feature, nodes = new ArrayList<Node>());
        }
        nodes.add(node);
    }

    /**
     * Return true if the feature has been reported on any node.
     */
    boolean isReported(OutputProfile.Feature feature) {
        return reports.containsKey(feature);
    }

    private static DOMException unsupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not supported");
    }

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    public Document getOwnerDocument() {
        return null;
    }

    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        throw unsupported();
    }

    public Element getDocumentElement() {
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element)n;
            }
        }
        return null;
    }

    public Element createElement(String name) {
        StructureNode node = new StructureNode(name, null);
        node.setOwnerDocument(this);
        return node;
    }

    public DocumentFragment createDocumentFragment() {
        throw unsupported();
    }

    public Text createTextNode(String data) {
        TextStructureNode node = new TextStructureNode();
        node.setOwnerDocument(this);
        node.appendText(data, null, null, false);
        return node;
    }

    public Comment createComment(String data) {
        throw unsupported();
    }

    public CDATASection createCDATASection(String data) {
        throw unsupported();
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        throw unsupported();
    }

    public Attr createAttribute(String name) {
        return new StructureAttribute(name, "");
    }

    public EntityReference createEntityReference(String name) {
        throw unsupported();
    }

    public Node importNode(Node node, boolean deep) {
        throw unsupported();
    }

    public Element createElementNS(String ns, String name) {
        return createElement(name);
    }

    public Attr createAttributeNS(String ns, String name) {
        return createAttribute(name);
    }

    public Element getElementById(String id) {
        return null;
    }

    public String getInputEncoding() {
        return null;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean standalone) {
        throw unsupported();
    }

    public String getXmlVersion() {
        return "1.0";
    }

    public void setXmlVersion(String version) {
        throw unsupported();
    }

    public boolean getStrictErrorChecking() {
        return true;
    }

    public void setStrictErrorChecking(boolean strict) {
    }

    public String getDocumentURI() {
        return null;
    }

    public void setDocumentURI(String uri) {
    }

    public Node adoptNode(Node node) {
        throw unsupported();
    }

    public DOMConfiguration getDomConfig() {
        throw unsupported();
    }

    public void normalizeDocument() {
    }

    public Node renameNode(Node node, String ns, String name) {
        throw unsupported();
    }
}
