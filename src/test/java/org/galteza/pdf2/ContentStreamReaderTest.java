package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Paint;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContentStreamReaderTest {

    /** Records the glyphs and kerns reported to a TextListener. */
    static class Glyphs implements TextListener {
        final List<PageProcessor.TextGlyph> glyphs = new ArrayList<PageProcessor.TextGlyph>();
        final List<Float> kerns = new ArrayList<Float>();
        public void textStart() { }
        public void textGlyph(PageProcessor.TextGlyph tg) { glyphs.add(tg); }
        public void textEnd(boolean render) { }
        public void textKern(float kerning) { kerns.add(kerning); }
    }

    /** Records the strings and inline images reported. */
    static class Recorder extends ContentStreamReader {
        final List<PageProcessor.TextGlyph> glyphs;
        final List<Float> kerns;
        final List<String> strings = new ArrayList<String>();
        final List<float[]> boxes = new ArrayList<float[]>();
        final List<PDFDictionary> images = new ArrayList<PDFDictionary>();
        final List<byte[]> imageData = new ArrayList<byte[]>();

        Recorder(Glyphs g) {
            super(null, g);
            glyphs = g.glyphs;
            kerns = g.kerns;
        }
        void showText(String text, float[] corners, float fontSize, PDFDictionary font, Paint color, float[] offsets) {
            strings.add(text);
            boxes.add(corners);
        }
        void showInlineImage(PDFDictionary dict, byte[] data, float[] corners, Paint color) {
            images.add(dict);
            imageData.add(data);
        }
    }

    /** A reader with font F1: Widths 250 for the space, 500 for the rest. */
    static Recorder reader() {
        PDFDictionary font = new PDFDictionary();
        font.put("Subtype", new PDFName("Type1"));
        font.put("FirstChar", new PDFNumber(32));
        PDFArray widths = new PDFArray();
        for (int c=32;c<128;c++) {
            widths.add(new PDFNumber(c == 32 ? 250 : 500));
        }
        font.put("Widths", widths);
        PDFDictionary fonts = new PDFDictionary();
        fonts.put("F1", font);
        PDFDictionary resources = new PDFDictionary();
        resources.put("Font", fonts);
        Recorder r = new Recorder(new Glyphs());
        r.setResources(resources);
        return r;
    }

    static Recorder run(String content) throws IOException {
        Recorder r = reader();
        r.parse(new ByteArrayInputStream(PDFObject.toBytes(content)), null);
        return r;
    }

    static void assertPoint(float x, float y, float[] c, int i) {
        assertEquals(x, c[i*2], 0.001f, "x" + (i+1));
        assertEquals(y, c[i*2+1], 0.001f, "y" + (i+1));
    }

    @Test
    void placesTjGlyphsWithFontSizeAndCharSpacing() throws IOException {
        Recorder r = run("BT /F1 10 Tf 2 Tc 100 700 Td (AB) Tj ET");
        assertEquals(1, r.strings.size());
        assertEquals("AB", r.strings.get(0));
        assertEquals(2, r.glyphs.size());
        // A is 500/1000 em at 10pt = 5, plus 2 of character spacing
        assertPoint(100, 700, r.glyphs.get(0).getCorners(), 0);
        assertPoint(100, 710, r.glyphs.get(0).getCorners(), 1);
        assertPoint(105, 700, r.glyphs.get(0).getCorners(), 3);
        assertPoint(107, 700, r.glyphs.get(1).getCorners(), 0);
        assertPoint(114, 700, r.boxes.get(0), 3);
    }

    @Test
    void appliesTjKerningWordSpacingAndHorizontalScale() throws IOException {
        Recorder r = run("BT /F1 10 Tf 3 Tw 50 Tz 0 0 Td [(A) -1000 ( B)] TJ ET");
        assertEquals("A B", String.join("", r.strings));
        assertEquals(-1000f, r.kerns.get(0).floatValue());
        // A: 5*0.5=2.5; kern +10*0.5=5; space: (2.5+3)*0.5=2.75
        assertEquals(7.5f, r.glyphs.get(1).getCorners()[0], 0.001f);
        assertEquals(10.25f, r.glyphs.get(2).getCorners()[0], 0.001f);
    }

    @Test
    void movesLinesWithLeadingQuoteOperatorsAndTextMatrix() throws IOException {
        Recorder r = run("BT /F1 12 Tf 14 TL 10 100 Td (a) Tj T* (b) Tj (c) ' 1 2 (d) \" 0 -20 TD (e) Tj ET "
            + "BT 2 0 0 2 300 400 Tm /F1 5 Tf 4 Ts (f) Tj ET");
        assertEquals(List.of("a", "b", "c", "d", "e", "f"), r.strings);
        assertPoint(10, 100, r.glyphs.get(0).getCorners(), 0);
        assertEquals(86f, r.glyphs.get(1).getCorners()[1], 0.001f);
        assertEquals(72f, r.glyphs.get(2).getCorners()[1], 0.001f);
        assertEquals(58f, r.glyphs.get(3).getCorners()[1], 0.001f);
        // TD sets the leading to 20 and moves down 20
        assertEquals(38f, r.glyphs.get(4).getCorners()[1], 0.001f);
        // rise 4 at scale 2; height 5 at scale 2
        assertPoint(300, 408, r.glyphs.get(5).getCorners(), 0);
        assertPoint(300, 418, r.glyphs.get(5).getCorners(), 1);
    }

    @Test
    void appliesCtmAndRestoresItWithQ() throws IOException {
        Recorder r = run("q 1 0 0 1 100 200 cm BT /F1 10 Tf (A) Tj ET Q BT /F1 10 Tf (B) Tj ET "
            + "q 0 1 -1 0 0 0 cm BT /F1 10 Tf (C) Tj ET Q");
        assertPoint(100, 200, r.glyphs.get(0).getCorners(), 0);
        assertPoint(0, 0, r.glyphs.get(1).getCorners(), 0);
        // rotated 90 degrees: the advance runs up the page
        assertPoint(0, 5, r.glyphs.get(2).getCorners(), 3);
        assertPoint(-10, 0, r.glyphs.get(2).getCorners(), 1);
    }

    @Test
    void formThatSavesWithoutRestoringLeavesTheOuterState() throws IOException {
        PDFStream form = new PDFStream();
        form.put("Subtype", new PDFName("Form"));
        form.setData(PDFObject.toBytes("2 0 0 2 0 0 cm q"));
        Recorder r = reader();
        PDFDictionary fonts = new PDFDictionary();
        fonts.put("F1", r.getResource("Font", "F1"));
        PDFDictionary xobjects = new PDFDictionary();
        xobjects.put("Fm1", form);
        PDFDictionary res = new PDFDictionary();
        res.put("Font", fonts);
        res.put("XObject", xobjects);
        r.setResources(res);
        r.parse(new ByteArrayInputStream(PDFObject.toBytes("/Fm1 Do BT /F1 10 Tf (A) Tj ET")), null);
        // The form's cm stays inside it: A is drawn 10 high, not 20
        assertPoint(0, 10, r.glyphs.get(0).getCorners(), 1);
    }

    @Test
    void decodesTextThroughToUnicode() throws IOException {
        PDFStream cmap = new PDFStream();
        cmap.setData(PDFObject.toBytes("/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
            + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
            + "1 beginbfchar <0003> <0020> endbfchar\n"
            + "1 beginbfrange <0010> <0012> <0041> endbfrange\nendcmap end end"));
        PDFDictionary cid = new PDFDictionary();
        cid.put("DW", new PDFNumber(600));
        PDFArray desc = new PDFArray();
        desc.add(cid);
        PDFDictionary font = new PDFDictionary();
        font.put("Subtype", new PDFName("Type0"));
        font.put("DescendantFonts", desc);
        font.put("ToUnicode", cmap);
        Recorder r = reader();
        PDFDictionary fonts = new PDFDictionary();
        fonts.put("F2", font);
        PDFDictionary res = new PDFDictionary();
        res.put("Font", fonts);
        r.setResources(res);
        r.parse(new ByteArrayInputStream(PDFObject.toBytes("BT /F2 10 Tf <001000030012> Tj ET")), null);
        assertEquals("A C", r.strings.get(0));
        assertEquals(12f, r.glyphs.get(2).getCorners()[0], 0.001f);
    }

    @Test
    void readsInlineImageDataUpToEI() throws IOException {
        Recorder r = run("q 20 0 0 10 5 5 cm BI /W 2 /H 2 /BPC 8 /CS /G ID \u0001EI\u0003\u0004 EI Q "
            + "BI /W 1 /H 1 /F /AHx ID 7F> EI BT /F1 10 Tf (x) Tj ET");
        assertEquals(2, r.images.size());
        assertEquals(4, r.imageData.get(0).length);
        assertEquals('E', r.imageData.get(0)[1]);
        assertEquals("7F>", new String(r.imageData.get(1), "ISO-8859-1"));
        assertEquals(List.of("x"), r.strings);
    }
}
