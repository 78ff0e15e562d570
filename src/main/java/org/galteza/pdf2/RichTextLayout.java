package org.galteza.pdf2;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Lays out the rich text of a form field, simple XHTML with a body of paragraphs, in a
 * LayoutBox.
 */
final class RichTextLayout {

    private RichTextLayout() {
    }

    /**
     * Adds the paragraphs of rich text to a LayoutBox, each styled as its markup says.
     */
    static final class Formatter {

        /**
         * Parse the rich text and add its paragraphs to the box, starting from the given style.
         * Font families named in the text are not looked up, so they leave the font as it is.
         * @param value the rich text, an XHTML body of paragraphs
         * @param box the box to add the text to
         * @param style the style of text that has no style of its own
         * @param textFormat the text format of the field; not used here
         */
        void format(String value, LayoutBox box, PDFStyle style, PDFArray textFormat) {
            StyleParsingHandler handler = new StyleParsingHandler(new PDFStyle[] { style }, box, new HashMap(), null);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.newSAXParser().parse(new InputSource(new StringReader(value)), handler);
            } catch (Exception e) {
                throw PDFObject.wrapException(e);
            }
        }
    }
}
