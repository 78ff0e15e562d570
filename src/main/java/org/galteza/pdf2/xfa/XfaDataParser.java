/*
 * Builds an XfaNode tree from XFA XML through a SAX handler. startElement creates each node and
 * pushes it on a stack, characters adds text children to the top node, and endElement pops and
 * records the final node as root. A state value marks which top-level packet, template, datasets
 * or form, encloses the current element. It is given to each new node and restored from the
 * parent's level when an element closes. In the template packet the handler also records
 * occurrence limits and the template version.
 */
package org.galteza.pdf2.xfa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XFA XML document into a tree of {@code XfaNode} objects.
 */
public class XfaDataParser {
	public static final String DATA_NAMESPACE = "http://www.xfa.org/schema/xfa-data/1.0/";
	/**
	 * Represents the root of the XML document.
	 */
	public XfaNode root;
	/**
	 * The version of the template schema multiplied by 10 (e.g. 2.8 is 28).
	 */
	public int templateVersion;

	/**
	 * Parse the supplied byte array using the supplied SAXParserFactory into {@code root}.
	 */
	public void parse(byte[] data, SAXParserFactory factory) throws SAXException, IOException, ParserConfigurationException {
		// Namespace awareness fills uri and localName, which startElement needs to recognise the
		// packets.
		factory.setNamespaceAware(true);
		// Factories that reject these features throw, and the exception is ignored so parsing goes
		// ahead anyway.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException | ParserConfigurationException e) {
			// The parser does not support these features
		}
		SAXParser p = factory.newSAXParser();
		// The handler writes root and templateVersion into this parser instance.
		DataHandler h = new DataHandler();
		p.parse(new ByteArrayInputStream(data), h);
	}

	class DataHandler extends DefaultHandler {
		/**
		 * Open elements; the last entry is the parent of the next element or text chunk.
		 */
		List<XfaNode> stack = new ArrayList<XfaNode>();
		/**
		 * 0 until a packet is recognised, then 1, 2 or 3 for template, datasets or form as set
		 * below.
		 */
		int state;

		XfaNode peek() {
			return stack.get(stack.size() - 1);
		}

		XfaNode pop() {
			return stack.remove(stack.size() - 1);
		}

		void push(XfaNode node) {
			stack.add(node);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// The node takes the state from before the packet check.
			XfaNode node = new XfaNode(state);
			if (state == 0) { // Root level
				if ("template".equals(localName) && uri != null && uri.startsWith("http://www.xfa.org/schema/xfa-template/")) {
					state = 1;
					// The version is the URI text between the prefix and its last character, so a
					// URI ending in 2.8/ gives 28; non-numeric text makes Float.parseFloat throw.
					templateVersion = (int) (10 * Float.parseFloat(uri.substring("http://www.xfa.org/schema/xfa-template/".length(), uri.length() - 1)));
				} else if ("datasets".equals(localName) && DATA_NAMESPACE.equals(uri)) {
					state = 2;
				} else if ("form".equals(localName) && uri != null && uri.startsWith("http://www.xfa.org/schema/xfa-form/")) {
					state = 3;
				} 
			}
			node.elementName = localName;
			node.nodeType = 0; // element
			if (state == 1) { // Template
				if ("pageSet".equals(localName) || "pageArea".equals(localName)) {
					node.maxOccurs = Integer.MAX_VALUE;
				} else if ("occur".equals(localName)) {
					// The occur element is not pushed yet, so the stack top is the element it
					// limits. A negative max falls back to min, so min 1 with max -1 becomes 1.
					XfaNode parent = peek();
					String v = attributes.getValue("min");
					if (v != null) {
						parent.minOccurs = Integer.parseInt(v);
					}
					v = attributes.getValue("max");
					if (v != null) {
						parent.maxOccurs = Integer.parseInt(v);
					}
					if (parent.maxOccurs < 0) {
						parent.maxOccurs = parent.minOccurs;
					}
				}
			}
			if (!stack.isEmpty()) {
				XfaNode parent = peek();
				// Elements opened inside an element already marked as text are typed as text too.
				if (parent.nodeType == 1) { // text
					node.nodeType = parent.nodeType;
				}
				parent.addChild(node);
				if (!uri.equals(parent.namespace)) {
					node.namespace = uri;
				}
			} else {
				node.namespace = uri;
			}
			push(node);
			int l = attributes.getLength();
			for (int i = 0; i < l; i++) {
				String localAttrName = attributes.getLocalName(i);
				String value = attributes.getValue(i);
				if (state == 1 || state == 3) {
					// In template and form packets the name attribute, or operation on traverse,
					// fills node.operation; a traverse with other attributes but no operation gets
					// next.
					String attr = "traverse".equals(node.elementName) ? "operation" : "name";
					if (attr.equals(localAttrName)) { // This is Template/Form namespace only
						node.operation = value;
					} else if ("traverse".equals(node.elementName) && node.operation == null) {
						node.operation = "next";
					}
				}
				// Attributes become child nodes before any element children, in the order the
				// parser reports them.
				XfaNode attribute = new XfaNode(state);
				attribute.nodeType = 2; // attribute
				attribute.elementName = localAttrName;
				attribute.value = value;
				node.addChild(attribute);
			}
		}

		@Override
		public void endElement(String uri, String localName, String element) throws SAXException {
			// Closing an element restores the state from the new stack top, so leaving a packet
			// returns to the enclosing state.
			XfaNode node = pop();
			if (stack.isEmpty()) {
				root = node;
			} else {
				state = peek().level;
			}
		}

		@Override
		public void characters(char[] data, int start, int length) throws SAXException {
			// Each chunk becomes its own text child, whitespace included; SAX may split one run of
			// text over several calls.
			XfaNode node = new XfaNode(state);
			node.elementName = "";
			node.nodeType = 1; // text
			String text = new String(data, start, length);
			node.setText(text);
			XfaNode parent = peek();
			parent.addChild(node);
			// Non-blank text marks the parent as text, which later child elements of it inherit.
			if (!text.trim().isEmpty()) {
				parent.nodeType = 1;
			}
		}

		@Override
		public void ignorableWhitespace(char[] data, int start, int length) throws SAXException {
			// Ignorable whitespace is kept exactly like other character data.
			characters(data, start, length);
		}

	}
}
