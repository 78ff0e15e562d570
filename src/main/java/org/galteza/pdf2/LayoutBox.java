package org.galteza.pdf2;

import java.awt.Paint;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A box of a fixed width into which styled text is laid out in lines, breaking at spaces
 * where a line would be too wide. Draw it with {@link PDFCanvas#drawLayoutBox}. Each line
 * is aligned as the text align of the style of its first text says.
 */
public class LayoutBox {

    /**
     * A run of text in one style on one line. Its position is measured from the top left
     * of the layout box, so its top and bottom are zero or negative.
     */
    public static class Box {
        final PDFStyle style;
        final Locale locale;
        final StringBuilder text = new StringBuilder();
        Line line;
        float left, width;

        Box(PDFStyle style, Locale locale) {
            this.style = style;
            this.locale = locale;
        }

        public float getLeft() {
            float shift = 0;
            for (Box box : line.boxes) {
                if (box == this) {
                    break;
                }
                shift += spaces(box) * line.wordSpacing;
            }
            return line.offset + left + shift;
        }

        public float getRight() {
            return getLeft() + width + spaces(this) * line.wordSpacing;
        }

        private static int spaces(Box box) {
            int spaces = 0;
            for (int i = 0; i < box.text.length(); i++) {
                spaces += box.text.charAt(i) == ' ' ? 1 : 0;
            }
            return spaces;
        }

        /** The top of the line this text is on. */
        public float getTop() {
            return -line.top;
        }

        /** The bottom of the line this text is on. */
        public float getBottom() {
            return -(line.top + line.height);
        }
    }

    // A line of boxes; top is measured downwards from the top of the layout box
    static class Line {
        final List<Box> boxes = new ArrayList<Box>();
        float width, top, height, ascent, offset, wordSpacing;
        PDFStyle breakStyle;
    }

    private final float width;
    private final List<Line> lines = new ArrayList<Line>();
    private Line current;
    private float height;

    /**
     * Create a layout box of the given width, in points.
     */
    public LayoutBox(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Add text, breaking lines at spaces and at newlines. Returns the box holding the last
     * part of the text.
     */
    public Box addText(String text, PDFStyle style, Locale locale) {
        char[] chars = text.toCharArray();
        return addText(chars, 0, chars.length, style, locale);
    }

    /**
     * Add text, breaking lines at spaces and at newlines. Returns the box holding the last
     * part of the text.
     */
    public Box addText(char[] chars, int off, int len, PDFStyle style, Locale locale) {
        style = new PDFStyle(style);
        Box box = null;
        int end = off + len;
        for (int i = off; i < end; ) {
            if (chars[i] == '\n') {
                addLineBreak(style);
                i++;
                continue;
            }
            int j = i;
            while (j < end && chars[j] != ' ' && chars[j] != '\n') {
                j++;
            }
            while (j < end && chars[j] == ' ') {
                j++;
            }
            box = addWord(new String(chars, i, j - i), style, locale, true);
            i = j;
        }
        return box;
    }

    /**
     * Add text that is kept on one line.
     */
    public Box addTextNoBreak(char[] chars, int off, int len, PDFStyle style, Locale locale) {
        return addWord(new String(chars, off, len), new PDFStyle(style), locale, false);
    }

    /**
     * End the current line; an empty line takes its height from the style.
     */
    public void addLineBreak(PDFStyle style) {
        if (current == null) {
            current = new Line();
        }
        current.breakStyle = style;
        endLine(false);
    }

    /**
     * Finish the last line, after which the height of the box is known.
     */
    public void flush() {
        if (current != null) {
            endLine(true);
        }
    }

    /**
     * Return the height of the lines laid out, in points.
     */
    public float getHeight() {
        return height;
    }

    private Box addWord(String word, PDFStyle style, Locale locale, boolean breakable) {
        PDFGlyphVector vector = style.createGlyphVector(word, locale);
        float w = vector.getWidth();
        float trimmed = vector.getTrimWidth();
        if (current == null) {
            current = new Line();
        }
        if (breakable && !current.boxes.isEmpty() && current.width + trimmed > width) {
            endLine(false);
            current = new Line();
        }
        Box box = current.boxes.isEmpty() ? null : current.boxes.get(current.boxes.size() - 1);
        if (box == null || box.style.getFont() != style.getFont() || box.style.getFontSize() != style.getFontSize()
                || !same(box.style.getFillColor(), style.getFillColor()) || box.locale != locale
                || box.style.getTextUnderline() != style.getTextUnderline() || box.style.getTextStrikeOut() != style.getTextStrikeOut()) {
            box = new Box(style, locale);
            box.line = current;
            box.left = current.width;
            current.boxes.add(box);
        }
        box.text.append(word);
        box.width += w;
        current.width += w;
        return box;
    }

    private static boolean same(Paint a, Paint b) {
        return a == null ? b == null : a.equals(b);
    }

    private void endLine(boolean last) {
        Line line = current;
        current = null;
        for (Box box : line.boxes) {
            PDFFont font = box.style.getFont();
            float size = box.style.getFontSize();
            line.height = Math.max(line.height, size * font.getDefaultLeading());
            line.ascent = Math.max(line.ascent, size * font.getAscender());
        }
        if (line.boxes.isEmpty() && line.breakStyle != null) {
            line.height = line.breakStyle.getFontSize() * line.breakStyle.getFont().getDefaultLeading();
            line.ascent = line.breakStyle.getFontSize() * line.breakStyle.getFont().getAscender();
        }
        // Trailing spaces take no room when the line is aligned
        float used = line.width;
        int spaces = 0;
        if (!line.boxes.isEmpty()) {
            Box lastBox = line.boxes.get(line.boxes.size() - 1);
            String text = lastBox.text.toString();
            String trimmed = text.replaceAll(" +$", "");
            PDFGlyphVector vector = lastBox.style.createGlyphVector(text, lastBox.locale);
            used -= vector.getWidth() - vector.getTrimWidth();
            for (Box box : line.boxes) {
                spaces += Box.spaces(box);
            }
            spaces -= text.length() - trimmed.length();
            int align = line.boxes.get(0).style.getTextAlign() & 15;
            if (align == 2) {
                line.offset = width - used;
            } else if (align == 4) {
                line.offset = (width - used) / 2;
            } else if (align == 8 && !last && line.breakStyle == null && spaces > 0) {
                line.wordSpacing = (width - used) / spaces;
            }
        }
        line.top = height;
        height += line.height;
        lines.add(line);
    }

    /**
     * Draw the lines on the canvas with the top left corner of the box at x,y.
     */
    void draw(PDFCanvas canvas, float x, float y) {
        canvas.save();
        for (Line line : lines) {
            float baseline = y - line.top - line.ascent;
            float shift = 0;
            for (Box box : line.boxes) {
                PDFStyle style = box.style;
                PDFFont font = style.getFont();
                float size = style.getFontSize();
                float left = x + line.offset + box.left + shift;
                canvas.setStyle(style);
                font.setFlagged();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                String text = box.text.toString();
                try {
                    PDFObject.write("BT /" + fontName(canvas, font) + " " + new PDFNumber(size) + " Tf "
                        + new PDFNumber(left) + " " + new PDFNumber(baseline) + " Td ", out);
                    PDFGlyphVector vector = style.createGlyphVector(text, box.locale);
                    vector.setSpacing(0, line.wordSpacing);
                    vector.write(out, true, font);
                    PDFObject.write("ET\n", out);
                } catch (IOException e) {
                    throw PDFObject.wrapException(e);
                }
                canvas.appendRaw(PDFObject.bytesToString(out.toByteArray()));
                int spaces = Box.spaces(box);
                float w = box.width + spaces * line.wordSpacing;
                if (style.getTextUnderline()) {
                    rule(canvas, style, left, w, baseline + size * font.getUnderlinePosition(), size * font.getUnderlineThickness());
                }
                if (style.getTextStrikeOut()) {
                    rule(canvas, style, left, w, baseline + size * font.getStrikeoutPosition(), size * font.getStrikeoutThickness());
                }
                shift += spaces * line.wordSpacing;
            }
        }
        canvas.restore();
    }

    // Draws an underline or strike-out line in the text's fill color
    private static void rule(PDFCanvas canvas, PDFStyle style, float x, float w, float y, float thickness) {
        PDFStyle line = new PDFStyle(style);
        line.setLineColor(style.getFillColor());
        line.setLineWeighting(thickness);
        line.setLineDash(null, 0);
        canvas.setStyle(line);
        canvas.drawLine(x, y, x + w, y);
    }

    // Returns the name of the font in the canvas's font resources, adding it if needed
    private static String fontName(PDFCanvas canvas, PDFFont font) {
        PDFDictionary resources = canvas.getDictionary("Resources");
        PDFDictionary fonts = resources.getDictionary("Font");
        if (fonts == null) {
            resources.put("Font", fonts = new PDFDictionary());
        }
        for (String key : fonts.keySet()) {
            if (fonts.get(key) == font) {
                return key;
            }
        }
        String name;
        int n = fonts.size();
        do {
            name = "F" + (++n);
        } while (fonts.has(name));
        fonts.put(name, font);
        return name;
    }
}
