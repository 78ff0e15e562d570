/*
 * Tests of the PDF color spaces: Lab conversion to and from CIE XYZ with its normalized components
 * and clamping, calibrated RGB round trips and agreement with sRGB, and the type reported for a
 * DeviceN space of ten colorants. Each test builds its space directly and compares floats within a
 * tolerance.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.color.ColorSpace;

import org.junit.jupiter.api.Test;

class ColorSpacesTest {

    private static final float[] ROMM = { 1.346f, -0.2556f, -0.0511f, -0.5446f, 1.5082f, 0.0205f, 0, 0, 1.2123f };

    @Test
    void labWhiteIsTheWhitePoint() {
        // The white point is cloned because it is a shared static array and fromCIEXYZ is handed
        // an array it could write into.
        float[] lab = LabColorSpace.D50Space.fromCIEXYZ(CalibratedRGBColorSpace.D50White.clone());
        // Normalized: L 100, a 0, b 0 with the default range of -100 to 100
        assertArrayEquals(new float[] { 1, 0.5f, 0.5f }, lab, 0.001f);
    }

    @Test
    void labRoundTripsThroughXYZ() {
        float[] xyz = { 0.3f, 0.25f, 0.1f };
        // The input is cloned so that xyz still holds the original values to compare with after
        // the round trip.
        float[] back = LabColorSpace.D50Space.toCIEXYZ(LabColorSpace.D50Space.fromCIEXYZ(xyz.clone()));
        assertArrayEquals(xyz, back, 0.001f);
    }

    @Test
    void labColorsKeepTheirComponentsAndAdaptTheirWhitePoint() {
        // L 50, a 0, b -50 is stored normalized, and drawing the color leaves it so
        java.awt.Color c = LabColorSpace.getColor(50, 0, -50);
        assertArrayEquals(new float[] { 0.5f, 0.5f, 0.25f }, c.getColorComponents(null), 0.0001f);
        // sRGB red is L 53.24, a 80.09, b 67.20 relative to D65
        float[] red = LabColorSpace.getColorD65(53.24f, 80.09f, 67.20f).getRGBColorComponents(null);
        assertArrayEquals(new float[] { 1, 0, 0 }, red, 0.01f);
    }

    @Test
    void labBIsClampedToItsOwnRange() {
        // a* limited to -10..10, b* to -100..100: a strong yellow keeps its large b*
        LabColorSpace lab = new LabColorSpace(CalibratedRGBColorSpace.D50White, null, new float[] { -10, 10, -100, 100 });
        float[] xyz = LabColorSpace.labToXyz(new float[] { 80, 0, 90 }, CalibratedRGBColorSpace.D50White, null);
        float[] v = lab.fromCIEXYZ(xyz);
        // b* 90 lies inside -100..100, so it normalizes to (90 + 100) / 200 = 0.95 rather than
        // being cut to the a* range.
        assertEquals(0.95f, v[2], 0.001f);
    }

    @Test
    void calibratedRgbRoundTripsThroughRGB() {
        ColorSpace cs = new CalibratedRgbColorSpace(CalibratedRGBColorSpace.D50White, null, ROMM, new float[] { 1.8f, 1.8f, 1.8f });
        float[] v = { 0.4f, 0.5f, 0.3f };
        assertArrayEquals(v, cs.fromRGB(cs.toRGB(v)), 0.01f);
    }

    @Test
    void calRgbFromSRGBChromaticitiesDrawsLikeSRGB() {
        PDFColorSpace cs = new PDFColorSpace(0.3127f, 0.329f, 0.64f, 0.33f, 0.3f, 0.6f, 0.15f, 0.06f, 2.2f);
        float[] rgb = cs.getColorSpace().toRGB(new float[] { 0.5f, 0.2f, 0.8f });
        float[] srgb = ColorSpace.getInstance(ColorSpace.CS_sRGB).fromCIEXYZ(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB).toCIEXYZ(
            new float[] { (float)Math.pow(0.5, 2.2), (float)Math.pow(0.2, 2.2), (float)Math.pow(0.8, 2.2) }));
        // The expected value linearizes each component with a 2.2 power and converts linear RGB to
        // sRGB through XYZ; the 0.02 tolerance covers the gap between the sRGB curve and a pure
        // 2.2 gamma.
        assertArrayEquals(srgb, rgb, 0.02f);
    }

    @Test
    void tenColorantsMakeATenColorSpace() {
        PDFDictionary f = FunctionFactory.create(0, 1, null, 1, new float[] { 0 }, new float[] { 1 });
        String[] names = new String[10];
        for (int i=0;i<names.length;i++) {
            names[i] = "Ink" + i;
        }
        DeviceNColorSpace cs = new DeviceNColorSpace(names, ColorSpace.getInstance(ColorSpace.CS_GRAY), new PDFFunction(f));
        // TYPE_ACLR is the ColorSpace type for spaces of ten components.
        assertEquals(ColorSpace.TYPE_ACLR, cs.getType());
    }
}
