/*
 * Rebuilds a page's content stream one operator at a time and decides for each whether to copy it,
 * drop it or rewrite it. parsePage drives a Rewriter, a ContentStreamReader that receives every
 * operator. While an operator is read, a Glyphs listener gathers the glyphs and kerning it shows,
 * so writeText can rebuild the operator from them. The Rewriter keeps two pieces of state across
 * operators: a stack of open marked-content sections, and the bounds of the path being built. The
 * listener's list is emptied after every operator.
 */
package org.galteza.pdf2;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Rewrites the content of pages, with {@link RedactingProcessor}s telling it what to leave out.
 * Each operator of the page's content is read with a {@link ContentStreamReader} and written
 * again, unless a processor removes it: glyphs over a redacted area are taken out of the strings
 * shown, with the space they took kept, the painting of paths over it is dropped, leaving any
 * clip, and images and Form XObjects over it are dropped. Marked content of a redacted structure
 * element loses all its text, paths and images. Once a page is read, each processor paints its
 * area.
 */
class PageProcessor {

    /**
     * A glyph shown in a page's content, as passed to a {@link TextListener}.
     */
    static class TextGlyph extends TextGlyphs.TextGlyph {
        TextGlyph(String text, int code, byte[] bytes, float[] corners, float fontSize, float advance, PDFDictionary font) {
            super(text, code, bytes, corners, fontSize, advance, font);
        }
    }

    /**
     * Every show operator goes through writeText; ' and " also move to the next line, and " first
     * sets word and character spacing.
     */
    private static final List<String> TEXT_SHOW = java.util.Arrays.asList("Tj", "TJ", "'", "\"");
    /**
     * When the path is redacted, the painting operator is replaced by "n", which ends the path
     * without painting it, so a W or W* before it still clips.
     */
    private static final List<String> PATH_PAINT = java.util.Arrays.asList("S", "s", "f", "F", "f*", "B", "B*", "b", "b*");
    /**
     * Each operator here widens pathBounds by its points; closing a path adds no point, so it is
     * not listed.
     */
    private static final List<String> PATH_BUILD = java.util.Arrays.asList("m", "l", "c", "v", "y", "re");

    /**
     * Asked in order; the first processor that answers true decides, and after the page is read
     * each one paints its area in this order.
     */
    private final List<RedactingProcessor> processors = new ArrayList<RedactingProcessor>();

    /**
     * @param writer the writer of the document. The content of a page is written into the page
     * itself, not through it.
     */
    PageProcessor(PDFWriter writer) {
    }

    void addProcessor(RedactingProcessor processor) {
        processors.add(processor);
    }

    void removeProcessor(RedactingProcessor processor) {
        processors.remove(processor);
    }

    /**
     * Read the content of the page and replace it with what the processors leave of it, then
     * have each processor paint its area on top.
     * @param transform the transform from the page's space to the space the processors' areas
     * are in
     */
    void parsePage(PDFPage page, AffineTransform transform) throws IOException {
        // The rewritten content is wrapped in q and Q, so state it leaves set, such as transform,
        // color or clip, does not reach the redaction painting written after it.
        ContentStream out = new ContentStream();
        out.writeRaw("q\n");
        Glyphs glyphs = new Glyphs();
        Rewriter rewriter = new Rewriter(glyphs, out);
        // Fonts, XObjects and Properties named by operators are looked up in these resources.
        rewriter.setResources(page.get("Resources"));
        InputStream in = page.getContentInputStream();
        // The stream is closed even when parsing throws; Contents is then left as it was, since it
        // is replaced only at the end.
        try {
            rewriter.parse(in, transform);
        } finally {
            in.close();
        }
        out.writeRaw("\nQ\n");
        for (int i=0;i<processors.size();i++) {
            processors.get(i).paintRedaction(out);
        }
        // A single new stream replaces Contents, whether Contents was one stream or an array of
        // them.
        PDFStream contents = new PDFStream();
        PDFStreamWriter w = new PDFStreamWriter(contents);
        w.write(out.toByteArray());
        w.close();
        page.put("Contents", contents);
    }

