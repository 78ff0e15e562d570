package org.galteza.util;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A Composite for the separable PDF blend modes (Normal, Multiply, Screen, Darken, Lighten,
 * Difference, Exclusion) with a constant alpha, working on 8-bit samples whose last band is
 * alpha. On a subtractive surface (such as CMYK) the samples are complemented before blending
 * and after, so the modes give the same look as on an additive one.
 */
public final class AdobeComposite implements Composite {

    private final String mode;
    private final float alpha;
    private final boolean subtractive;

    /**
     * @param mode the name of the blend mode
     * @param alpha the constant alpha, 0 to 1
     */
    public AdobeComposite(String mode, float alpha) {
        this(mode, alpha, false);
    }

    private AdobeComposite(String mode, float alpha, boolean subtractive) {
        this.mode = mode;
        this.alpha = alpha;
        this.subtractive = subtractive;
    }

    /**
     * Return the Composite to use on a surface that is subtractive or not. Blend modes are
     * marked to work on complemented samples; other composites are returned as they are.
     */
    public static Composite deriveSubtractive(Composite c, boolean sub) {
        if (c instanceof AdobeComposite && ((AdobeComposite)c).subtractive != sub) {
            AdobeComposite a = (AdobeComposite)c;
            return new AdobeComposite(a.mode, a.alpha, sub);
        }
        return c;
    }

    private int blend(int s, int d) {
        if (mode.equals("Multiply")) return s * d / 255;
        if (mode.equals("Screen")) return s + d - s * d / 255;
        if (mode.equals("Darken")) return Math.min(s, d);
        if (mode.equals("Lighten")) return Math.max(s, d);
        if (mode.equals("Difference")) return Math.abs(s - d);
        if (mode.equals("Exclusion")) return s + d - 2 * s * d / 255;
        return s;
    }

    public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
        return new CompositeContext() {
            public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
                int w = Math.min(src.getWidth(), dstIn.getWidth());
                int h = Math.min(src.getHeight(), dstIn.getHeight());
                int n = dstIn.getNumBands();
                int[] sp = new int[src.getNumBands()], dp = new int[n];
                for (int y=0;y<h;y++) {
                    for (int x=0;x<w;x++) {
                        src.getPixel(src.getMinX()+x, src.getMinY()+y, sp);
                        dstIn.getPixel(dstIn.getMinX()+x, dstIn.getMinY()+y, dp);
                        float sa = sp[sp.length-1] / 255f * alpha;
                        float da = dp[n-1] / 255f;
                        for (int c=0;c<n-1;c++) {
                            int s = subtractive ? 255 - sp[c] : sp[c];
                            int d = subtractive ? 255 - dp[c] : dp[c];
                            int b = blend(s, d);
                            // The blended color shows where both are present, the source alone elsewhere
                            float mixed = (1 - da) * s + da * b;
                            int v = Math.round(sa * mixed + (1 - sa) * d);
                            dp[c] = subtractive ? 255 - v : v;
                        }
                        dp[n-1] = Math.round((sa + da * (1 - sa)) * 255);
                        dstOut.setPixel(dstOut.getMinX()+x, dstOut.getMinY()+y, dp);
                    }
                }
            }
            public void dispose() {
            }
        };
    }
}
