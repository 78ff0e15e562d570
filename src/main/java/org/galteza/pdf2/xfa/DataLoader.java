/*
 * Converts an XFA DOM tree into a parallel tree of XFANode objects, tagging each node with the
 * part of the document it lies in and whether it is a container, a value or an attribute.
 * buildNode walks the DOM depth first; the first template or datasets element it meets sets a root
 * type that every node below inherits, and the template namespace also yields a version number
 * passed back to load through a one-element array. contentKind decides from a node's children
 * whether it holds elements, text or both.
 */
package org.galteza.pdf2.xfa;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds a tree of {@link XFANode} objects from an XFA DOM.
 */
public class DataLoader {

    public static final String DATASETS_NS = "http://www.xfa.org/schema/xfa-data/1.0/";
    private static final String TEMPLATE_NS = "http://www.xfa.org/schema/xfa-template/";

    
    /**
     * The version stays 0 when no template element is found.
     */
    public static class LoadResult {
        public XFANode xfa;
        public int templateVersion;        
    }
    
    /**
     * Build the XFANode tree for the given root node. The template version is taken
     * from the namespace of the template element, multiplied by ten.
     * @param root the root node
     */
    public static LoadResult load(final Node root) {
        LoadResult result = new LoadResult();
        // One-element out-parameter, so the recursion can report the version while returning
        // nodes.
        int[] iout = new int[1];
        result.xfa = buildNode(root,false,0,iout);
        result.templateVersion = iout[0];        
        return result;
    }

    private static XFANode buildNode(final Node node, boolean insideValue, int rootType, int[] iout) {
        final XFANode xfa = new XFANode(node,rootType);
        // The type is only set from an unknown parent, so a template or datasets element nested in
        // the other keeps the outer type. The node built above keeps the caller's type; only the
        // matched element's attributes and descendants carry the new one.
        if (rootType==0) {
            final String localName = node.getLocalName();
            final String namespaceURI = node.getNamespaceURI();
            if ("template".equals(localName) && namespaceURI!=null && namespaceURI.startsWith(TEMPLATE_NS)) {
                rootType = XFANode.TEMPLATE_NODE;
                // The version is the text between the prefix and the namespace's last character:
                // ".../xfa-template/3.0/" gives "3.0" and 30; non-numeric text throws
                // NumberFormatException.
                iout[0] = (int)(Float.parseFloat(namespaceURI.substring(TEMPLATE_NS.length(),namespaceURI.length()-1)) * 10);
            } else if ("datasets".equals(localName) && namespaceURI!=null && namespaceURI.equals(DATASETS_NS)) {
                rootType = XFANode.DATA_NODE;
            }
        }
        int kind = contentKind(node);
        // Once a text or mixed element is reached, everything beneath it is a value whatever its
        // own content.
        if (insideValue) {
            xfa.kind = XFANode.VALUE_KIND;
        }
        else {
            switch (kind) {
            case EMPTY_KIND:
            case CONTAINER_KIND:
                xfa.kind = XFANode.CONTAINER_KIND;
                break;
            case TEXT_KIND:
            case MIXED_KIND:
                xfa.kind = XFANode.VALUE_KIND;
                insideValue = true;
                break;
            }
        }
        switch (rootType) {
        case XFANode.UNKNOWN_NODE:
            xfa.tagName = node.getLocalName();
            break;
        case XFANode.TEMPLATE_NODE:
            xfa.tagName = node.getLocalName();
            // Elements from other namespaces are left out of the template tree
            if (node.getNamespaceURI()==null || !node.getNamespaceURI().startsWith(TEMPLATE_NS)) {
                // Returning before the child loop drops the whole subtree.
                return null;
            }
            break;
        case XFANode.DATA_NODE:
            xfa.tagName = node.getLocalName();
            break;
        }
        // Scoop up the attributes
    	NamedNodeMap attrs = node.getAttributes();
    	// Attributes are added before any element children, so they come first in the sibling
    	// list.
    	if (attrs != null) {
	        for(int i = 0,len = attrs.getLength() ; i < len ; i++) {
	            Node attr = attrs.item(i);
	            String name = attr.getNodeName();
	            if ("xmlns".equals(name) || name.startsWith("xmlns:")) { // Ignore namespace declarations
	            } else {
	                XFANode child = new XFANode(attr,rootType);
	                child.kind = XFANode.ATTRIBUTE_KIND;
	                child.tagName = name;
	                xfa.addChild(child);
	            }
	        }
    	}
        Node child = node.getFirstChild();
        while (child != null) {
            // Only elements and text are copied; comments, CDATA sections and other node types are
            // skipped.
            switch(child.getNodeType()) {
            case Node.ELEMENT_NODE:
                XFANode xfachild = buildNode(child,insideValue,rootType,iout);
                if (xfachild!=null)
                    xfa.addChild(xfachild);
                break;
            case Node.TEXT_NODE:
                // Text is only kept as a separate node when mixed with elements
                if (kind==MIXED_KIND) {
                    XFANode textchild = new XFANode(child,rootType);
                    textchild.kind = XFANode.VALUE_KIND;
                    // Text runs inside mixed content get an empty tag name.
                    textchild.tagName = "";
                    xfa.addChild(textchild);
                }
                break;
            }
            child = child.getNextSibling();
        }
        return xfa;
    }

    // No content, or only whitespace
    private static final int EMPTY_KIND = 0;
    // Non-whitespace text only
    private static final int TEXT_KIND = 1;
    // Child elements, with at most whitespace between them
    private static final int CONTAINER_KIND = 2;
    // Both child elements and non-whitespace text
    private static final int MIXED_KIND = 3;
    /**
     * Scans children once; whitespace-only text leaves the result unchanged, so space then <a/>
     * gives CONTAINER_KIND, while <a/> then "x", or "x" then <a/>, returns MIXED_KIND at once.
     */
    private static int contentKind(final Node node) {
        int contentKind = EMPTY_KIND;
        if (node.getNodeType()==Node.ELEMENT_NODE) {
            for (Node child=node.getFirstChild(); child!=null; child=child.getNextSibling()) {
                switch(child.getNodeType()) {
                case Node.ELEMENT_NODE:
                    if (contentKind==TEXT_KIND)
                        return MIXED_KIND;
                    contentKind = CONTAINER_KIND;
                    break;
                case Node.TEXT_NODE:
                    if (contentKind==EMPTY_KIND)
                        contentKind = contentKind(child);
                    else if (contentKind == CONTAINER_KIND && (contentKind(child)==TEXT_KIND))
                        return MIXED_KIND;
                    break;
                }
            }
        } else if (node.getNodeType() == Node.TEXT_NODE) {
            String value = node.getNodeValue();
            // trim removes every character up to and including space, so tabs and newlines also
            // count as whitespace.
            if (value.trim().length()>0) // If its not whitespace
                contentKind = TEXT_KIND;
        }
        return contentKind;
    }
}
