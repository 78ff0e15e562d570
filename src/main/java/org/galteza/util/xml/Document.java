/*
 * Builds a tree of Node and Text objects from XML through a SAX reader, and writes a tree back out
 * either as markup or as a debug listing. Parsing runs through TreeBuildingHandler, which holds
 * the element being filled between callbacks and resolves each element's and attribute's namespace
 * URI from the element's own attributes or from enclosing elements. Writing walks the tree
 * recursively, and before printing an element it may add namespace declaration attributes to that
 * node, so writing changes the tree. Output text and lookup names are taken by index from the LOC
 * tables filled at class load.
 */
package org.galteza.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Document {

    private Node root;

    public Document() {
    }

    public Document(Reader in) throws SAXException, IOException {
        this(new InputSource(in));
    }

    public Document(InputStream in) throws SAXException, IOException {
        this(new InputSource(in));
    }

    /**
     * A RuntimeException wrapped inside a SAXException is rethrown on its own, so callers see the
     * unchecked exception directly; any other SAXException propagates unchanged.
     */
    public Document(InputSource in) throws SAXException, IOException {
        try {
            XMLReader reader = XMLUtils.getXMLReader();
            TreeBuildingHandler handler = new TreeBuildingHandler();
            reader.setContentHandler(handler);
            reader.parse(in);
            // root stays null if the parse reported no element.
            root = handler.getRoot2();
        }
        catch(SAXException e) {
            if(e.getException() instanceof RuntimeException) {
                throw (RuntimeException) e.getException();
            }
            throw e;
        }
    }

    public Node getRoot() {
        return root;
    }

    public void setRoot(Node node) {
        root = node;
    }

    public void write(Writer w, int indent, String newline, boolean namespaceAware) throws IOException {
        if(root==null)return;
        // A null root writes nothing. One indentation step is the first indent characters of
        // LOC[9], so indent must not exceed that string's length or substring throws.
        writeNode(root, w, "", "", LOC[9].substring(0,indent), newline, namespaceAware);
    }

    /**
     * Write a debugging listing of the tree below the given node, showing the
     * URI, prefix and local name of each node and of each of its attributes.
     */
    public void dump(Writer w, Node root, String indent) throws IOException {

        // A null URI or prefix is written as LOC[14], and the attribute lines below use the same
        // layout.
        w.write(indent + LOC[16]
                           + (root.getURI() == null ? LOC[14] : (""+root.getURI()+"")) 
                           + LOC[13]
                           + (root.getPrefix() == null ? LOC[14] : (""+root.getPrefix()+""))
                           + LOC[11]
                           + root.getLocalName()
                           + LOC[15]);
        Iterator attributes = root.getAttributes().entrySet().iterator();
        for(;attributes.hasNext();) {
            Map.Entry att = (Map.Entry) attributes.next();
            Attribute key = (Attribute) att.getKey();
            String uri = key.getURI();
            w.write(indent + LOC[10]
                               + (key.getURI() == null ? LOC[14] : (""+key.getURI()+"")) 
                               + LOC[13]
                               + (key.getPrefix() == null ? LOC[14] : (""+key.getPrefix()+""))
                               + LOC[11]
                               + key.getLocalName()
                               + LOC[15]);
        }
        List kids = root.getKids();
        for(int i = 0; i < kids.size(); i++) {
            // Children are listed depth first, and LOC[12] is appended to the indent at each
            // level.
            dump(w, (Node) kids.get(i), indent + LOC[12]);
        }
    }

    /**
     * uri is the enclosing element's namespace and decides whether this element needs its own
     * declaration; indent is the current leading text, and indentstring is added once per nesting
     * level.
     */
    private void writeNode(Node node, Writer w, String uri, String indent, String indentstring, String newline, boolean ns_aware) throws IOException {

        if(node instanceof Text) {
            String text = ((Text) node).getValue();
            // In namespace-aware mode text is trimmed, so text that is only whitespace is not
            // written at all.
            if(ns_aware) {
                text = text.trim();
            }
            if(text.length() > 0) {
                w.write(text);
            }
        } else {
            String nodeuri = node.getURI();
            // Every element must have a resolved URI; an element whose prefix resolved to nothing
            // fails here with IllegalStateException.
            if(nodeuri == null) {
                throw new IllegalStateException(LOC[8] + node.getPrefix() + "");
            }
            // When the namespace differs from the parent's, a declaration is placed on the node
            // itself: LOC[6] for an unprefixed element unless it is already set, or LOC[5] plus
            // the prefix for a prefixed one when findURI(nodeuri) returns null.
            if(!nodeuri.equals(uri)) {
                if(node.getPrefix() == null && node.getAttribute(LOC[6]) == null) {
                    node.setAttribute(LOC[6], nodeuri);
                } else if(node.getPrefix() != null && node.findURI(nodeuri) == null) {
                    node.setAttribute((LOC[5] + node.getPrefix()), nodeuri);
                }
            }

            String nodename = node.getPrefix() == null ? node.getLocalName()
                    : (node.getPrefix() + "" + node.getLocalName());
            w.write(indent + "" + nodename);
            // Declare a prefix for each unprefixed attribute in a foreign namespace
            Iterator i2 = new HashMap(node.getAttributes()).entrySet()
                    .iterator();
            while(i2.hasNext()) {
                Map.Entry entry = (Map.Entry) i2.next();
                Attribute att = (Attribute) entry.getKey();
                String attval = (String) entry.getValue();
                String atturi = att.getURI();
                String attname = att.getLocalName();
                String attprefix = att.getPrefix();
                // Skipped here are attributes whose URI is the LOC[7] instance, those that already
                // have a prefix, those with no URI, and those in the element's own namespace.
                if(atturi == LOC[7] || attprefix != null || atturi == null
                        || atturi.equals(nodeuri)) {
                    continue;
                }
                String prefix = node.translateName(atturi);
                if(prefix == null) {
                    prefix = LOC[2];
                }
                // A prefix that is already taken gets a counting digit suffix. For example, "p"
                // becomes "p1", then "p2", and so on up to "p9". A last char outside 1 to 8 gets
                // another '1' appended, so "p9" becomes "p91".
                while(node.findURI(prefix) != null) {
                    char lastchar = prefix.charAt(prefix.length() - 1);
                    if(lastchar < '1' || lastchar > '8') {
                        prefix += '1';
                    } else {
                        prefix = prefix.substring(0, prefix.length() - 1)
                                + (++lastchar);
                    }
                }
                node.setAttribute((LOC[5] + prefix), atturi);
            }
            // This second pass reads the live map, which now holds any declarations added above,
            // and only writes output.
            Iterator iterator = node.getAttributes().entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Attribute att = (Attribute) entry.getKey();
                String attval = (String) entry.getValue();
                String atturi = att.getURI();
                String attname = att.getLocalName();
                String attprefix = att.getPrefix();
                // The checks run in order: an attribute with an unresolved URI fails, and an
                // unprefixed attribute outside LOC[7] and outside the element's namespace is
                // rejected.
                if(atturi == null) {
                    throw new IllegalStateException(
                            LOC[8]
                                    + attprefix + "");
                } else if(!atturi.equals(LOC[7]) && !atturi.equals(nodeuri) && attprefix == null) {
                    throw new IllegalStateException(LOC[4] + atturi + "");
                } else if(atturi.equals(LOC[7]) && node.getParent() != null && attval.equals(node.getParent().getAttribute(LOC[5]+attname))) {
                    continue;
                } else if(atturi.equals(nodeuri) || attprefix == null) {
                    w.write(" " + attname + LOC[1] + attval + "");
                } else {
                    w.write(" " + attprefix + "" + attname + LOC[1] + attval + "");
                }
            }

            List kids = node.getKids();
            // There are three layouts. With no children the element closes with LOC[3] on one
            // line. A single Text child is written inline with no indent or newline. Otherwise
            // each child goes on its own line one indentstring deeper, with this element's URI
            // passed down for the namespace comparison.
            if(kids.size() == 0) {
                w.write(LOC[3] + newline);
            } else if(kids.size() == 1 && kids.get(0) instanceof Text) {
                w.write("");
                writeNode(node.getFirstKid(), w, "", "", "", "", ns_aware);
                w.write(LOC[0] + nodename + "" + newline);
            } else {
                w.write(""+newline);
                for(int i = 0; i < kids.size(); i++) {
                    writeNode((Node) kids.get(i), w, nodeuri, indent
                            + indentstring, indentstring, newline, ns_aware);
                }
                w.write(indent + LOC[0] + nodename + "" + newline);
            }
        }
    }

    /**
     * current is the element that receives new children: startElement attaches each element under
     * it and then descends into it, and endElement moves back to the parent.
     */
    private static class TreeBuildingHandler extends DefaultHandler {

        Node getRoot2() {
            return root;
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

            // SAX reports "no namespace" as an empty string, which is changed to null because Node
            // and Attribute test for null.
            if(uri.length() == 0) {
                uri = null;
            }

            // The prefix is the text of qName before the first colon, or null if there is none. An
            // empty localName falls back to the text after the colon. For example, "a:b" gives
            // prefix "a" and name "b"; for "b", i is -1, so substring(0) yields "b".
            int i = qName == null ? -1 : qName.indexOf(':');
            String prefix = i < 0 ? null : qName.substring(0, i);
            if(localName == null || localName.length() == 0) {
                localName = qName.substring(i + 1);
            }
            // With no URI from the parser, the element's own declaration is used first (LOC[1]
            // when there is no prefix, LOC[3] plus the prefix otherwise), then the enclosing
            // element's findURI. A root element with neither keeps a null URI.
            if(uri == null) {
                uri = atts.getValue(prefix == null ? LOC[1] : (LOC[3] + prefix));
                if(uri == null) {
                    uri = current == null ? null : current.findURI(prefix);
                }
            }

            Node node = new Node(uri, prefix, localName);
            if(current == null) {
                root = node;
                current = node;
            } else {
                current.getKids().add(node);
            }

            // Store each attribute under its resolved namespace URI.
            for(int j = 0; j < atts.getLength(); j++) {
                String namespaceURI = atts.getURI(j);
                if(namespaceURI.equals("")) {
                    namespaceURI = null;
                }

                String qname = atts.getQName(j);
                i = qname.indexOf(':');
                // An attribute without its own prefix takes the element's prefix.
                prefix = i < 0 ? node.getPrefix() : qname.substring(0, i);
                localName = atts.getLocalName(j);
                if(localName == null || localName.length() == 0) {
                    localName = qname.substring(i + 1);
                }
                // The prefix LOC[2] maps to LOC[0], and LOC[1] used as a prefix or as an
                // unprefixed name maps to LOC[4]. Otherwise a declaration on this element is
                // checked, then findURI on the node.
                if(namespaceURI == null) {
                    if(LOC[2].equals(prefix)) {
                        namespaceURI = LOC[0];
                    }
                    if(LOC[1].equals(prefix) || (prefix == null && LOC[1].equals(localName))) {
                        namespaceURI = LOC[4];
                    }
                    if(namespaceURI == null) {
                        namespaceURI = atts.getValue((LOC[3] + prefix));
                        if(namespaceURI == null) {
                            namespaceURI = node.findURI(prefix);
                        }
                    }
                }
                // Because the key is an Attribute, a later attribute with the same URI and local
                // name replaces the earlier value.
                node.getAttributes().put(
                        new Attribute(namespaceURI, prefix, localName, node),
                        atts.getValue(j));
            }
            current = node;
        }

        public void characters(char[] ch, int st, int len) {
            // SAX may deliver one run of text across several calls, so consecutive chunks are
            // appended to the trailing Text child instead of adding a new one.
            if(current.getLastKid() instanceof Text) {
                ((Text) current.getLastKid()).append2(ch, st, len);
            } else {
                current.getKids().add(new Text(ch, st, len));
            }
        }

        public void endElement(String uri, String localname, String qname)
                throws SAXException {
            current = current.getParent();
        }

        private Node root;
        private Node current;
        private Map namespaces = new HashMap();
        private static String[] LOC = {
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars(""))
        };

        private static char[] xorChars(String s) {
            char ac[] = s.toCharArray();
            if (ac.length < 2)
                ac[0] ^= 24;
            return ac;
        }

        // Decodes an obfuscated string with a repeating five-value XOR key.
        private static String decode(char ac[]) {
            int i = ac.length;
            char ac1[] = ac;
            for (int j = 0; i > j; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 17;
                        break;
                    case 3:
                        key = 85;
                        break;
                    default:
                        key = 24;
                        break;
                }
                ac1[j] = (char) (ac1[j] ^ key);
            }

            return (new String(ac1)).intern();
        }
    }
    
    /**
     * writeNode and dump read these entries by position, so reordering them changes the output.
     */
    private static String[] LOC = {
        decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")),
        decode(xorChars("")), decode(xorChars("")), decode(xorChars("")),
        decode(xorChars("")), decode(xorChars("")),
        decode(xorChars("")), decode(xorChars("")),
        decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")), decode(xorChars("")),
        decode(xorChars(""))
    };

    private static char[] xorChars(String s) {
    char ac[] = s.toCharArray();
    if (ac.length < 2)
        ac[0] ^= 119;
    return ac;
    }

    /** Decodes an obfuscated string with a repeating five-value XOR key. */
    private static String decode(char ac[]) {
    int i = ac.length;
    char ac1[] = ac;
    // Each char is XORed in place with a key chosen by its position modulo 5, and the result is
    // interned, so identical strings share one instance.
    for (int j = 0; i > j; j++) {
        int key;
        switch (j % 5) {
            case 0:
                key = 31;
                break;
            case 1:
                key = 86;
                break;
            case 2:
                key = 61;
                break;
            case 3:
                key = 108;
                break;
            default:
                key = 119;
                break;
        }
        ac1[j] = (char) (ac1[j] ^ key);
    }
    return (new String(ac1)).intern();
    }
}
