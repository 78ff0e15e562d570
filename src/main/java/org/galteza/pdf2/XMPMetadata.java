package org.galteza.pdf2;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XMP metadata of a document, read from its Metadata stream, with its properties found by
 * their prefixed names such as "dc:title" or "pdfaid:part".
 */
final class XMPMetadata {

    private final Document doc;

    /**
     * Read the XMP packet of a Metadata stream. A stream that is not well-formed XML gives
     * metadata with no properties.
     */
    XMPMetadata(PDFStream stream) {
        Document d = null;
        try {
            InputStream in = stream.getInputStream();
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                f.setFeature("http://xml.org/sax/features/external-general-entities", false);
                f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                d = f.newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            PDF.warning("XMP", "Metadata could not be read: " + e);
        }
        this.doc = d;
    }

    /**
     * Return the value of a property of any rdf:Description, as an element or an attribute.
     * For an rdf:Alt the default language entry (or the first) is returned; for an rdf:Seq or
     * rdf:Bag the entries are joined with ", ". Returns null if the property is not set.
     */
    String getValue(String key) {
        if (doc == null) {
            return null;
        }
        NodeList descs = doc.getElementsByTagName("rdf:Description");
        for (int i=0;i<descs.getLength();i++) {
            Element desc = (Element)descs.item(i);
            if (desc.hasAttribute(key)) {
                return desc.getAttribute(key);
            }
            for (Node n=desc.getFirstChild();n != null;n=n.getNextSibling()) {
                if (n instanceof Element && n.getNodeName().equals(key)) {
                    return valueOf((Element)n);
                }
            }
        }
        return null;
    }

    private static String valueOf(Element e) {
        for (Node n=e.getFirstChild();n != null;n=n.getNextSibling()) {
            if (n instanceof Element) {
                String name = n.getNodeName();
                NodeList items = ((Element)n).getElementsByTagName("rdf:li");
                if (name.equals("rdf:Alt")) {
                    for (int i=0;i<items.getLength();i++) {
                        NamedNodeMap attrs = items.item(i).getAttributes();
                        Node lang = attrs == null ? null : attrs.getNamedItem("xml:lang");
                        if (lang != null && lang.getNodeValue().equals("x-default")) {
                            return items.item(i).getTextContent();
                        }
                    }
                    return items.getLength() == 0 ? "" : items.item(0).getTextContent();
                } else if (name.equals("rdf:Seq") || name.equals("rdf:Bag")) {
                    StringBuilder sb = new StringBuilder();
                    for (int i=0;i<items.getLength();i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(items.item(i).getTextContent());
                    }
                    return sb.toString();
                }
            }
        }
        return e.getTextContent();
    }

    /**
     * Record in the profile that the document has XMP metadata.
     */
    void updateProfile(OutputProfile profile) {
        profile.addFeature(OutputProfile.Feature.XMPMetaData);
    }
}
