/*
 * Stores a path as a growable array of segments and exposes it as a Shape through its own
 * PathIterator. The builder methods append segments, and moveTo also records the subpath start
 * that closePath later reuses. getPathIterator sorts the optional AffineTransform into a small
 * state code so that SegmentIterator applies only the arithmetic the transform needs. Bounds,
 * containment and intersection tests all copy the path into a new Path2D.Double on each call, so
 * they cost a full walk of the segments every time.
 */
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
        /**
         * x and y are the end point of every kind; cx1, cy1, cx2 and cy2 are control points, read
         * only for quadratic (first pair) and cubic (both pairs) segments.
         */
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
    /**
     * Only the first count entries of segments hold data; the rest of the array is spare capacity.
     */
    int count;
    /**
     * Start of the most recent subpath, copied into each gap segment added by closePath.
     */
    private double movex, movey;

    private void add(Segment segment) {
        // The array doubles when full, so starting from 8 it grows to 16, then 32, as segments are
        // added.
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
        // The gap ends at the subpath start, so the iterator reports it as a close rather than a
        // line.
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
            // With no scale at all, m00 and m11 are zero, so the shear-only formulas in the
            // iterator drop them.
            state = m00 != 0 || m11 != 0 ? 3 : 2;
        } else if (m00 != 1 || m11 != 1) {
            state = 1;
        }
        if (m02 != 0 || m12 != 0) {
            state += 4;
        }
        // The iterator from this method never asks for boxes in their two-point form, so each box
        // comes out as four lines.
        return new SegmentIterator(this, false, state, m00, m01, m02, m10, m11, m12, PathIterator.WIND_NON_ZERO);
    }

    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return new FlatteningPathIterator(getPathIterator(at), flatness);
    }

    public Rectangle2D getBounds2D() {
        // A fresh Path2D.Double is built from this path's iterator for each query, so the answer
        // always follows the segments as they are now.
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

    /*
     * A helper class to iterate the SimplePath.
     */
    static class SegmentIterator implements PathIterator
    {
        private SimplePath.Segment segment;
        private SimplePath.Segment moveTo;
        private SimplePath.Segment previous;
        private double[] coords;
        private int index;
        /**
         * Counts 0 to 3, or 4 to 7, through the four corners of a box; next picks the starting
         * value from the box's direction.
         */
        private int closeState;     // which corner of a closing box is returned next
        /**
         * When true, a box is returned whole as its two opposite corners with type 5 instead of as
         * corner lines.
         */
        final boolean finalReturnBox;
        final int state;            // kind of transform applied to the coordinates
        final double m00;
        final double m01;
        final double m02;
        final double m10;
        final double m11;
        final double m12;
        final int windingClosure;
        final SimplePath path;

        SegmentIterator(SimplePath path, boolean finalReturnBox, int state, double m00, double m01, double m02,
                     double m10, double m11, double m12, int windingClosure)
        {
            this.path = path;
            this.finalReturnBox = finalReturnBox;
            this.state = state;
            this.m00 = m00;
            this.m01 = m01;
            this.m02 = m02;
            this.m10 = m10;
            this.m11 = m11;
            this.m12 = m12;
            this.windingClosure = windingClosure;
            // Starting at -1 lets the first next call load segment 0; segment is still null then,
            // and the index test in next stops it from being read.
            index = -1;
            next();
        }

        public boolean isDone()
        {
            // An empty path is done at once, even though the constructor has already moved index
            // to 0.
            return path.count == 0 || index >= path.count;
        }

        public int currentSegment(double points[])
        {
            int type = -1;
            int i = 0;
            switch (segment.type) {
            // A box with finalReturnBox false becomes four lines: starting at 0 with previous
            // (0,0) and box corner (2,3) the points are (0,3), (2,3), (2,0), (0,0); starting at 4
            // they are (2,0), (2,3), (0,3), (0,0).
            case 5: // close
                if (finalReturnBox) {
                    points[0] = previous.x;
                    points[1] = previous.y;
                    points[2] = segment.x;
                    points[3] = segment.y;
                    i = 4;
                    type = 5;
                } else {
                    type = 1;
                    switch (closeState) {
                    case 0:
                    case 6:
                        points[0] = previous.x;
                        points[1] = segment.y;
                        break;

                    case 1:
                    case 5:
                        points[0] = segment.x;
                        points[1] = segment.y;
                        break;

                    case 2:
                    case 4:
                        points[0] = segment.x;
                        points[1] = previous.y;
                        break;

                    case 3:
                    case 7:
                        points[0] = previous.x;
                        points[1] = previous.y;
                        // The last corner equals the box's start point, so if that point began the
                        // subpath it is reported as a close.
                        if (previous == moveTo)
                            type = 4;
                        break;
                    }
                    i = 2;
                }
                break;

            case 0: // move
                points[0] = segment.x;
                points[1] = segment.y;
                i = 2;
                // Remembered so later gap and box segments can compare against the start of the
                // current subpath.
                moveTo = segment;
                type = 0;
                break;

            case 1: // line
                points[0] = segment.x;
                points[1] = segment.y;
                i = 2;
                type = 1;
                break;

            case 2: // quad
                points[0] = segment.cx1;
                points[1] = segment.cy1;
                points[2] = segment.x;
                points[3] = segment.y;
                i = 4;
                type = 2;
                break;

            case 3: // curve
                points[0] = segment.cx1;
                points[1] = segment.cy1;
                points[2] = segment.cx2;
                points[3] = segment.cy2;
                points[4] = segment.x;
                points[5] = segment.y;
                i = 6;
                type = 3;
                break;

            default:
                throw new Error();

            case 4: // gap
                i = 2;
                type = 4;
                points[0] = segment.x;
                points[1] = segment.y;
                // A gap counts as a close unless both its x and its y differ from the subpath
                // start, in which case it is drawn as a line.
                if (moveTo.x != segment.x && moveTo.y != segment.y)
                    type = 1;
                break;
            }
            // Only the first i coordinates are transformed, two at a time, so unused slots keep
            // whatever they held.
            if (state != 0) {
                for (int j = 0; j < i;) {
                    double x = points[j];
                    double y = points[j + 1];
                    switch (state) {
                    // Scale-only transforms multiply in place since neither coordinate depends on
                    // the other.
                    case 1:
                        points[j++] *= m00;
                        points[j++] *= m11;
                        break;

                    case 2:
                        // Both new values come from the saved x and y, because points[j] has
                        // already been overwritten when the second is computed.
                        points[j++] = y * m01;
                        points[j++] = x * m10;
                        break;

                    case 3:
                        points[j++] = x * m00 + y * m01;
                        points[j++] = x * m10 + y * m11;
                        break;

                    case 4:
                        points[j++] += m02;
                        points[j++] += m12;
                        break;

                    case 5:
                        points[j++] = x * m00 + m02;
                        points[j++] = y * m11 + m12;
                        break;

                    case 6:
                        points[j++] = y * m01 + m02;
                        points[j++] = x * m10 + m12;
                        break;

                    case 7:
                        points[j++] = x * m00 + y * m01 + m02;
                        points[j++] = x * m10 + y * m11 + m12;
                        break;
                    }
                }

            }
            return type;
        }

        public int currentSegment(float points[])
        {
            // The double buffer is made once and reused, and all six values are copied even when
            // the segment uses fewer.
            if (coords == null)
                coords = new double[6];
            int i = currentSegment(coords);
            for (int j = 0; j < 6; j++)
                points[j] = (float)coords[j];

            return i;
        }

        public void next()
        {
            // Moves to the next segment unless a box is partway through its corners; corners 3 and
            // 7 are the last, after which the box is left.
            if (index < 0 || segment.type != 5 || finalReturnBox || closeState == 3 || closeState == 7) {
                previous = segment;
                do {
                    index++;
                    // Null entries in the array are skipped, and reaching count leaves segment
                    // null.
                    segment = index == path.count ? null : path.segments[index];
                } while (index < path.count && segment == null);
                if (segment != null && segment.type == 5)
                    closeState = (segment.y - previous.y) * (segment.x - previous.x) < 0d ? 4 : 0;
            } else {
                closeState++;
            }
        }

        public int getWindingRule()
        {
            // Always the rule passed in; getPathIterator passes non-zero winding.
            return windingClosure;
        }
    }
}
