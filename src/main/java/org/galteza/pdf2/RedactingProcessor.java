package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * Tells a {@link PageProcessor} what to remove from one page: text, paths and images over an
 * area, as the redaction mode allows, and the content of structure elements named by ID. It
 * paints the area in the redaction colour once the page is done.
 */
final class RedactingProcessor {

    // The bits of Redactor.REDACT_TEXT, REDACT_VECTOR and REDACT_BITMAP, named here so that the
    // content classes do not need Redactor.
    private static final int TEXT = 0x01, VECTOR = 0x02, BITMAP = 0x04;

    private final PDFPage page;
    private final StructureTree structureTree;
    private Paint redactionColor;
    private Area area;
    private Collection<String> structuredIds;
    private int redactionMode = TEXT | VECTOR | BITMAP;

    RedactingProcessor(PDFPage page, StructureTree structureTree) {
        this.page = page;
        this.structureTree = structureTree;
    }

    /**
     * Set the paint the area is covered with, or null to leave it unpainted.
     */
    void setRedactionColor(Paint paint) {
        this.redactionColor = paint;
    }

    /**
     * Set the area to redact, in the space the page is processed in, or null for none.
     */
    void setArea(Area area) {
        this.area = area;
    }

    /**
     * Set the IDs of the structure elements whose content is removed, or null for none.
     */
    void setStructuredIds(Collection<String> ids) {
        this.structuredIds = ids;
    }

    /**
     * Set which kinds of content the area removes: a mix of Redactor.REDACT_TEXT, REDACT_VECTOR
     * and REDACT_BITMAP.
     */
    void setRedactionMode(int mode) {
        this.redactionMode = mode;
    }

    /**
     * Return true if marked content with the given MCID belongs to a structure element to
     * remove.
     */
    boolean isStructureRedacted(int mcid) {
        return structuredIds != null && !structuredIds.isEmpty() && structureTree != null && structureTree.isInElement(page, mcid, structuredIds);
    }

    /**
     * Return true if the glyph is to be removed.
     */
    boolean redactGlyph(PageProcessor.TextGlyph glyph) {
        return (redactionMode & TEXT) != 0 && overlaps(glyph.getCorners());
    }

    /**
     * Return true if the image with the given corners is to be removed.
     */
    boolean redactImage(float[] corners) {
        return (redactionMode & BITMAP) != 0 && overlaps(corners);
    }

    /**
     * Return true if the painting of a path with the given bounds is to be removed.
     */
    boolean redactPath(Rectangle2D bounds) {
        return (redactionMode & VECTOR) != 0 && area != null
            && area.intersects(bounds.getX(), bounds.getY(), Math.max(bounds.getWidth(), 0.001), Math.max(bounds.getHeight(), 0.001));
    }

    /**
     * Return true if a Form XObject with the given corners is to be removed. A form may hold
     * text, paths and images, so it goes whole if it meets the area at all.
     */
    boolean redactForm(float[] corners) {
        return (redactionMode & (TEXT | VECTOR | BITMAP)) != 0 && overlaps(corners);
    }

    /*
     * Whether the quadrilateral with the given corners meets the area. One with no size is
     * tested by its bounds.
     */
    private boolean overlaps(float[] c) {
        if (area == null) {
            return false;
        }
        Path2D.Float quad = new Path2D.Float();
        quad.moveTo(c[0], c[1]);
        for (int i=2;i<8;i+=2) {
            quad.lineTo(c[i], c[i+1]);
        }
        quad.closePath();
        Area a = new Area(quad);
        if (a.isEmpty()) {
            Rectangle2D r = quad.getBounds2D();
            return area.intersects(r.getX(), r.getY(), Math.max(r.getWidth(), 0.001), Math.max(r.getHeight(), 0.001));
        }
        a.intersect(area);
        return !a.isEmpty();
    }

    /**
     * Paint the area in the redaction colour, if one is set. The colour is painted as RGB.
     */
    void paintRedaction(ContentStream out) {
        if (area == null || area.isEmpty() || !(redactionColor instanceof Color)) {
            return;
        }
        float[] rgb = ((Color)redactionColor).getRGBColorComponents(null);
        StringBuilder sb = new StringBuilder("q ");
        append(sb, rgb, 3).append("rg\n");
        float[] p = new float[6];
        float lx = 0, ly = 0;
        for (PathIterator i=area.getPathIterator(null);!i.isDone();i.next()) {
            int type = i.currentSegment(p);
            if (type == PathIterator.SEG_MOVETO) {
                append(sb, p, 2).append("m\n");
                lx = p[0];
                ly = p[1];
            } else if (type == PathIterator.SEG_LINETO) {
                append(sb, p, 2).append("l\n");
                lx = p[0];
                ly = p[1];
            } else if (type == PathIterator.SEG_QUADTO) {
                // the cubic curve that matches the quadratic one
                float[] q = { lx + 2f/3*(p[0]-lx), ly + 2f/3*(p[1]-ly), p[2] + 2f/3*(p[0]-p[2]), p[3] + 2f/3*(p[1]-p[3]), p[2], p[3] };
                append(sb, q, 6).append("c\n");
                lx = p[2];
                ly = p[3];
            } else if (type == PathIterator.SEG_CUBICTO) {
                append(sb, p, 6).append("c\n");
                lx = p[4];
                ly = p[5];
            } else {
                sb.append("h\n");
            }
        }
        sb.append(area.getPathIterator(null).getWindingRule() == PathIterator.WIND_EVEN_ODD ? "f*" : "f").append(" Q\n");
        out.writeRaw(sb.toString());
    }

    private static StringBuilder append(StringBuilder sb, float[] p, int n) {
        for (int i=0;i<n;i++) {
            sb.append(new PDFNumber(p[i])).append(' ');
        }
        return sb;
    }
}
