package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

class GradientPatternTest {

    @Test
    void radialCoordsRunFromTheFocusToTheCircle() {
        RadialGradientPaint paint = new RadialGradientPaint(new Point2D.Float(10, 20), 5, new Point2D.Float(11, 21),
            new float[] { 0, 1 }, new Color[] { Color.red, Color.blue }, RadialGradientPaint.CycleMethod.NO_CYCLE);
        PDFDictionary shading = GradientPattern.create(paint).getDictionary("Shading");
        assertEquals(3, shading.getNumber("ShadingType").intValue());
        PDFArray coords = shading.getArray("Coords");
        float[] expected = { 11, 21, 0, 10, 20, 5 };
        for (int i=0;i<6;i++) {
            assertEquals(expected[i], coords.getNumber(i).floatValue(), 0.001f);
        }
    }
}
