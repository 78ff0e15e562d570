/*
 * Builds an XMP packet as text. set keeps prefixed property names with their values, and write
 * emits each property as a simple element inside one rdf:Description that declares every namespace
 * in the table. Only the values are escaped; the names are written exactly as given.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes an XMP metadata packet of simple properties, each named with one of the usual
 * prefixes (dc, xmp, pdf, xmpMM, pdfaid, pdfx).
 */
class XmpWriter {

    /**
     * Prefix and URI pairs. Each one is declared on the rdf:Description, whether or not a property
     * uses it.
     */
    private static final String[][] NAMESPACES = {
        { "dc", "http://purl.org/dc/elements/1.1/" },
        { "xmp", "http://ns.adobe.com/xap/1.0/" },
        { "pdf", "http://ns.adobe.com/pdf/1.3/" },
        { "xmpMM", "http://ns.adobe.com/xap/1.0/mm/" },
        { "pdfaid", "http://www.aiim.org/pdfa/ns/id/" },
        { "pdfx", "http://ns.adobe.com/pdfx/1.3/" }
    };

    /**
     * LinkedHashMap keeps the order in which names were first set. Setting a name again replaces
     * its value but keeps its place.
     */
    private final Map<String,String> properties = new LinkedHashMap<String,String>();

    /**
     * Set a property such as "pdf:Producer"; a null value removes it.
     */
    void set(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    void write(Writer out) throws IOException {
        out.write("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
        out.write("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n");
        out.write("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n");
        out.write("<rdf:Description rdf:about=\"\"");
        for (String[] ns : NAMESPACES) {
            out.write(" xmlns:" + ns[0] + "=\"" + ns[1] + "\"");
        }
        out.write(">\n");
        for (Map.Entry<String,String> e : properties.entrySet()) {
            // Each property becomes one element named by its key. For example, ("pdf:Producer", "A
            // & B") gives <pdf:Producer>A &amp; B</pdf:Producer>.
            out.write("<" + e.getKey() + ">" + escape(e.getValue()) + "</" + e.getKey() + ">\n");
        }
        out.write("</rdf:Description>\n</rdf:RDF>\n</x:xmpmeta>\n<?xpacket end=\"w\"?>");
    }

    private static String escape(String s) {
        // & is replaced first, so the & that starts each entity added afterwards is not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
