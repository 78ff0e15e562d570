/*
 * Turns a two-colour Java 2D GradientPaint into an axial PDF shading pattern. One pattern is
 * cached per paint object in a weak-keyed map that is guarded by the synchronized create. The
 * constructor reads both points and both colours, builds a single function from the first colour
 * to the second and stores the finished dictionary.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.WeakHashMap;

/**
 * A 'pattern' dictionary representing a linear gradient.
 */
final class LinearGradientPattern extends PdfTypedDictionary {

    /**
     * An entry disappears once its paint is no longer strongly reachable.
     */
    private static final WeakHashMap<GradientPaint,LinearGradientPattern> cache = new WeakHashMap<GradientPaint,LinearGradientPattern>(); 
    
    synchronized static LinearGradientPattern create(final GradientPaint paint) {
        LinearGradientPattern x = cache.get(paint);
        if (x == null) {
            x = new LinearGradientPattern(paint);
            cache.put(paint, x);
        }
        return x;
    }
    
    private final Color startColor, endColor;
    private final float startX, startY, endX, endY;
    private LinearGradientPattern(final GradientPaint paint) {
        super("Pattern");
        startColor = paint.getColor1();
        endColor = paint.getColor2();
        startX = (float)paint.getPoint1().getX();
        startY = (float)paint.getPoint1().getY();
        endX = (float)paint.getPoint2().getX();
        endY = (float)paint.getPoint2().getY();

        // Extend true at both ends, so the end colours fill the area before the start point and
        // past the end point.
        final PDFArray extend = new PDFArray(2);
        extend.add(PDFBoolean.TRUE);
        extend.add(PDFBoolean.TRUE);
        // One function spans the axis, from the first colour's components to the second's.
        final PDFDictionary function = FunctionFactory.create(0,1, (float[])null, 1, 
                startColor.getColorComponents(null), 
                endColor.getColorComponents(null));

        final PDFDictionary shading = new PDFDictionary();
        shading.put("ShadingType", new PDFNumber(2));
        shading.put("Coords", new PDFArray(startX, startY, endX, endY));
        shading.put("Extend", extend);
        shading.put("Function", function);
        // The colour space comes from the start colour alone.
        shading.put("ColorSpace", PDFColorSpace.fromColorSpace(startColor.getColorSpace()));
        put("PatternType", new PDFNumber(2));
        put("Shading", shading);
        seal();
    }
    
    /**
     * Unlike GradientPattern, two patterns are equal when their four coordinates and both colours
     * match, even if they were built from different paints.
     */
    @Override
	public boolean equals(final Object obj) {
        if (obj instanceof LinearGradientPattern) {
            final LinearGradientPattern p = (LinearGradientPattern)obj;
            return p.startX == startX && p.startY == startY && p.endX == endX && p.endY == endY && 	p.startColor.equals(startColor) && p.endColor.equals(endColor);
        } else {
        	return false;
        }
    }
}
