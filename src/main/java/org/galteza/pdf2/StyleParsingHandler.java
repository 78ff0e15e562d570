/*
 * Turns a small HTML-like markup into text: characters inside a p element are appended to
 * plainContent, added to the LayoutBox with the current PDFStyle, or both. All elements must sit
 * inside a single body, and p elements may not nest. When a box is given, each start tag pushes
 * the current style and derives a new one from the tag name (i, b) and its inline style attribute.
 * Each end tag pops the style back, so styles nest the same way the elements do.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that collects plain text and, optionally, styled text in a LayoutBox from markup
 */
final class StyleParsingHandler extends DefaultHandler {
    /**
     * seenBody rejects a second body and any element before the first one; inParagraph decides
     * whether character data is kept at all.
     */
    boolean seenBody, inParagraph;
    PDFStyle currentStyle;
    Stack<PDFStyle> styleStack;
    final PDFStyle[] lastStyle; // to make sure we always keep the most recent version
    final LayoutBox box;
    final Map resources;
    final StringBuilder plainContent;

    StyleParsingHandler(PDFStyle[] lastStyle, LayoutBox box, Map resources, StringBuilder plainContent) {
        this.lastStyle = lastStyle;
        this.box = box;
        this.resources = resources;
        this.plainContent = plainContent;
        // The shared array must hold at least one style, and its first slot supplies the starting
        // style.
        currentStyle = this.lastStyle[0];
        styleStack = new Stack<PDFStyle>();
    }
  
    public void startElement(String uri,String localName,String qName,Attributes attrs) throws SAXException {
        if (qName.equals("body")) {
            if (seenBody) throw new SAXException("Two bodies!");
            seenBody = true;
        } else if (!seenBody) {
            throw new SAXException("No body!");
        }
        if (qName.equals("p")) {
            if (inParagraph)
                throw new SAXException("Nested paragraphs!");
            inParagraph=true;
        }
        // Styles are pushed here and popped in endElement under the same box check, so the stack
        // stays balanced and is never touched when there is no box.
        if (box != null) {
            String styleString = attrs.getValue("style");
            String color=null, align=null, family=null, weight=null, style=null, decoration=null, size=null;
            if (qName.equals("i")) {
                style = "italic";
            }
            if (qName.equals("b")) {
                weight = "bold";
            }
            if (styleString != null) {
                StringTokenizer st = new StringTokenizer(styleString,";");
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    // Declarations without a colon are skipped, and a later declaration replaces
                    // an earlier one. "color: #ff0000; font-size: 12pt" yields color "#ff0000" and
                    // size "12pt". A font-weight in the attribute overrides the bold set by a b
                    // tag.
                    if (s.indexOf(':') < 0) continue;
                    String key = s.substring(0,s.indexOf(':')).trim();
                    String value = s.substring(s.indexOf(':')+1).trim();
                    if (key.equals("color")&&value.startsWith("#")) 
                        color = value;
                    else if (key.equals("text-align"))
                        align = value;
                    else if (key.equals("font-family"))
                        family = value;
                    else if (key.equals("font-weight"))
                        weight = value;
                    else if (key.equals("font-size"))
                        size = value;
                    else if (key.equals("font-style"))
                        style = value;
                    else if (key.equals("text-decoration"))
                        decoration = value;
                }
            }
            // don't mutate the old style!
            styleStack.push(currentStyle);
            // The copy keeps text added earlier on its old style. It is also stored in
            // lastStyle[0], so the array always holds the newest style.
            currentStyle = lastStyle[0] = new PDFStyle(currentStyle);
            if (color != null && color.charAt(0)=='#')
                currentStyle.setFillColor(new Color(Integer.parseInt(color.substring(1),16),false));
            if (family != null) {
                // The family is looked up by its exact text among the resources. An unknown family
                // keeps the current font, and the size is kept either way.
                PDFFont font = (PDFFont)resources.get(family);
                if (font != null) {
                    currentStyle.setFont(font, currentStyle.getFontSize());
                }
            }
            // Italic and bold are applied after the family, so they are derived from the font that
            // was just chosen.
            if ("italic".equals(style))
                currentStyle.setFont(currentStyle.getFont().versionItalic(), currentStyle.getFontSize());
            if ("normal".equals(style))
                currentStyle.setFont(currentStyle.getFont().versionNonItalic(), currentStyle.getFontSize());
            if ("bold".equals(weight))
                currentStyle.setFont(currentStyle.getFont().versionBold(), currentStyle.getFontSize());
            if ("normal".equals(weight))
                currentStyle.setFont(currentStyle.getFont().versionNonBold(), currentStyle.getFontSize());
            if ("underline".equals(decoration))
                currentStyle.setTextUnderline(true);
            else if ("line-through".equals(decoration))
                currentStyle.setTextStrikeOut(true);
            // Left, right, center and justify map to codes 1, 2, 4 and 8; any other value keeps
            // the inherited alignment.
            if ("right".equals(align))
                currentStyle.setTextAlign(2);
            else if ("center".equals(align))
                currentStyle.setTextAlign(4);
            else if ("justify".equals(align))
                currentStyle.setTextAlign(8);
            else if ("left".equals(align))
                currentStyle.setTextAlign(1);
            if (size != null) try {
                // The last two characters are dropped as the unit, so "12pt" gives 12. A bare "12"
                // leaves "1", so it gives 1. A value shorter than two characters or not a number
                // is ignored, and so is a size of zero or less.
                float fontSize = Float.parseFloat(size.substring(0,size.length()-2));
                if (fontSize > 0)
                    currentStyle.setFont(currentStyle.getFont(), fontSize);
            } catch (Exception e) { } // Nevermind then
        }
    }      

    public void endElement(String uri,String localName,String qName) {
        if (qName.equals("p")) {
            inParagraph = false;
            // The newline is added with the paragraph's own style, before that style is popped
            // below.
            if (box != null) box.addText("\n",currentStyle, null);
            if (plainContent != null) plainContent.append("\n");
        }
        if (box != null) currentStyle = styleStack.pop();
    }
  
    /**
     * Text outside a p element, including text placed directly in body, is dropped.
     */
    public void characters(char[] s, int start, int len) {
        if (inParagraph) {
            if (plainContent != null) plainContent.append(s,start,len);
            if (box != null) box.addText(new String(s,start,len),currentStyle,null);
        }
    }      

    public void endDocument() {
        // Only one trailing newline is removed: the one the last paragraph's end tag appended.
        if (plainContent != null && plainContent.length()>0&&plainContent.charAt(plainContent.length()-1)=='\n') {
            plainContent.setLength(plainContent.length()-1);
        }
    }
}
