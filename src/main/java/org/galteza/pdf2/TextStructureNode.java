/*
 * Represents a run of page text as a read-only DOM Text node in the structure tree. Text is
 * gathered by repeated appendText calls into a StringBuilder, together with an outline path and a
 * baseline taken from each quad. The first read through getData turns the builder into a String,
 * and from then on appendText ignores further text. The owner given with the first quad fixes
 * which page the text belongs to. validate reports private-use characters with no ActualText
 * ancestor, and text with no language in force.
 */
package org.galteza.pdf2;

import java.awt.geom.Line2D;

import org.galteza.util.SimplePath;
import org.galteza.util.Unicode;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A <code>#text</code> structure node
 */
class TextStructureNode extends StructureElement implements Text { 
    /**
     * Null before any text, a StringBuilder while text is being appended, and a String once read.
     * The type itself records whether the text is frozen.
     */
    private CharSequence content;
    /**
     * Set by the first appendText call that carries a quad; getPage resolves it to a page.
     */
    private Object owner;
    private SimplePath path;
    /**
     * Replaced on each quad, so it holds only the most recent quad's baseline.
     */
    private Line2D baseline;
    
    @Override
    public short getNodeType() {
        return TEXT_NODE;
    }
    
    @Override
    public String getNodeName() {
        return "#text";
    }
    
    @Override
    public String getNodeValue() {
        // Like getTextContent, getLength and getData itself, this reads through getData and so
        // freezes the text against later appends.
        return getTextContent();
    }
    
    @Override
    public String getTextContent() {
        return getData();
    }
    
    @Override
    public String getWholeText() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isElementContentWhitespace() {
        return false;
    }
    
