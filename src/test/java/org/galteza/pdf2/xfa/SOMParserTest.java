/*
 * Parses SOM expressions with SOMParser and evaluates them against a small data tree. The tests
 * cover absolute paths from xfa, the $data, $record and $ shortcuts, indexes, ".." descendant
 * steps, parent, "#" tag steps, empty results and parse errors. setUp builds a fresh tree for each
 * test, and select passes the context node as a one-element list, or an empty list when there is
 * none.
 */
package org.galteza.pdf2.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SOMParserTest {

    XFANode xfa, form1;

    /**
     * Parses the XML with namespaces on and keeps only the xfa root of DataLoader's result;
     * MergeTest reuses it.
     */
    static XFANode load(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return DataLoader.load(f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()).xfa;
    }

    @BeforeEach
    void setUp() throws Exception {
        xfa = load("<xdp:xdp xmlns:xdp='http://ns.adobe.com/xdp/'>"
            + "<xfa:datasets xmlns:xfa='http://www.xfa.org/schema/xfa-data/1.0/'><xfa:data>"
            + "<form1><a>one</a><a>two</a><sub><b>deep</b></sub></form1></xfa:data></xfa:datasets></xdp:xdp>");
        // form1, the only child of data, is the context for the relative-path tests.
        form1 = DataLoaderTest.child(DataLoaderTest.child(DataLoaderTest.child(xfa, "datasets"), "data"), "form1");
    }

    List<?> select(String path, XFANode context) throws ParseException {
        // The parse is given the xfa root, and evaluate gets the context list; the result is cast
        // to a list of matched nodes.
        SOMExpression e = new SOMParser(path).parse(xfa);
        return (List<?>) e.evaluate(context == null ? Collections.emptyList() : Collections.singletonList(context));
    }

    String value(String path, XFANode context) throws ParseException {
        // Takes the first match only, so a path that matches nothing throws
        // IndexOutOfBoundsException here rather than returning null.
        return ((XFANode) select(path, context).get(0)).getValue();
    }

    @Test
    void absolutePathWithIndex() throws Exception {
        // Indexes start at zero, so [1] picks the second a, "two".
        assertEquals("two", value("xfa.datasets.data.form1.a[1]", null));
        // With no index the first match is taken, "one".
        assertEquals("one", value("$data.form1.a", null));
    }

    @Test
    void relativePathFromContext() throws Exception {
        assertEquals("two", value("a[1]", form1));
        // "$" stands for the context node itself, so $.sub.b walks form1, then sub, then b.
        assertEquals("deep", value("$.sub.b", form1));
    }

    @Test
    void descendantStep() throws Exception {
        // The ".." step searches every level below data, which reaches b inside form1.sub.
        assertEquals("deep", value("$data..b", null));
    }

    @Test
    void parentStep() throws Exception {
        // $record resolves to form1 here, so sub.parent leads back to the same form1 node.
        assertEquals(form1, select("$record.sub.parent", null).get(0));
    }

    @Test
    void tagNameStep() throws Exception {
        // "#a" matches by tag name rather than by name, and [1] picks the second such element.
        assertEquals("two", value("$record.#a[1]", null));
    }

    @Test
    void unmatchedStepsSelectNothing() throws Exception {
        // There are only two a elements, so index 2 matches none.
        assertEquals(0, select("$data.form1.a[2]", null).size());
        // A later step is not searched for from the context when an earlier one matches nothing
        assertEquals(0, select("$record.info.a", form1).size());
        assertEquals(0, select("$record.info..b", form1).size());
    }

    @Test
    void badPathsThrow() {
        // An unclosed index, an index that is not a number, and a path ending in a bare ".." each
        // fail with ParseException during parsing, before any evaluation.
        assertThrows(ParseException.class, () -> new SOMParser("form1.a[").parse(xfa));
        assertThrows(ParseException.class, () -> new SOMParser("form1.a[x]").parse(xfa));
        assertThrows(ParseException.class, () -> new SOMParser("form1..").parse(xfa));
    }
}
