/*
 * Turns a Java 2D linear or radial multi-stop gradient paint into a PDF shading pattern
 * dictionary, which is built once in the constructor. create keeps the patterns in a weak-keyed
 * map, so repeated fills with the same paint object share one pattern. The constructor writes the
 * geometry as the shading's Coords and maps the cycle method to Extend. It gives each interval
 * between stops its own two-colour function and joins them into a stitching function when there
 * are more than two colours.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.util.WeakHashMap;

/**
 * A 'pattern' dictionary representing a radial or linear gradient.
 */
final class GradientPattern extends PdfTypedDictionary {
    /**
     * Weak keys let an entry go once its paint is no longer reachable. The map is not thread-safe,
     * so it is only touched inside the synchronized create.
     */
    private static final WeakHashMap<MultipleGradientPaint,GradientPattern> cache = new WeakHashMap<MultipleGradientPaint,GradientPattern>(); 
    
	/**
	 * The argument must be a MultipleGradientPaint, or the cast fails. A subclass other than
	 * linear or radial is rejected by the constructor.
	 */
	synchronized static GradientPattern create(final Object o) {
    	MultipleGradientPaint paint = (MultipleGradientPaint)o;
        GradientPattern x = cache.get(paint);
        if (x == null) {
            x = new GradientPattern(paint);
            cache.put(paint, x);
        }
        return x;
    }
    
    /**
     * For a radial paint, startX/startY hold the centre, endX/endY the focus and radius the
     * paint's radius. A linear paint has radius 0.
     */
    private final float startX, startY, endX, endY, radius;
    private final float[] fractions;
    private final Color[] colors;
    private final MultipleGradientPaint.CycleMethod cycleMethod;
    private GradientPattern(final MultipleGradientPaint paint) {
        super("Pattern");

        PDFDictionary function;
        PDFArray extend;
    	PDFDictionary shading = new PDFDictionary();
        if (paint instanceof LinearGradientPaint) {
        	shading.put("ShadingType", new PDFNumber(2));
        	final LinearGradientPaint p = (LinearGradientPaint)paint;
        	startX = (float)p.getStartPoint().getX();
        	startY = (float)p.getStartPoint().getY();
        	endX = (float)p.getEndPoint().getX();
        	endY = (float)p.getEndPoint().getY();
        	radius = 0;
        	shading.put("Coords", new PDFArray(startX, startY, endX, endY));
        } else if (paint instanceof RadialGradientPaint) {
        	shading.put("ShadingType", new PDFNumber(3));
        	final RadialGradientPaint p = (RadialGradientPaint)paint;
        	startX = (float)p.getCenterPoint().getX();
        	startY = (float)p.getCenterPoint().getY();
        	endX = (float)p.getFocusPoint().getX();
        	endY = (float)p.getFocusPoint().getY();
        	radius = p.getRadius();
        	// Radial Coords are x0 y0 r0 x1 y1 r1: a zero-radius start circle at the focus and a
        	// circle of the paint's radius at the centre.
        	shading.put("Coords", new PDFArray(endX, endY, 0, startX, startY, radius));
        } else {
        	throw new IllegalArgumentException(paint.getClass().getName());
        }
        fractions = paint.getFractions();
        colors = paint.getColors();
        cycleMethod = paint.getCycleMethod();

        // Without a cycle the end colours fill the area before the start and past the end.
        extend = new PDFArray(2);
        extend.add(PDFBoolean.valueOf(cycleMethod == MultipleGradientPaint.CycleMethod.NO_CYCLE));
        extend.add(PDFBoolean.valueOf(cycleMethod == MultipleGradientPaint.CycleMethod.NO_CYCLE));

        // With exactly two colours, one function runs from the first colour's components to the
        // second's.
        if (colors.length==2) {
            function = FunctionFactory.create(0, 1, (float[])null, 1, 
                    colors[0].getColorComponents(null), 
                    colors[1].getColorComponents(null));
        } else {
            // For three or more stops there are l intervals, each with its own two-colour
            // function. b holds the inner fractions as stitching bounds, and e maps every interval
            // onto 0..1. For fractions {0, 0.4, 1} with three colours, l is 2, b is {0.4} and e is
            // {0, 1, 0, 1}.
            final int l = colors.length-1;
            final float[] b = new float[l-1];
            final PDFDictionary[] f = new PDFDictionary[l];
            final float[] e = new float[l*2];
            System.arraycopy(fractions, 1, b, 0, b.length);
            for (int i=0;i<l;i++) {
                f[i] = FunctionFactory.create(
                	0, 1,
                	(float[])null, 
                	1, 
                    colors[i].getColorComponents(null), 
                    colors[i+1].getColorComponents(null)
                	);
            }
            for (int i=0;i<l;i++) {
                e[i*2+0] = 0;
                e[i*2+1] = 1;
            }
            function = FunctionFactory.create(
            	0, 1,
            	(float[])null, 
            	b, e, 
            	f);
        }

        shading.put("Extend", extend);
        shading.put("Function", function);
        // The colour space is taken from the first colour only.
        shading.put("ColorSpace", PDFColorSpace.fromColorSpace(colors[0].getColorSpace()));
        put("PatternType", new PDFNumber(2));
        put("Shading", shading);
        seal();
    }
    
    /**
     * Equality is identity, so a pattern matches only itself.
     */
    @Override
	public boolean equals(final Object obj) { return obj==this; }
}