    @Override
    public Text replaceWholeText(String content) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public Text splitText(int offset) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public void appendData(String arg) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }
    
    @Override
    public void deleteData(int offset, int count) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public String getData() {
        try {
            // The first read converts the builder to a String and keeps that String. The change of
            // type is what makes later appendText calls do nothing.
            if (content instanceof StringBuilder) {
                content = content.toString();
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
        try {
            // A node that never received text reads as the empty string.
            if (content == null) {
                return "";
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
        return (String)content;
    }
    @Override
    public int getLength() {
        return getData().length();
    }

    @Override
    public void insertData(int offset, String arg) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }
    @Override
    public void replaceData(int offset, int count, String arg) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }
    @Override
    public void setData(String data) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }
    @Override
    public String substringData(int offset, int count) {
        // This throws StringIndexOutOfBoundsException when offset falls outside the text. A count
        // that runs past the end gives the text up to the end.
        String data = getData();
        // Count is compared with length minus offset, rather than adding offset and count, so a
        // count such as Integer.MAX_VALUE cannot overflow. For example, "abcdef" with offset 2 and
        // count 10 gives "cdef".
        return data.substring(offset, count > data.length() - offset ? data.length() : offset+count);
    }
    @Override
    public Node cloneNode(boolean deep) {
        throw new UnsupportedOperationException("StructureTree Text cannot be cloned");
    }
    
    /**
     * Append text to this node. This can be called multiple times, each time
     * appending a bit more, until the text has been read with {@link #getData()}.
     * If <code>quad</code> is not null its outline is added to the path of this node.
     * 
     * @param text the text to append
     * @param owner the thing that defines the text positioning, either a PDFPage
     * or the positioning PageContent object.
     * @param quad the text geometry
     * @param separate whether a space between the existing text and the new text
     * should be turned into a newline
     */
    void appendText(String text, Object owner, float[] quad, boolean separate) {
        try {
            // Once the text has been read and frozen into a String, appended text is dropped
            // without any error.
            if (this.content instanceof String) {
                return;
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
        try {
            if (this.content == null) {
                this.content = new StringBuilder();
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
        try {
            // With separate set, a trailing space on the existing text, or failing that a leading
            // space on the new text, becomes a newline. "Hello " plus "World" and "Hello" plus "
            // World" both give "Hello\nWorld", while "Hello " plus " World" gives "Hello\n World".
            if (separate && content.length()>0 && content.charAt(content.length()-1)==0x20) {
                ((StringBuilder)content).setCharAt(content.length()-1, '\n');
            } else if (separate && text.length()>0 && text.charAt(0)==0x20) {
                text = '\n'+text.substring(1);
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
        try {
            ((StringBuilder)this.content).append(text);
            if (quad != null) {
                // The first quad fixes the owner. A later quad must name the same owner object,
                // and that object must be a PDFPage or PageContent, or an IllegalArgumentException
                // is thrown.
                if (path == null) {
                    path = new SimplePath();
                    this.owner = owner;
                } else if (!(owner == this.owner && ((owner instanceof PDFPage) || (owner instanceof PageContent)))) {
                    throw new IllegalArgumentException("Trying to combine two text items from different resources into one");
                }
                // Each quad adds its own closed subpath, so the outline gathers every appended
                // run's quad.
                path.moveTo(quad[0], quad[1]);
                path.lineTo(quad[2], quad[3]);
                path.lineTo(quad[4], quad[5]);
                path.lineTo(quad[6], quad[7]);
                path.closePath();
                baseline = new Line2D.Float(quad[0], quad[1], quad[6], quad[7]);
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
    }

    Line2D getBaseline() {
        return baseline;
    }
    
    SimplePath getPath() {
        return path;
    }
    
    PDFPage getPage() {
        try {
            // Null means no quad has been appended yet.
            if (owner == null) {
                return null;
            } else if (owner instanceof PDFPage) {
                return (PDFPage)owner;
            } else {
                return ((PageContent)owner).getPage();
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
    }
    
    @Override
    void validate(TaggedDocument doc, boolean field, OutputProfiler profiler) {
        boolean privateuse = false;
        // The scan stops at the first private-use code point. A high surrogate with a following
        // char is passed with it to Unicode.fromUTF16, and the index skips past the pair; an
        // unpaired surrogate at the end is tested on its own.
        for (int i=0;i<content.length();i++) {
            int cp = content.charAt(i);
            if (cp>=0xD800 && cp<=0xDBFF && i+1<content.length()) {
                cp = Unicode.fromUTF16(cp, content.charAt(++i));
            }
            if (Unicode.isPrivateUse(cp)) {
                privateuse = true;
                break;
            }
        }
        // Private use text is acceptable if any ancestor has an ActualText attribute
        Node parent = this;
        try {
            // Walks up from the parent; the first Element ancestor with ActualText clears the flag
            // and ends the walk.
            while (parent != null && privateuse) {
                parent = parent.getParentNode();
                if (parent instanceof Element && ((Element)parent).hasAttribute("ActualText")) {
                    privateuse = false;
                }
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
        try {
            if (privateuse) {
                doc.report(this, OutputProfile.Feature.PrivateUseGlyphsWithoutActualText, "Private Use");
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
        // Check that a valid language applies somewhere up the tree
        try {
            // Runs only when the document has no locale, and is skipped once this feature has been
            // reported.
            if (doc.getPDF().getLocale() == null && !doc.isReported(OutputProfile.Feature.TaggedTextLanguageUnspecified)) {
                boolean hasa = false;
                parent = getParentNode();
                while (parent != null && !hasa) {
                    // An ancestor counts only if its lang is non-empty and parses as a locale. An
                    // unparseable lang is passed over, and the walk goes on upward.
                    if (parent instanceof Element && ((Element)parent).getAttribute("lang").length() > 0) {
                        if (PDF.parseLocale(((Element)parent).getAttribute("lang"), false) != null) {
                            hasa = true;
                        }
                    }
                    parent = parent.getParentNode();
                }
                if (!hasa) {
                    doc.report(this, OutputProfile.Feature.TaggedTextLanguageUnspecified, "No Language");
                }
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
    }    

    @Override
    public String toString() {
        try {
            if (this.content == null) {
                return "";
            } else {
                // Prints the content without converting it, so unlike getData this does not freeze
                // a node that is still being appended to.
                return "\""+content+"\"@"+hashCode();   
            }
        } catch (UnsupportedOperationException e) {
            throw unwrap(e);
        }
    }
    
    private static UnsupportedOperationException unwrap(UnsupportedOperationException e) {
        return e;
    }
}
