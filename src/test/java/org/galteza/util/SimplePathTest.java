package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimplePathTest {

    private static List<String> segments(PathIterator i) {
        List<String> l = new ArrayList<String>();
        double[] c = new double[6];
        for (; !i.isDone(); i.next()) {
            int type = i.currentSegment(c);
            l.add(type == PathIterator.SEG_CLOSE ? "Z" : (type == PathIterator.SEG_MOVETO ? "M" : "L") + (int)c[0] + "," + (int)c[1]);
        }
        return l;
    }

    private static SimplePath square() {
        SimplePath p = new SimplePath();
        p.moveTo(10, 20);
        p.lineTo(10, 40);
        p.lineTo(30, 40);
        p.closePath();
        return p;
    }

    @Test
    void iteratesMovesLinesAndClose() {
        assertEquals(List.of("M10,20", "L10,40", "L30,40", "Z"), segments(square().getPathIterator(null)));
    }

    @Test
    void appliesScaleAndTranslation() {
        AffineTransform at = new AffineTransform(2, 0, 0, 3, 5, 7);
        assertEquals(List.of("M25,67", "L25,127", "L65,127", "Z"), segments(square().getPathIterator(at)));
    }

    @Test
    void boundsCoverThePoints() {
        assertEquals(new java.awt.geom.Rectangle2D.Double(10, 20, 20, 20), square().getBounds2D());
    }
}
