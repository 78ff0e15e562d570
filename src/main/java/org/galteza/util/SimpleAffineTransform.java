package org.galteza.util;

import java.awt.geom.AffineTransform;

/**
 * An affine transform of points given as two floats: x' = a*x + c*y + e, y' = b*x + d*y + f.
 */
public class SimpleAffineTransform {

    private final float a, b, c, d, e, f;

    /**
     * Create the identity transform.
     */
    public SimpleAffineTransform() {
        this(1, 0, 0, 1, 0, 0);
    }

    public SimpleAffineTransform(float a, float b, float c, float d, float e, float f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    /**
     * Create a transform with the same matrix as an AffineTransform.
     */
    public SimpleAffineTransform(AffineTransform t) {
        this((float)t.getScaleX(), (float)t.getShearY(), (float)t.getShearX(), (float)t.getScaleY(), (float)t.getTranslateX(), (float)t.getTranslateY());
    }

    /**
     * Return the x coordinate of the transformed point.
     */
    public float cx(float x, float y) {
        return a*x + c*y + e;
    }

    /**
     * Return the y coordinate of the transformed point.
     */
    public float cy(float x, float y) {
        return b*x + d*y + f;
    }
}
