/*
 * Tests how a canvas writes gradient and tiling paints. A style is set on a canvas, a rectangle is
 * drawn, and the canvas is placed on a page. The document is rendered and parsed back, then the
 * pattern resources of the resulting form are inspected. Reading the written bytes back checks the
 * file itself rather than the objects held in memory.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class GradientPatternTest {

    /**
     * Compares space-separated numbers with a PDF number array, first by length and then element
     * by element within 0.001. Values written as reals still match, such as 0.5 read back with
     * rounding.
     */
    private static void assertNumbers(String expected, PDFArray a) {
        String[] e = expected.split(" ");
        assertEquals(e.length, a.size());
        for (int i=0;i<e.length;i++) {
            assertEquals(Float.parseFloat(e[i]), a.getNumber(i).floatValue(), 0.001f);
        }
    }

    // The form, written and read back, of a canvas with a rectangle drawn on it in the style
    private static PDFStream drawnForm(PDFStyle style) throws IOException {
        PDFCanvas canvas = new PDFCanvas(100, 50);
        canvas.setStyle(style);
        canvas.drawRectangle(0, 0, 100, 50);
        PDF pdf = new PDF();
        PDFPage page = new PDFPage(200, 100);
        page.drawCanvas(canvas, 0, 0, 100, 50);
        pdf.getPages().add(page);

        // The canvas is found as X1 in the XObject resources of the first page, which is reached
        // through Root, Pages and Kids.
        PDFDictionary trailer = PDFWriterTest.read(PDFWriterTest.render(pdf), new XRefTable());
        return trailer.getDictionary("Root").getDictionary("Pages").getArray("Kids").getDictionary(0)
            .getDictionary("Resources").getDictionary("XObject").getStream("X1");
    }

    @Test
    void canvasWritesGradientPaintsAsPatternColors() throws IOException {
        PDFStyle style = new PDFStyle();
        style.setLineColor(new GradientPaint(0, 0, Color.red, 100, 0, Color.blue));
        style.setFillColor(new RadialGradientPaint(new Point2D.Float(10, 20), 5, new Point2D.Float(11, 21),
            new float[] { 0, 0.5f, 1 }, new Color[] { Color.red, Color.green, Color.blue }, RadialGradientPaint.CycleMethod.NO_CYCLE));
        PDFStream form = drawnForm(style);
        String drawn = PDFWriterTest.text(form.getInputStream());
        // The stroking operators (CS, SCN) use P1 and the non-stroking ones (cs, scn) use P2, so
        // the line colour is written before the fill colour.
        assertTrue(drawn.contains("/Pattern CS /P1 SCN\n/Pattern cs /P2 scn\n"), drawn);
        PDFDictionary patterns = form.getDictionary("Resources").getDictionary("Pattern");

        PDFDictionary linear = patterns.getDictionary("P1");
        assertEquals("Pattern", linear.getName("Type").getValue());
        // PatternType 2 is a shading pattern. Its ShadingType 2 is axial, and its Coords are the
        // GradientPaint's two points, (0,0) and (100,0).
        assertEquals(2, linear.getNumber("PatternType").intValue());
        PDFDictionary shading = linear.getDictionary("Shading");
        assertEquals(2, shading.getNumber("ShadingType").intValue());
        assertNumbers("0 0 100 0", shading.getArray("Coords"));
        // Acyclic paints fill with their end colours before the start and past the end
        assertEquals("[true true]", shading.getArray("Extend").toString());
        PDFDictionary function = shading.getDictionary("Function");
        // FunctionType 2 interpolates from C0 to C1. The colour components are scaled from 0–255
        // to 0–1, so red is 1 0 0 and blue is 0 0 1.
        assertEquals(2, function.getNumber("FunctionType").intValue());
        assertNumbers("1 0 0", function.getArray("C0"));
        assertNumbers("0 0 1", function.getArray("C1"));

        shading = patterns.getDictionary("P2").getDictionary("Shading");
        // ShadingType 3 is radial, with Coords given as x0 y0 r0 x1 y1 r1.
        assertEquals(3, shading.getNumber("ShadingType").intValue());
        // From a zero-radius circle at the focus to the paint's circle at its centre
        assertNumbers("11 21 0 10 20 5", shading.getArray("Coords"));
        assertEquals("[true true]", shading.getArray("Extend").toString());
        function = shading.getDictionary("Function");
        // Three colours need a stitching function (type 3) made of two sub-functions. Bounds holds
        // only the interior stop, 0.5, and the second sub-function starts at green, 0 1 0.
        assertEquals(3, function.getNumber("FunctionType").intValue());
        assertNumbers("0.5", function.getArray("Bounds"));
        assertNumbers("0 1 0", function.getArray("Functions").getDictionary(1).getArray("C0"));
    }

    @Test
    void canvasPatternCellHoldsWhatWasDrawnOnIt() throws IOException {
        // A 10 by 10 cell holding one red rectangle becomes the tile of the fill pattern.
        PDFCanvas cell = new PDFCanvas(10, 10);
        PDFStyle red = new PDFStyle();
        red.setFillColor(Color.red);
        cell.setStyle(red);
        cell.drawRectangle(2, 2, 8, 8);
        PDFStyle style = new PDFStyle();
        style.setFillColor(new PDFPattern(cell, 0, 0, 10, 10));
        // Only the fill uses a pattern, so the tiling pattern is P1. Its content stream must
        // replay the cell's red fill (1 0 0 rg) and its rectangle (re).
        PDFStream pattern = drawnForm(style).getDictionary("Resources").getDictionary("Pattern").getStream("P1");
        String drawn = PDFWriterTest.text(pattern.getInputStream());
        assertTrue(drawn.contains("1 0 0 rg") && drawn.contains(" re"), drawn);
    }
}