    /*
     * Gathers the glyphs and kerning of the operator being read, in order: TextGlyphs and Floats.
     */
    private static final class Glyphs implements TextListener {
        /**
         * Only filled while the reader reports the current operator; writeText reads it after
         * that.
         */
        final List<Object> items = new ArrayList<Object>();
        /**
         * Set to false while an operator is being written, so glyphs reported during that time are
         * not gathered.
         */
        boolean active = true;

        public void textStart() {
        }
        public void textGlyph(TextGlyph tg) {
            if (active) {
                items.add(tg);
            }
        }
        public void textEnd(boolean render) {
        }
        public void textKern(float kerning) {
            if (active) {
                items.add(Float.valueOf(kerning));
            }
        }
    }

    private final class Rewriter extends ContentStreamReader {
        private final Glyphs glyphs;
        private final ContentStream out;
        /**
         * One entry for each open BMC or BDC section, TRUE when that section belongs to a redacted
         * structure element. Anything nested inside a TRUE entry counts as redacted.
         */
        private final LinkedList<Boolean> marked = new LinkedList<Boolean>();
        /**
         * Bounds in the space getTransform() maps to of the path being built; null when no path is
         * under way.
         */
        private Rectangle2D pathBounds;

        Rewriter(Glyphs glyphs, ContentStream out) {
            super(null, glyphs);
            this.glyphs = glyphs;
            this.out = out;
        }

        private boolean inRedactedStructure() {
            return marked.contains(Boolean.TRUE);
        }

        void operator(String op, List<PDFObject> operands) throws IOException {
            // Operators reported while a Form XObject is being read are not written; only the
            // page's own operators are.
            if (isInForm()) {
                return;
            }
            glyphs.active = false;
            try {
                write(op, operands);
            } finally {
                // Done in finally, so the next operator starts with an empty list even when
                // writing fails.
                glyphs.items.clear();
                glyphs.active = true;
            }
        }

        private void write(String op, List<PDFObject> operands) throws IOException {
            // The stack is updated first, but BMC, BDC and EMC themselves fall through and are
            // always written; an EMC with no open section is written and otherwise ignored.
            if (op.equals("BMC")) {
                marked.addLast(Boolean.FALSE);
            } else if (op.equals("BDC")) {
                marked.addLast(Boolean.valueOf(isRedacted(operands)));
            } else if (op.equals("EMC")) {
                if (!marked.isEmpty()) {
                    marked.removeLast();
                }
            }
            if (TEXT_SHOW.contains(op)) {
                writeText(op, operands);
                return;
            }
            if (PATH_BUILD.contains(op)) {
                addToPath(op, operands);
            } else if (PATH_PAINT.contains(op)) {
                // Reset before testing, so the next path starts fresh; a painting operator with no
                // path built is written as it is.
                Rectangle2D bounds = pathBounds;
                pathBounds = null;
                if (bounds != null && (inRedactedStructure() || redactPath(bounds))) {
                    out.writeOperator("n", new ArrayList<PDFObject>());
                    return;
                }
            } else if (op.equals("n")) {
                pathBounds = null;
            } else if (op.equals("Do") && operands.size() == 1 && operands.get(0) instanceof PDFName) {
                PDFObject xobj = getResource("XObject", ((PDFName)operands.get(0)).getValue());
                if (xobj instanceof PDFStream && isRedacted((PDFStream)xobj)) {
                    return;
                }
            }
            out.writeOperator(op, operands);
        }

