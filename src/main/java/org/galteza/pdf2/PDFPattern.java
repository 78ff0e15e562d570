package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.galteza.util.ShadablePaint;
import org.galteza.util.ShadablePaintFactory;

/**
 * A <code>Paint</code> object that will repeatedly paint a given PDF canvas
 * in order to fill another object. This can be used to create texture paints and
 * other external fill objects.
 */
public final class PDFPattern implements Paint, ShadablePaint {

    /**
     * The tiling cell, turned into a Pattern dictionary by configureCanvas. When sizes match, this
     * is the caller's own canvas, modified in place.
     */
    private PDFCanvas canvas;

    /**
     * Non-null only for patterns built from a name. getShaded relies on this to decide whether the
     * pattern can be rebuilt with new colors.
     */
    private String patternName;
    private Color foregroundColor, backgroundColor;
    private float originX, endX, originY, endY;

    /**
     * Create a new <code>PDFPattern</code> from a <code>PDFCanvas</code>. If the size of the supplied
     * <code>PDFCanvas</code> is the same as the size of the pattern cell being created, this constructor
     * can save space and produce a smaller generated PDF by directly using the supplied canvas as
     * the Pattern Cell. Otherwise, the supplied canvas is drawn into a new pattern cell of the
     * required size.
     * @param canvas an <code>PDFCanvas</code> object
     * @param x1 the X coordinate to start the pattern at
     * @param y1 the Y coordinate to start the pattern at
     * @param x2 the X coordinate to end the pattern at
     * @param y2 the Y coordinate to end the pattern at
     *
     */
    public PDFPattern(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        float width = x2-x1;
        float height = y2-y1;
        // Within 0.01 in both dimensions, the supplied canvas becomes the cell itself. Otherwise
        // it is drawn, stretched, into a fresh cell of width x height.
        if (Math.abs(width-canvas.getWidth()) < 0.01 && Math.abs(height-canvas.getHeight()) < 0.01) {
            this.canvas = configureCanvas(canvas, x1, y1);
        } else {
            this.canvas = configureCanvas(new PDFCanvas(width, height), x1, y1);
            this.canvas.drawCanvas(canvas, 0, 0, width, height);
            this.canvas.flush();
        }
    }
    
