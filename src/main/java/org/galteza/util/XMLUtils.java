/*
 * Parses XML into DOM documents and writes DOM documents back out as text. getXMLReader tries a
 * series of SAX reader sources in a fixed order, and each getDocument builds a namespace-aware
 * DocumentBuilder with external-entity features turned off and a handler that ignores parse
 * errors. Each write method tries the JAXP Transformer first. If that throws anything other than
 * IOException, it falls back to writeNode, a recursive writer that keeps a stack of
 * prefix-to-namespace maps with one entry pushed per element, so it declares a namespace only
 * where one is not already in scope.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Various XML-based utilities. 
 */
public final class XMLUtils {

    // Suppress warnings for some XML reader/parser inadequacies
    private static class SilentErrorHandler implements ErrorHandler {
        /**
         * Every callback returns normally, so errors and warnings are not rethrown by this
         * handler.
         */
        public void error(SAXParseException e) {}
        public void fatalError(SAXParseException e) {}
        public void warning(SAXParseException e) {}
    }

    /**
     * writeNode skips attributes in this namespace when it decides which namespace declarations to
     * add.
     */
    public static final String NS_XML = decodeStrings(toXorChars(""));

    /**
     * Attributes in this namespace are recorded as in-scope declarations, and writeNode creates
     * its own declaration attributes in it.
     */
    public static final String NS_XMLNS = decodeStrings(toXorChars(""));

    /**
     * Methods index this table by position: messages, a system property name, reader class names
     * and the markup pieces used by writeNode.
     */
    private static final String[] strings;
    static {
        // Each entry is built once at class load and interned. Inserting an entry would shift
        // every later index used below.
        strings = new String[]{
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
            decodeStrings(toXorChars("")),
        }; 
    }
    
    private XMLUtils() {} // Not instantiable

    /**
     * Attempt to load an XMLReader from various implementations, trying each in turn
     * until one works. If none can be loaded a SAXException is thrown.
     */
    public static XMLReader getXMLReader() throws SAXException {
        XMLReader r = null;
        // The factory default is tried only when the system property named by strings[2] is set.
        // Every attempt catches Throwable, so a missing class or linkage error just moves on to
        // the next source.
        if (System.getProperty(strings[2])!=null) try {
            r = XMLReaderFactory.createXMLReader();
        } catch (Throwable e) {}
        if (r==null) try {
            r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        } catch (Throwable e) {}
        if (r==null) try {
            // The last two attempts ask XMLReaderFactory for named reader classes.
            r = XMLReaderFactory.createXMLReader(strings[3]);
        } catch (Throwable e) {}
        if (r==null) try {
            r = XMLReaderFactory.createXMLReader(strings[4]);
        } catch (Throwable e) {}
        // Reached only when all four attempts left r null.
        if (r==null)
            throw new SAXException(strings[1]);
        return r;
    }

