package org.galteza.util;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A path of straight lines and curves, kept as a list of segments.
 */
public class SimplePath implements Shape {

    /**
     * One segment of the path: a move (0), line (1), quadratic curve (2), cubic curve (3), gap
     * (4), read as a close when it returns to the start of its subpath, or box (5), the
     * rectangle between the point before and this one.
     */
    static final class Segment {
        final int type;
        final double x, y, cx1, cy1, cx2, cy2;

        Segment(int type, double cx1, double cy1, double cx2, double cy2, double x, double y) {
            this.type = type;
            this.cx1 = cx1;
            this.cy1 = cy1;
            this.cx2 = cx2;
            this.cy2 = cy2;
            this.x = x;
            this.y = y;
        }
    }

    Segment[] segments = new Segment[8];
    int count;
    private double movex, movey;

    private void add(Segment segment) {
        if (count == segments.length) {
            Segment[] t = new Segment[count * 2];
            System.arraycopy(segments, 0, t, 0, count);
            segments = t;
        }
        segments[count++] = segment;
    }

    /**
     * Start a new subpath at the given point.
     */
    public void moveTo(double x, double y) {
        add(new Segment(0, 0, 0, 0, 0, x, y));
        movex = x;
        movey = y;
    }

    /**
     * Add a straight line to the given point.
     */
    public void lineTo(double x, double y) {
        add(new Segment(1, 0, 0, 0, 0, x, y));
    }

    /**
     * Close the current subpath with a line back to its start.
     */
    public void closePath() {
        add(new Segment(4, 0, 0, 0, 0, movex, movey));
    }

    public PathIterator getPathIterator(AffineTransform at) {
        double m00 = 1, m01 = 0, m02 = 0, m10 = 0, m11 = 1, m12 = 0;
        if (at != null) {
            m00 = at.getScaleX();
            m01 = at.getShearX();
            m02 = at.getTranslateX();
            m10 = at.getShearY();
            m11 = at.getScaleY();
            m12 = at.getTranslateY();
        }
        // 1: scale, 2: shear and no scale, 3: both; 4 is added for a translation
        int state = 0;
        if (m01 != 0 || m10 != 0) {
            state = m00 != 0 || m11 != 0 ? 3 : 2;
        } else if (m00 != 1 || m11 != 1) {
            state = 1;
        }
        if (m02 != 0 || m12 != 0) {
            state += 4;
        }
        return new SimplePath$SegmentIterator(this, false, state, m00, m01, m02, m10, m11, m12, PathIterator.WIND_NON_ZERO);
    }

    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return new FlatteningPathIterator(getPathIterator(at), flatness);
    }

    public Rectangle2D getBounds2D() {
        return new Path2D.Double(this).getBounds2D();
    }

    public Rectangle getBounds() {
        return getBounds2D().getBounds();
    }

    public boolean contains(double x, double y) {
        return new Path2D.Double(this).contains(x, y);
    }

    public boolean contains(Point2D p) {
        return contains(p.getX(), p.getY());
    }

    public boolean contains(double x, double y, double w, double h) {
        return new Path2D.Double(this).contains(x, y, w, h);
    }

    public boolean contains(Rectangle2D r) {
        return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public boolean intersects(double x, double y, double w, double h) {
        return new Path2D.Double(this).intersects(x, y, w, h);
    }

    public boolean intersects(Rectangle2D r) {
        return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }
}