        /*
         * Whether a BDC's marked content belongs to a redacted structure element, by its MCID.
         */
        private boolean isRedacted(List<PDFObject> operands) {
            // A BDC's operands are a tag followed by properties: either an inline dictionary or a
            // name looked up in the Properties resources.
            if (operands.size() < 2) {
                return false;
            }
            PDFObject props = operands.get(1);
            if (props instanceof PDFName) {
                props = getResource("Properties", ((PDFName)props).getValue());
            }
            PDFNumber mcid = props instanceof PDFDictionary ? ((PDFDictionary)props).getNumber("MCID") : null;
            if (mcid == null) {
                return false;
            }
            for (int i=0;i<processors.size();i++) {
                if (processors.get(i).isStructureRedacted(mcid.intValue())) {
                    return true;
                }
            }
            return false;
        }

        /*
         * Whether an image or Form XObject drawn now is to be removed.
         */
        private boolean isRedacted(PDFStream xobj) {
            // A form is tested by its BBox, mapped through the current transform and then its
            // Matrix. An image fills the unit square of user space, so the square is mapped
            // through the current transform alone.
            PDFName subtype = xobj.getName("Subtype");
            boolean form = subtype != null && subtype.getValue().equals("Form");
            float[] c;
            if (form) {
                AffineTransform t = new AffineTransform(getTransform());
                PDFArray m = xobj.getArray("Matrix");
                if (m != null && m.size() == 6) {
                    t.concatenate(new AffineTransform(m.getNumber(0).floatValue(), m.getNumber(1).floatValue(), m.getNumber(2).floatValue(), m.getNumber(3).floatValue(), m.getNumber(4).floatValue(), m.getNumber(5).floatValue()));
                }
                PDFArray b = xobj.getArray("BBox");
                if (b == null || b.size() < 4) {
                    // Without a usable BBox there are no corners to test, so only the structure
                    // decides.
                    return inRedactedStructure();
                }
                float x1 = b.getNumber(0).floatValue(), y1 = b.getNumber(1).floatValue(), x2 = b.getNumber(2).floatValue(), y2 = b.getNumber(3).floatValue();
                // Four x,y corners going around the box; for example, a BBox of [0 0 100 50] gives
                // 0,0 0,50 100,50 100,0 before mapping.
                c = new float[] { x1, y1, x1, y2, x2, y2, x2, y1 };
                t.transform(c, 0, c, 0, 4);
            } else {
                c = new float[] { 0, 0, 0, 1, 1, 1, 1, 0 };
                getTransform().transform(c, 0, c, 0, 4);
            }
            if (inRedactedStructure()) {
                return true;
            }
            for (int i=0;i<processors.size();i++) {
                if (form ? processors.get(i).redactForm(c) : processors.get(i).redactImage(c)) {
                    return true;
                }
            }
            return false;
        }

        private boolean redactPath(Rectangle2D bounds) {
            for (int i=0;i<processors.size();i++) {
                if (processors.get(i).redactPath(bounds)) {
                    return true;
                }
            }
            return false;
        }

        private void addToPath(String op, List<PDFObject> operands) {
            // Every operand is taken as a number.
            float[] p = new float[operands.size()];
            for (int i=0;i<p.length;i++) {
                p[i] = ((PDFNumber)operands.get(i)).floatValue();
            }
            // re's x, y, width and height become two opposite corners; for example, 10 20 30 40 re
            // gives (10,20) and (40,60).
            if (op.equals("re") && p.length == 4) {
                p = new float[] { p[0], p[1], p[0]+p[2], p[1]+p[3] };
            }
            // Each x,y pair is mapped and added, control points of curves included, so the bounds
            // hold the whole curve. The first point starts a zero-sized rectangle.
            for (int i=0;i+1<p.length;i+=2) {
                Point2D pt = getTransform().transform(new Point2D.Float(p[i], p[i+1]), null);
                if (pathBounds == null) {
                    pathBounds = new Rectangle2D.Double(pt.getX(), pt.getY(), 0, 0);
                } else {
                    pathBounds.add(pt);
                }
            }
        }