    /**
     * Read an XML document from a Reader, using the first available XML parser and suppressing
     * parse errors. 
     */
    public static Document getDocument(Reader r) throws SAXException,IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness fills in getNamespaceURI and getLocalName, which writeNode relies
        // on.
        dbf.setNamespaceAware(true);
        // Factory settings apply to builders created afterwards, so this must run before
        // newDocumentBuilder.
        disableExternalEntities(dbf);
        Document doc;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new SilentErrorHandler());
            doc = db.parse(new InputSource(r));
        } catch (ParserConfigurationException e) {
            // Wrapping the configuration failure means callers handle only the two declared
            // exception types. The message is strings[0] followed by the exception text.
            throw new SAXException(strings[0] + e);
        }
        return doc;
    }

    /**
     * Read an XML document from an InputStream, using the first available XML parser and suppressing
     * parse errors. 
     */
    public static Document getDocument(InputStream in) throws SAXException,IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        disableExternalEntities(dbf);
        Document doc;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The byte stream is passed on unwrapped, so the parser itself works out the character
            // encoding.
            InputSource is = new InputSource(in);
            db.setErrorHandler(new SilentErrorHandler());
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            throw new SAXException(strings[0] + e);
        }
        return doc;
    }

    // Stop the parser from loading external entities and DTDs; parsers that
    // don't support a feature are left as they are
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd",
        };
        for (int i=0;i<features.length;i++) {
            try {
                // setFeature throws for a feature the factory does not support. Catching it here
                // lets the remaining features still be tried.
                dbf.setFeature(features[i], false);
            } catch (Throwable e) {}
        }
    }

    public static Document newDocument() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            // Nothing is parsed here, so no entity features are set.
            return dbf.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(strings[0] + e); // Should never happen
        }
    }

    /**
     * Write a <code>Document</code> into the specified <code>Writer</code>. If it's possible, use
     * the JAXP transformer, otherwise fall back to a generic method that writes using core classes.
     */
    public static void write(Document doc,Writer w) throws IOException {
        try {
            // Only the document element is passed as the source, so nodes outside it are not
            // handed to the transformer.
            DOMSource src = new DOMSource(doc.getDocumentElement());
            StreamResult res = new StreamResult(w);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.transform(src, res);
        } catch (Throwable e) {
            // Any other failure, including transformer setup errors, falls back to writeNode
            // starting at the Document node, which writes its own header. The writer is flushed
            // but left open.
            if (e instanceof IOException)
                throw (IOException)e;
            writeNode(doc,w,null);
            w.flush();
        }
    }

    /**
     * Write an <code>Document</code> to the specified <code>OutputStream</code>. If it's possible, use
     * the JAXP transformer, otherwise fall back to a generic method that writes using core classes.
     */
    public static void write(Document doc,OutputStream o) throws IOException {
        try {
            DOMSource src = new DOMSource(doc.getDocumentElement());
            StreamResult res = new StreamResult(o);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.transform(src,res);
        } catch (Throwable e) {
            if (e instanceof IOException)
                throw (IOException)e;
            // The fallback writes through an OutputStreamWriter with the encoding named by
            // strings[16]. The DOCUMENT_NODE case reads that encoding back into the header.
            Writer w = new OutputStreamWriter(o,strings[16]);
            writeNode(doc,w,null);
            w.flush();
        }
    }

    private static void writeNode(Node node,Writer w,Stack history) throws IOException {
        // Top-level calls pass null, so a fresh stack is made whose single empty map is the
        // outermost scope.
        if (history==null) {
            history = new Stack();
            history.push(new HashMap());
        }
        // By the time an ELEMENT_NODE call writes attributes, it has already pushed its own map.
        // Declarations recorded by the ATTRIBUTE case therefore land in that element's scope.
        Map namespaces = (Map)history.peek();
        switch (node.getNodeType()) {
        case Node.ATTRIBUTE_NODE: {
            Attr a = (Attr)node;
            w.write(" " + a.getNodeName() + strings[10] + a.getNodeValue() + "");
            // Declarations are stored by prefix in the current scope, so descendants see them and
            // no repeat declaration is written.
            if (NS_XMLNS.equals(a.getNamespaceURI()))
                namespaces.put(a.getLocalName(),a.getNodeValue());
            else if (NS_XMLNS.equals(a.getNodeName()))
                namespaces.put("",a.getNodeValue());
            break;
        }
        case Node.CDATA_SECTION_NODE: {
            w.write(strings[14] + node.getNodeValue() + strings[12]);
            break;
        }
        case Node.DOCUMENT_NODE: {
            // The header embeds the writer's encoding between strings[8] and strings[9] when one
            // is known, and otherwise uses strings[13].
            if (w instanceof OutputStreamWriter)
                w.write(strings[8] + ((OutputStreamWriter)w).getEncoding() + strings[9]);
            else
                w.write(strings[13]);
            writeNode(((Document)node).getDocumentElement(),w,history);
            break;
        }
        case Node.ELEMENT_NODE: {
            // A copy of the parent scope is pushed so declarations made inside this element vanish
            // when it is popped.
            Map namespaces2 = new HashMap(namespaces);
            history.push(namespaces2);
            String rawname = node.getPrefix();
            String name = rawname == null ? node.getNodeName() : rawname + "" + node.getLocalName();

            w.write("" + name);

            String namespace = node.getNamespaceURI();
            // A declaration is written when the element's namespace differs from the one its
            // prefix is bound to in scope. For example, an unprefixed element in namespace U under
            // a scope with no null-key entry compares U with null, so a declaration attribute is
            // created and written.
            if (namespace == null ? namespaces2.get(rawname) != null : !namespace.equals(namespaces2.get(rawname))) {
                Attr a = node.getOwnerDocument().createAttributeNS(NS_XMLNS,strings[11] + rawname);
                a.setValue(namespace);
                writeNode(a,w,history);
            }
            
            NamedNodeMap attrs = node.getAttributes();
            // Namespace declarations are collected one per prefix for attribute namespaces not yet
            // in scope. The XML and XMLNS namespaces are left out.
            Map nmtoadd = new HashMap();
            for (int i=0;i<attrs.getLength();i++) {
                Node attr = attrs.item(i);
                String rawname2 = attr.getPrefix();
                String namespace2 = attr.getNamespaceURI();
                if (namespace2 != null && !namespace2.equals(NS_XMLNS) && !namespace2.equals(NS_XML) && !namespace2.equals(namespaces2.get(rawname2)))
                    nmtoadd.put(rawname2,namespace2);
            }
            // New declarations are written before the element's own attributes.
            Iterator i = nmtoadd.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry)i.next();
                String rawname2 = (String)(e.getKey());
                String namespace2 = (String)(e.getValue());
                Attr a = node.getOwnerDocument().createAttributeNS(NS_XMLNS,strings[11] + rawname2);
                a.setValue(namespace2);
                writeNode(a,w,history);
            }

            // Existing xmlns attributes also pass through the ATTRIBUTE case and update the scope.
            for (int i0=0;i0<attrs.getLength();i0++)
                writeNode(attrs.item(i0),w,history);

            // An element without children is closed with strings[15]. Otherwise its children are
            // written in document order, followed by an end tag built from strings[6] and the same
            // name.
            if (!node.hasChildNodes())
                w.write(strings[15]);
            else {
                w.write("");
                Node subnode = node.getFirstChild();
                while (subnode != null) {
                    writeNode(subnode,w,history);
                    subnode = subnode.getNextSibling();
                }
                w.write(strings[6] + name + "");
            }

            // This pop must pair with the push above so that siblings see the parent's scope.
            history.pop();
            break;
        }
        case Node.PROCESSING_INSTRUCTION_NODE: {
            w.write(strings[5] + node.getNodeName() + " " + node.getNodeValue() + strings[7]);
            break;
        }
        // Text is written as it stands. Node types with no case here, such as comments, produce no
        // output.
        case Node.TEXT_NODE: {
            w.write(node.getNodeValue());
            break;
        }}
    }

    /**
     * Only inputs shorter than two characters are changed here; longer ones pass straight to
     * decodeStrings.
     */
    private static char[] toXorChars(String s) {
        char[] in = s.toCharArray();
        if (in.length<2)
            in[0]^=120;
        return in;
    }
    
    /**
     * out is the same array as in, so it is rewritten in place. Interning lets equal entries share
     * one String instance.
     */
    private static String decodeStrings(char[] in) {
        char[] out = in;
        for (int i=0,l=in.length;i<l;i++)
            out[i] = (char)(in[i]^((i%5)==0 ? 80 : (i%5)==1 ? 124 : (i%5)==2 ? 56 : (i%5)==3 ? 6 : 120));
        return new String(out).intern();
    }
}
