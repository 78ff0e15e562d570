package org.galteza.util;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/**
 * A TransformGraphics wraps an existing Graphics2D - operations on the TransformGraphics
 * are reflected in the wrapped Graphics2D, but operations performed directly to the wrapped
 * Graphics2D are not reflected here (ie this isn't a "view"). However the {@link #setTransform}
 * method and clipping methods take into account the transform the wrapped Graphics2D had
 * when this object was created, so they behave as they would if the TransformGraphics was
 * a new Graphics2D created off that state.<p>
 * 
 * For example:
 * <pre>
 *   Graphics2D g;  // We're given this
 *   AffineTransform transform = new AffineTransform(2,0,0,2,0,0);
 *   TransformGraphics tg = new TransformGraphics(g);
 *   tg.setTransform(transform);
 *   tg.setClip(new Rectangle(18,36));
 *   ...draw stuff, current user area is (0,0)-(18,36)
 * </pre>
 */
   
public class TransformGraphics extends GraphicsWrapper {

    private final AffineTransform baseTransform;
    private AffineTransform currentTransform = new AffineTransform();

    /**
     * Create a new TransformGraphics wrapping the specified <code>Graphics2D</code>.
     */
    public TransformGraphics(Graphics2D g) {
        super(g);
        baseTransform = g.getTransform();
    }

    public AffineTransform getTransform() {
        return (AffineTransform)currentTransform.clone();
    }

    public void setTransform(AffineTransform at) {
        currentTransform = (AffineTransform)at.clone();
        g.setTransform(baseTransform);
        g.transform(at);
    }

    public void transform(AffineTransform at) {
        currentTransform.concatenate(at);
        g.transform(at);
    }

    public Shape getClip() {
        return toDeviceShape(g.getClip());
    }

    public void clip(Shape s) {
        g.clip(toUserShape(s));
    }

    public void setClip(Shape s) {
        g.setClip(toUserShape(s));
    }

    public Rectangle getClipBounds() {
        Shape s = getClip();
        return s==null ? null : s.getBounds();
    }

    public Rectangle getClipBounds(Rectangle r) {
        Rectangle clip = getClipBounds();
        if (clip!=null)
            r.setBounds(clip);
        return r;
    }

    public boolean hitClip(int x,int y,int width,int height) {
        Rectangle r = new Rectangle(x,y,width,height);
        Shape clip = getClip();
        // No clip means everything is visible
        return clip==null || clip.intersects(r);
    }

    private Shape toUserShape(Shape s) {
        if (s==null)
            return null;
        if (g.getTransform().equals(baseTransform))
            return s;
        try {
            AffineTransform ct = currentTransform.createInverse();
            ct.concatenate(baseTransform.createInverse());
            ct.concatenate(g.getTransform());
            return ct.createTransformedShape(s);
        } catch (NoninvertibleTransformException e) {
            IllegalStateException ise = new IllegalStateException(e.toString());
            try {
                ise.initCause(e);
            } catch (Throwable t) {};
            throw ise;
        }
    }

    private Shape toDeviceShape(Shape s) {
        if (s==null)
            return null;
        AffineTransform gt = g.getTransform();
        if (gt.equals(baseTransform))
            return s;
        try {
            AffineTransform ct = gt.createInverse();
            ct.concatenate(baseTransform);
            ct.concatenate(currentTransform);
            return ct.createTransformedShape(s);
        } catch (NoninvertibleTransformException e) {
            IllegalStateException ise = new IllegalStateException(e.toString());
            try {
                ise.initCause(e);
            } catch (Throwable t) {};
            throw ise;
        }
    }
}