    /**
     * Create a new PDFPattern from a standard pattern. The following patterns are
     * known about:
     * <ul><li> "Stripe" followed by an angle in degrees, e.g. Stripe0, Stripe45, Stripe90.
     * </ul>
     * <p>Any other name is loaded from a properties resource or a resource bundle of that name.
     * If a pattern with the given name is not present, a <code>MissingResourceException</code>
     * will be thrown.
     * @param name the name of the standard pattern.
     * @param x1 the X coordinate to start the pattern at
     * @param y1 the Y coordinate to start the pattern at
     * @param x2 the X coordinate to end the pattern at
     * @param y2 the Y coordinate to end the pattern at
     * @param fore the color of the bar in the pattern
     * @param back the color of the background
     */
    public PDFPattern(String name, float x1, float y1, float x2, float y2, Color fore, Color back) throws MissingResourceException {
        // The corners are sorted so width and height are never negative. getShaded rebuilds from
        // these sorted corners.
        if (x1>x2) {
            float f = x1; x1 = x2; x2 = f;
        }
        if (y1>y2) {
            float f = y1; y1 = y2; y2 = f;
        }
        float width = x2-x1;
        float height = y2-y1;
        ResourceBundle bundle;
        if (name.startsWith("Stripe")) {
            int angle;
            
            // Adding 720 keeps the remainder non-negative for angles down to -720. For example,
            // Stripe-45 gives 675 % 180 = 135, and Stripe200 gives 20. A non-numeric suffix throws
            // NumberFormatException.
            angle = (Integer.parseInt(name.substring(6))+720) % 180;
            float rwh = width+height;
            float dir = 1.0f;
            final float[] rx = new float[4], ry = new float[4];
            // Angles above 90 are mirrored, so 135 becomes 45 with dir = -1. This flips the
            // vertical direction of the stripe.
            if (angle>90) {
                angle = 180-angle;
                dir = -dir;
            }
            // Near-horizontal and near-vertical angles snap to 0 or 90, which keeps tan away from
            // zero and infinity below.
            if (angle > 85) angle = 90;
            if (angle < 5) angle = 0;

            float w, sin=(float)Math.sin(angle * Math.PI / 180d), cos=(float)Math.cos(angle * Math.PI / 180d); // size of objects to paint
            
            // For a 10x10 box at 45 degrees, rwh = 20 / 0.7071 = 28.28 and w = 28.28 / tan(45) =
            // 28.28. At 0 or 90 degrees, w is simply width + height.
            if (angle != 90 && angle != 0) {
                rwh /= cos;
                w = (float)(rwh / Math.tan(angle * Math.PI / 180d));
            } else {
                w = rwh;
            }
            float gap = w+rwh;
            float x = 0, y = 0;
            // Mirrored stripes run downward, so their origin is raised by one cell height.
            if (dir < 0.0f) {
                x = 0;
                y = w;
            }
            // These are the four corners of a long bar centred on (x, y). It reaches gap along
            // (sin, dir*cos) and is width wide across it.
            rx[0] = x + gap*sin + width*cos/2; ry[0] = y + dir*gap*cos - dir*width*sin/2;
            rx[1] = x + gap*sin - width*cos/2; ry[1] = y + dir*gap*cos + dir*width*sin/2;
            rx[2] = x - gap*sin - width*cos/2; ry[2] = y - dir*gap*cos + dir*width*sin/2;
            rx[3] = x - gap*sin + width*cos/2; ry[3] = y - dir*gap*cos - dir*width*sin/2;
            
            String action = "";
            // The bar is drawn three times, at -1, 0 and +1 cell steps, so parts crossing the cell
            // edge still meet the neighbouring cells. After mirroring the angle is at most 90, so
            // the test is effectively angle > 45: those step vertically by w, the rest
            // horizontally by rwh.
            for (int j = -1; j<2; j++) {
                for (int i = 0; i<4; i++) {
                    float rrx, rry;
                    if (angle > 45 && angle < 135) {
                        rrx = rx[i];
                        rry = ry[i]+w*j;
                    } else {
                        rrx = rx[i]+rwh*j;
                        rry = ry[i];
                    }
                    // These are raw PDF path operators: m starts each quad, l adds corners, and f
                    // fills it.
                    action += rrx + " " + rry + (i==0 ? " m " : " l ");
                }
                action += "f\n";
            }
            // The stripe cell takes these dimensions instead of the requested box. This makes the
            // scale below 1:1 for stripes.
            width = rwh;
            height = w;
            
            bundle = new PatternBundle(new String[][] {
                new String[] { "width", Float.toString(width) },
                new String[] { "height", Float.toString(height) },
                new String[] { "action", action },
            });
        } else {
            // A properties file beside this class is tried first, then a ResourceBundle of that
            // name. Either must supply width, height and action.
            InputStream is = getClass().getResourceAsStream("resources/patterns/patterns/"+name+".properties");
            if (is != null) {
                try { bundle = new PropertyResourceBundle(is); }
                catch (IOException ex) { throw PDFObject.wrapException(ex); }
                finally { try { is.close(); } catch (Exception e) { } }
            } else {
                bundle = ResourceBundle.getBundle(name);
            }
        }
        // Saved so the scaling applied below is undone by the restore before the flush.
        this.canvas = configureCanvas(new PDFCanvas(width,height), x1, y1);
        this.canvas.save();
        float pattwidth = Float.parseFloat(bundle.getString("width"));
        float pattheight = Float.parseFloat(bundle.getString("height"));
        // Maps the pattern's own units onto the cell. For example, an 8x8 pattern in a 16x16 cell
        // is scaled by 2.
        canvas.scaleContent(width/pattwidth, height/pattheight);
        PDFStyle style = new PDFStyle();
        // A null background leaves the cell unpainted between the foreground marks.
        if (back != null) {
            style.setFillColor(back);
            canvas.setStyle(style);
            canvas.drawRectangle(0, 0, pattwidth, pattheight);
        }
        style.setFillColor(fore);
        canvas.setStyle(style);
        // Flushed so the fill color is written before the raw operators, which fill with the
        // current color.
        canvas.applyStyle();
        canvas.appendRaw(bundle.getString("action"));
        canvas.appendRaw("\n");
        
        // Set these fields *only* if we got here from a pattern name, this is
        // used to detect if we can safely do getShaded() later.
        this.patternName = name;
        this.foregroundColor = fore;
        this.backgroundColor = back;
        this.endX = x2;
        this.endY = y2;
        this.originX = x1;
        this.originY = y1;
        
        canvas.restore();
        canvas.flush();
    }
    
