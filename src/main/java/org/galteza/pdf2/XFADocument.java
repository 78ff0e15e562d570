package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galteza.pdf2.xfa.DataLoader;
import org.galteza.pdf2.xfa.Merge;
import org.galteza.pdf2.xfa.XFANode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The XFA of a {@link Form}: its XML, the tree of template and data nodes built from it,
 * and the map from template nodes to the data nodes they are bound to.
 */
class XFADocument {

    private final Document document;
    private XFANode template;
    private Map<XFANode,XFANode> bindings;

    /**
     * Read the XFA packets of the form as one XML document and merge its template with its data.
     */
    XFADocument(Form form) throws Exception {
        InputStream in = form.getXFAElement(null);
        try {
            document = newFactory().newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
        load();
    }

    private static DocumentBuilderFactory newFactory() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory;
    }

    private void load() {
        bindings = Merge.merge(DataLoader.load(document.getDocumentElement()).xfa);
        template = null;
        for (Iterator<XFANode> i = bindings.keySet().iterator(); template == null && i.hasNext();) {
            XFANode node = i.next();
            if ("template".equals(node.getTagName())) {
                template = node;
            }
        }
    }

    private Element getDatasets() {
        return (Element)document.getDocumentElement().getElementsByTagNameNS(DataLoader.DATASETS_NS, "datasets").item(0);
    }

    /**
     * Return the SOM path that a form field name, such as "form1[0].#subform[0].a[0]", stands
     * for: unnamed subforms and "[0]" indices are left out.
     */
    private static String toPath(String name) {
        StringBuilder sb = new StringBuilder();
        String[] parts = name.split("\\.");
        for (int i=0;i<parts.length;i++) {
            String part = parts[i];
            if (!part.startsWith("#")) {
                if (part.endsWith("[0]")) {
                    part = part.substring(0, part.length()-3);
                }
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Return the template field with the given form field name, or null.
     */
    private XFANode getField(String name) {
        String path = toPath(name);
        for (XFANode field : bindings.keySet()) {
            if ("field".equals(field.getTagName()) && path.equals(field.getPathName(template))) {
                return field;
            }
        }
        return null;
    }

    /**
     * Set the data bound to the template field with the given form field name. Nothing is set if
     * the field is bound to no data.
     */
    void setFieldValue(String name, String value) {
        String path = toPath(name);
        for (Map.Entry<XFANode,XFANode> e : bindings.entrySet()) {
            XFANode field = e.getKey();
            if ("field".equals(field.getTagName()) && path.equals(field.getPathName(template))) {
                e.getValue().setValue(value);
            }
        }
    }

    /**
     * Return the value of the data bound to the template field with the given form field name,
     * or null if it is bound to none.
     */
    String getString(String name) {
        XFANode field = getField(name);
        XFANode data = field == null ? null : bindings.get(field);
        return data == null ? null : data.getValue();
    }

    /**
     * Return the barcode element of the template field with the given form field name: its
     * "ui" child's "barcode" child, or null if the field is not a barcode field.
     */
    Element get(String name) {
        XFANode field = getField(name);
        Element ui = field == null ? null : child(field.getXMLNode(), "ui");
        return ui == null ? null : child(ui, "barcode");
    }

    private static Element child(Node parent, String name) {
        for (Node n=parent.getFirstChild();n!=null;n=n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element)n;
            }
        }
        return null;
    }

    /**
     * Replace the datasets packet with the given XML, whose root is an xfa:datasets element,
     * and merge the template with the new data.
     */
    void setDatasets(InputSource source) throws Exception {
        Document d = newFactory().newDocumentBuilder().parse(source);
        Node datasets = document.importNode(d.getDocumentElement(), true);
        Element old = getDatasets();
        if (old != null) {
            old.getParentNode().replaceChild(datasets, old);
        } else {
            document.getDocumentElement().appendChild(datasets);
        }
        load();
    }

    /**
     * Return the datasets packet as a new stream of XML, for the form's XFA array.
     */
    PDFStream toStream() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(getDatasets()), new StreamResult(out));
            PDFStream stream = new PDFStream();
            PDFStreamWriter w = new PDFStreamWriter(stream);
            w.write(out.toByteArray());
            w.close();
            return stream;
        } catch (Exception e) {
            throw PDFObject.wrapException(e);
        }
    }
}