        /*
         * Write a text show operator, as it was if no glyph is removed, else as a TJ whose
         * removed glyphs are replaced by the space they took.
         */
        private void writeText(String op, List<PDFObject> operands) throws IOException {
            // Inside a redacted structure element every glyph is removed, and no processor is
            // asked.
            boolean structure = inRedactedStructure();
            boolean removed = false;
            boolean[] remove = new boolean[glyphs.items.size()];
            for (int i=0;i<remove.length;i++) {
                Object o = glyphs.items.get(i);
                if (o instanceof TextGlyph) {
                    remove[i] = structure;
                    for (int j=0;!remove[i] && j<processors.size();j++) {
                        remove[i] = processors.get(j).redactGlyph((TextGlyph)o);
                    }
                    removed |= remove[i];
                }
            }
            // When nothing is removed, the original operator is written byte for byte, whatever
            // its form.
            if (!removed) {
                out.writeOperator(op, operands);
                return;
            }
            List<PDFObject> none = new ArrayList<PDFObject>();
            // The line move and spacing that ' and " carry are kept as separate operators before
            // the TJ that replaces the show.
            if (op.equals("'")) {
                out.writeOperator("T*", none);
            } else if (op.equals("\"")) {
                out.writeOperator("Tw", operands.subList(0, 1));
                out.writeOperator("Tc", operands.subList(1, 2));
                out.writeOperator("T*", none);
            }
            PDFArray array = new PDFArray();
            java.io.ByteArrayOutputStream string = new java.io.ByteArrayOutputStream();
            // Kerning and the space of removed glyphs add up here in TJ units, thousandths of text
            // space, where a negative number moves the next glyph right. For example, a removed
            // glyph with an advance of 6 at font size 12 adds -500. A glyph at font size 0 adds
            // nothing.
            float kern = 0;
            for (int i=0;i<remove.length;i++) {
                Object o = glyphs.items.get(i);
                if (o instanceof Float) {
                    kern += ((Float)o).floatValue();
                } else if (remove[i]) {
                    TextGlyph g = (TextGlyph)o;
                    if (g.getFontSize() != 0) {
                        kern -= g.getAdvance() * 1000 / g.getFontSize();
                    }
                } else {
                    // A pending adjustment ends the current string first, so numbers and strings
                    // stay in showing order.
                    if (kern != 0) {
                        if (string.size() > 0) {
                            array.add(new PDFString(string.toByteArray()));
                            string.reset();
                        }
                        array.add(new PDFNumber(kern));
                        kern = 0;
                    }
                    byte[] b = ((TextGlyph)o).getBytes();
                    string.write(b, 0, b.length);
                }
            }
            if (string.size() > 0) {
                array.add(new PDFString(string.toByteArray()));
            }
            // A trailing adjustment is kept so that text shown after this operator starts where it
            // would have.
            if (kern != 0) {
                array.add(new PDFNumber(kern));
            }
            List<PDFObject> tj = new ArrayList<PDFObject>();
            tj.add(array);
            out.writeOperator("TJ", tj);
        }

        void showInlineImage(PDFDictionary dict, byte[] data, float[] corners, Paint color) throws IOException {
            if (isInForm()) {
                return;
            }
            // A redacted inline image is dropped whole, its BI, ID and EI included.
            if (inRedactedStructure()) {
                return;
            }
            for (int i=0;i<processors.size();i++) {
                if (processors.get(i).redactImage(corners)) {
                    return;
                }
            }
            out.writeRaw("BI\n");
            // Each key is written as a name followed by its value, which is written through
            // writeOperator with an empty operator.
            for (String key : dict.keySet()) {
                List<PDFObject> value = new ArrayList<PDFObject>();
                value.add(dict.get(key));
                out.writeRaw(new PDFName(key).toString() + " ");
                out.writeOperator("", value);
            }
            out.writeRaw("ID ");
            // The data bytes are copied raw, and a newline separates them from EI.
            out.write(data, 0, data.length);
            out.writeRaw("\nEI\n");
        }
    }
}
