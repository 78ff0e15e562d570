package org.galteza.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

/**
 * A factory for creating ShadablePaint instances, which
 * can return {@link ShadablePaint#getShaded modified} version
 * of a the source Paint which have had their brightness either
 * increased or decreased.
 * <p>
 * A simple usage of a ShadablePaint would be this:
 * <blockquote><pre>
 *     Paint paint;   // object to shade
 *     ShadablePaint shadable;  // paint that can be shaded
 *     Paint darker;  // shaded paint
 *
 *     paint = ...; // get the paint (or derive it)
 *     shadable = ShadablePaintFactory.getInstance(paint);
 *     darker = shadable.getShaded(-0.5f, 0.4f, 0.8f);
 * </pre></blockquote>
 *
 */
public final class ShadablePaintFactory {

    /**
     * Return a ShadablePaint, from the supplied instance.
     * <ul>
     *   <li> if <b>paint</b> is already an instance of ShadablePaint, it will be returned.
     *   <li> if <b>paint</b> is a Color, a ShadablePaint that shades the Color will be returned.
     *   <li> if <b>paint</b> is a GradientPaint, a ShadablePaint that shades the
     *          GradientPaint will be returned.
     *   <li> if <b>paint</b> is a TexturePaint, a ShadablePaint that shades the
     *          TexturePaint will be returned.
     *   <li> in all other cases, a ShadablePaint that always returns <b>paint</b> will be returned.
     * </ul>
     */
    public static ShadablePaint getInstance(Paint paint) {
        // ShadablePaint is tested first, so a paint that also extends Color or another handled
        // type is returned as itself.
        if (paint instanceof ShadablePaint)
            return (ShadablePaint)paint;
        else if (paint instanceof Color) 
            return new ShadableColor((Color)paint);
        else if (paint instanceof GradientPaint)
            return new ShadableGradient((GradientPaint)paint);
        else if (paint instanceof TexturePaint)
            return new ShadableTexture((TexturePaint)paint);
        else
            return new WrappedPaint(paint);
    }

    /**
     * Return the Color (or an approximation) at a fixed position between 0 and 1 in a
     * GradientPaint. Where both endpoints are in the same colour space their components
     * are interpolated, otherwise the RGB and alpha values are.
     */
    public static Color getColorAt(GradientPaint paint, double position) {
        Color c1 = paint.getColor1();
        Color c2 = paint.getColor2();
        Color c = null;
        // position is clamped to the range 0 to 1.
        if (position<0.0)
            position = 0.0;
        if (position>1.0)
            position = 1.0;
        try {
            // Different colour spaces jump to the RGB fallback below. So does any failure while
            // building the colour.
            if (c1.getColorSpace() != c2.getColorSpace())
                throw new Exception();
            float[] p1 = c1.getColorComponents(null);
            float[] p2 = c2.getColorComponents(null);
            for (int i = 0; i < p1.length; i++)
                p1[i] += (p2[i] - p1[i]) * position;
            float alpha = (float)((c1.getAlpha()+(c2.getAlpha()-c1.getAlpha())*position)/255.0);
            c = new Color(c1.getColorSpace(), p1, alpha);
        } catch (Throwable t) {
            // Each channel is interpolated, then truncated toward zero. Red going from 0 to 255 at
            // 0.5 gives 127.
            int red =   (int) ((c2.getRed()-c1.getRed())   * position);
            int green = (int) ((c2.getGreen()-c1.getGreen()) * position);
            int blue =  (int) ((c2.getBlue()-c1.getBlue())  * position);
            int alpha = (int) ((c2.getAlpha()-c1.getAlpha()) * position);
            c = new Color(c1.getRed()+red, c1.getGreen()+green, c1.getBlue()+blue, c1.getAlpha()+alpha);
        }
        return c;
    }


    private static final class ShadableGradient implements ShadablePaint {
        private final GradientPaint gradient;

        ShadableGradient(GradientPaint gradient) {
            this.gradient = gradient;
        }

        public Paint getShaded(float shadeby, float lumlower, float lumupper) {
            if (shadeby==0)
                return gradient;
            Color c1 = gradient.getColor1();
            Color c2 = gradient.getColor2();
            // The cast holds because ShadableColor.getShaded always returns a Color. Both ends get
            // the same shading, and the points and cyclic flag are kept.
            c1 = (Color)new ShadableColor(c1).getShaded(shadeby,lumlower,lumupper);
            c2 = (Color)new ShadableColor(c2).getShaded(shadeby,lumlower,lumupper);
            return new GradientPaint(gradient.getPoint1(), c1, gradient.getPoint2(), c2, gradient.isCyclic());
        }
    }

    private static final class ShadableTexture implements ShadablePaint {
        private final TexturePaint texture;

        ShadableTexture(TexturePaint texture) {
            this.texture = texture;
        }

        public Paint getShaded(float shadeby, float lumlower, float lumupper) {
            if (shadeby==0)
                return texture;
            // This adds shadeby*256 to the samples, so -0.5 gives -128, and a scale of 1 leaves
            // them otherwise unchanged. lumlower and lumupper are not used for textures.
            RescaleOp op = new RescaleOp(1, shadeby*256, null);
            BufferedImage texture = op.filter(this.texture.getImage(), null);
            return new TexturePaint(texture, this.texture.getAnchorRect());
        }
    }

    private static class ShadableColor implements ShadablePaint {
        private final Color color;

        ShadableColor(Color color) {
            this.color = color;
        }

        /**
         * Return a lighter or darker version of this Paint
         */
        public Paint getShaded(float shadeby, float lumlower, float lumupper) {
            if (shadeby==0)
                return color;
            ColorSpace cs = null;
            try {
                cs = color.getColorSpace();
                // Colours in the same space as Color.red skip the conversion below and are built
                // directly from ARGB. A failure reading the space does the same.
                if (cs==Color.red.getColorSpace())
                    cs = null;
            } catch (Throwable t) {
                cs = null;
            }

            Color c = null;
            float[] hsb = new float[3];
            int alpha = color.getAlpha();
            Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);

            // Brightness moves by shadeby and is then clamped to the bounds, which are first
            // limited to 0 to 1. The lower bound is applied last, so it wins if lumlower >
            // lumupper. With brightness 0.6 and arguments (-0.5, 0.4, 0.8), the result 0.1 is
            // raised to 0.4.
            hsb[2] += shadeby;
            if (lumupper>1) lumupper = 1;
            if (lumlower<0) lumlower = 0;
            if (hsb[2]>lumupper) hsb[2] = lumupper;
            if (hsb[2]<lumlower) hsb[2] = lumlower;
            int rgb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
            if (cs!=null) {
                try {
                    // hsb is reused to hold the RGB result as 0-1 floats for fromRGB.
                    hsb[0] = ((rgb >> 16) & 0xff) / 255f;
                    hsb[1] = ((rgb >> 8) & 0xff) / 255f;
                    hsb[2] = (rgb & 0xff) / 255f;
                    hsb = cs.fromRGB(hsb);
                    c = new Color(cs, hsb, alpha/255f);
                } catch (Throwable t) {
                    cs = null;
                }
            } 
            if (cs==null)
                c = new Color((rgb & 0xFFFFFF) + (alpha<<24), true);
            return c;        
        }
    }

    private static final class WrappedPaint implements ShadablePaint {
        private final Paint paint;

        WrappedPaint(Paint paint) {
            this.paint = paint;
        }

        /**
         * Shading has no effect here: the wrapped paint is returned whatever the arguments.
         */
        public Paint getShaded(float shadeby, float lumlower, float lumupper) {
            return paint;
        }
    }

}