    private PDFCanvas configureCanvas(PDFCanvas canvas, float x, float y) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        
        // PatternType 1 is a tiling pattern, PaintType 1 is colored, and TilingType 1 is constant
        // spacing. XStep and YStep equal the BBox so cells abut.
        canvas.put("Type", PDFName.valueOf("Pattern"));
        canvas.remove("FormType");
        canvas.put("PatternType", new PDFNumber(1));
        canvas.put("PaintType", new PDFNumber(1));
        canvas.put("TilingType", new PDFNumber(1));
        canvas.put("BBox", new PDFArray(0f,0f,width,height));
        canvas.put("XStep", new PDFNumber(width));
        canvas.put("YStep", new PDFNumber(height));
        // The Matrix is written only for a non-zero origin, since the default is identity.
        if (x != 0 || y != 0) {
            // Use the pattern matrix to translate the pattern
            // contents to the pattern origin.
            canvas.put("Matrix", new PDFArray(1f,0f,0f,1f,x,y));
        }
        return canvas;
    }

    PDFCanvas getCanvas() {
        return canvas;
    }

    @Override
    public int getTransparency() {
        return Paint.OPAQUE;
    }

    @Override
    public PaintContext createContext(ColorModel colorModel, 
        Rectangle deviceBounds, Rectangle2D userBounds,
        AffineTransform xform, RenderingHints hints) {
    
        throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * <p>Return a copy of this <code>PDFPattern</code> with its colors shaded by the specified amounts.
     * Patterns not created from a pattern name are returned unchanged.
     * @param r the amount to shade red by
     * @param g the amount to shade green by
     * @param b the amount to shade blue by
     */
    @Override
    public Paint getShaded(float r, float g, float b) {
        // Only named patterns can be regenerated with new colors. Canvas-based patterns are
        // returned as they are.
        if (patternName != null) {
            Color bkg = (Color)ShadablePaintFactory.getInstance(backgroundColor).getShaded(r, g, b);
            Color fgr = (Color)ShadablePaintFactory.getInstance(foregroundColor).getShaded(r, g, b);
            return new PDFPattern(patternName, originX, originY, endX, endY, fgr, bkg);
        } else {
            return this;
        }
    }

    /**
     * <p>Return a copy of this <code>PDFPattern</code> with its colors shaded by the specified amounts.
     * @param r the amount to shade red by
     * @param g the amount to shade green by
     * @param b the amount to shade blue by
     */
    public PDFPattern brightnessClone(float r, float g, float b) {
        // The cast holds because getShaded only returns this or a new PDFPattern.
        return (PDFPattern)getShaded(r, g, b);
    }
    
    /**
     * Holds the generated stripe entries, so both stripe and resource patterns are read through
     * the same getString calls.
     */
    private static class PatternBundle extends ListResourceBundle {
        private Object[][] contents;
        public PatternBundle(String[][] contents) {
            this.contents = contents;
        }
        @Override
        public Object[][] getContents() { return contents; }
    }
}
