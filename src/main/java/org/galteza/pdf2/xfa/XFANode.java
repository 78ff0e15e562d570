package org.galteza.pdf2.xfa;

import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * An XFA element
 */
public class XFANode {

	// Values for rootType: the part of the XFA tree this node belongs to
	static final int UNKNOWN_NODE = 0;
	static final int TEMPLATE_NODE = 1;
	static final int DATA_NODE = 2;
	
	// Values for kind
	static final int CONTAINER_KIND = 0;
	static final int VALUE_KIND = 1;
	static final int ATTRIBUTE_KIND = 2;
	
	// Node names that are skipped in SOM paths even when they have a name
	static final Collection CONTAINER_TAGS = Arrays.asList("area","variables");
	// Node names that are never skipped in SOM paths
	static final Collection PAGE_SET_TAGS = Arrays.asList("pageSet");

	Node xmlNode;
	int rootType; // UNKNOWN_NODE, TEMPLATE_NODE or DATA_NODE
	int kind; // CONTAINER_KIND, VALUE_KIND or ATTRIBUTE_KIND
	String tagName; // The tagName of this node
	XFANode parent, firstChild, nextSibling;
	int minOccurs = 1, maxOccurs = 1; // How many times the node occurs in a SOM path
	
	XFANode(Node xmlnode, int rootType) {
		this.xmlNode = xmlnode;
		this.rootType = rootType;
	}
	
	/**
	 * Return the xfa:tagName of the node - probably one of <code>field</code>, <code>subform</code>. 
	 */
	public String getTagName() { return tagName; }
	
	/**
	 * Return the DOM node backing this node
	 */
	public Node getXMLNode() {
		return xmlNode;
	}
	
	/**
	 * get the SOM name for this node - eg: not the XFANode's tag name,
	 * but:
	 * <ul>
	 * <li/>For nodes with an attribute called <code>name</code> (<code>operation</code> for a
	 * template <code>traverse</code> node), the value of that attribute
	 * <li/>Otherwise just the tag name of the node
	 * </ul>
	 */
	public String getName() {
		boolean special = (rootType == TEMPLATE_NODE && "traverse".equals(tagName));
		String find = (special ? "operation" : "name");
		for (XFANode child=firstChild; child!=null; child=child.nextSibling) {
			if (child.kind == ATTRIBUTE_KIND && child.tagName.equals(find)) {
				return child.getValue();
			}
		}
		return special ? "next" : tagName;
	}

	/**
	 * Whether this node has a <code>name</code> attribute, or is a template
	 * <code>traverse</code> node
	 */
	boolean isNamed() {
		if (rootType == TEMPLATE_NODE && "traverse".equals(tagName)) {
			return true;
		}
		for (XFANode child=firstChild; child!=null; child=child.nextSibling) {
			if (child.kind == ATTRIBUTE_KIND && child.tagName.equals("name")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Whether this node is skipped in an SOM path - ie, a non-attribute template node
	 * that is unnamed or one of the {@link #CONTAINER_TAGS}, but never a pageSet
	 */
	boolean isTransparent() {
		return rootType == TEMPLATE_NODE && 
			kind != ATTRIBUTE_KIND && 
			PAGE_SET_TAGS.contains(tagName)==false &&
			(isNamed()==false || CONTAINER_TAGS.contains(tagName));
	}
	
	/**
	 * Return the text value string of this node.
	 */
	public String getValue() {
		StringBuilder value = new StringBuilder();
		appendText(xmlNode,value);
		return value.toString();
	}
	
	private static void appendText(Node n,StringBuilder value) {
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
		case Node.ENTITY_NODE:
		case Node.ENTITY_REFERENCE_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
			for (Node c=n.getFirstChild(); c!=null; c=c.getNextSibling())
				appendText(c,value);
			break;

		case Node.ATTRIBUTE_NODE:
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			value.append(n.getNodeValue());
			break;
		}
	}
	
	/**
	 * Set the text value string, replacing the content of the backing DOM node.
	 * Has no effect on container nodes.
	 */
	public void setValue(String value) {
		if (kind != CONTAINER_KIND) {
			Node c;
			while ((c=xmlNode.getFirstChild()) != null)
				xmlNode.removeChild(c);
			if (value != null)
				xmlNode.appendChild(xmlNode.getOwnerDocument().createTextNode(value));
		}
	}

	void addChild(final XFANode o) {
		o.parent = this;
		if (firstChild==null) {
			firstChild = o;
		} else {
			XFANode ptr = firstChild;
			while (ptr.nextSibling!=null)
				ptr = ptr.nextSibling;
			ptr.nextSibling = o;
		}
	}

	public String toString() {
		return getPathName(null);
	}
	
	/**
	 * return a String for this object, using the SOM paths. Can optionally be passed
	 * a parent node - if so, then the pathname terminates just short of that
	 * parent. 
	 */
	public String getPathName(final XFANode stopparent) {
		String s = getName();
		boolean special = isNamed();
		XFANode parent = this.parent;
		if (parent != null && parent != stopparent) {
			// Skip parents that don't appear in the SOM path
			while (parent!=null && parent.isTransparent())
				parent = parent.parent;
			int index = -1;
			if (kind != ATTRIBUTE_KIND && parent != null) {
				index = countSiblings(parent,0,s,special,new boolean[]{false});
			}
			if (rootType==TEMPLATE_NODE && special==false)
				s = "#"+s;
			StringBuilder ret = new StringBuilder();
			if (parent != null) {
				ret.append(parent.getPathName(stopparent)).append('.');
			}
			ret.append(s);
			if (index > 0) {
				ret.append('[').append(index).append(']');
			}
			return ret.toString();
		} else {
			return stopparent==null ? "xfa" : s;
		}
	}

	// Count the same-named nodes before this one, looking into skipped nodes too
	private int countSiblings(XFANode parent, int count, String name, boolean special, boolean[] found) {
		for (XFANode child = parent.firstChild; child!=null && !found[0]; child=child.nextSibling) {
			if (child == this)
				found[0] = true;
			else if (child.kind != ATTRIBUTE_KIND) {
				if (special && name.equals(child.getName())) {
					count++;
				} else if (!special && name.equals(child.tagName)) {
					count++;
				}
				if (child.isTransparent())
					count = countSiblings(child,count,name,special,found);
			}
		}
		return count;
	}
	
}
