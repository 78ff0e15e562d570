package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;

/**
 * How things are drawn on a {@link PDFCanvas}: the colors that lines are stroked and shapes
 * filled with, the width of lines and their dash pattern. A color that is null means that part is
 * not drawn.
 */
public class PDFStyle implements Cloneable {

    private Paint lineColor = Color.black, fillColor;
    private float lineWeighting = 1;
    private float[] lineDash;
    private float lineDashPhase;

    public PDFStyle() {
    }

    /**
     * Create a copy of another style.
     */
    public PDFStyle(PDFStyle style) {
        lineColor = style.lineColor;
        fillColor = style.fillColor;
        lineWeighting = style.lineWeighting;
        lineDash = style.lineDash;
        lineDashPhase = style.lineDashPhase;
        font = style.font;
        fontSize = style.fontSize;
        textAlign = style.textAlign;
        trackKerning = style.trackKerning;
        underline = style.underline;
        strikeOut = style.strikeOut;
        fontFeatures = new java.util.HashMap<String,Integer>(style.fontFeatures);
        formStyle = style.formStyle;
        formFieldOrientation = style.formFieldOrientation;
        radioButtonStyle = style.radioButtonStyle;
        checkboxStyle = style.checkboxStyle;
    }

    private PDFFont font;
    private float fontSize;
    private int textAlign = 1;
    private float trackKerning;
    private boolean underline, strikeOut;
    private java.util.Map<String,Integer> fontFeatures = new java.util.HashMap<String,Integer>();

    /**
     * Set the font and its size in points.
     */
    public void setFont(PDFFont font, float size) {
        this.font = font;
        this.fontSize = size;
    }

    public PDFFont getFont() {
        return font;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Set how text is aligned: 1 left, 2 right, 4 centered, 8 justified, or'd with the
     * vertical alignment 16 top, 32 middle, 64 bottom.
     */
    public void setTextAlign(int align) {
        textAlign = align;
    }

    public int getTextAlign() {
        return textAlign;
    }

    /**
     * Set extra space between letters, in 1000ths of an em.
     */
    public void setTrackKerning(float kerning) {
        trackKerning = kerning;
    }

    public float getTrackKerning() {
        return trackKerning;
    }

    public void setTextUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean getTextUnderline() {
        return underline;
    }

    public void setTextStrikeOut(boolean strikeOut) {
        this.strikeOut = strikeOut;
    }

    public boolean getTextStrikeOut() {
        return strikeOut;
    }

    /**
     * Turn a font feature, such as "kerning", on or off.
     */
    public void setFontFeature(String feature, boolean on) {
        setFontFeature(feature, on ? 1 : 0);
    }

    /**
     * Set a font feature to a value; 0 turns it off.
     */
    public void setFontFeature(String feature, int value) {
        fontFeatures.put(feature, value);
    }

    /**
     * Return true if the font feature is on.
     */
    public boolean getFontFeature(String feature) {
        Integer value = fontFeatures.get(feature);
        return value != null && value != 0;
    }

    /**
     * Return the width of the text in this style's font and size, in points, with the
     * track kerning and, if that feature is on, the font's kerning.
     */
    public float getTextLength(String text) {
        char[] chars = text.toCharArray();
        float width = getFontFeature("kerning") ? font.measure(chars, 0, chars.length) : unkernedWidth(chars);
        return (width + trackKerning * chars.length / 1000f) * fontSize;
    }

    /**
     * Return the glyphs of the text in this style's font, measured in this style.
     */
    PDFGlyphVector createGlyphVector(String text, java.util.Locale locale) {
        return new TextGlyphVector(this, text, locale);
    }

    private float unkernedWidth(char[] chars) {
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            if (!PDFFont.isIgnorable(chars[i])) {
                width += font.getCharWidth(chars[i]);
            }
        }
        return width / 1000f;
    }

    public void setLineColor(Paint color) {
        lineColor = color;
    }

    public Paint getLineColor() {
        return lineColor;
    }

    public void setFillColor(Paint color) {
        fillColor = color;
    }

    public Paint getFillColor() {
        return fillColor;
    }

    /**
     * Set the width of lines, in points.
     */
    public void setLineWeighting(float width) {
        lineWeighting = width;
    }

    public float getLineWeighting() {
        return lineWeighting;
    }

    /**
     * Set the dash pattern of lines: the lengths of the dashes and the gaps between them, in
     * turn, and where in the pattern a line starts. Null draws solid lines.
     */
    public void setLineDash(float[] pattern, float phase) {
        lineDash = pattern;
        lineDashPhase = phase;
    }

    public float[] getLineDashPattern() {
        return lineDash;
    }

    public float getLineDashPhase() {
        return lineDashPhase;
    }

    private int formStyle, formFieldOrientation;
    private char radioButtonStyle = '\u25cf', checkboxStyle = '\u2714';

    /**
     * Set the border style of form fields drawn with this style: 0 none, 1 beveled, 2 inset,
     * 3 underlined, 4 solid, 5 outline only, 6 dashed, 7 plain (a push button drawn flat).
     */
    public void setFormStyle(int style) {
        formStyle = style;
    }

    public int getFormStyle() {
        return formStyle;
    }

    /**
     * Set how far form fields drawn with this style are turned, in degrees: 0, 90, 180 or 270.
     */
    public void setFormFieldOrientation(int degrees) {
        formFieldOrientation = ((degrees % 360) + 360) % 360;
    }

    public int getFormFieldOrientation() {
        return formFieldOrientation;
    }

    /**
     * Set the character drawn in a chosen radio button.
     */
    public void setFormRadioButtonStyle(char c) {
        radioButtonStyle = c;
    }

    public char getFormRadioButtonStyle() {
        return radioButtonStyle;
    }

    /**
     * Set the character drawn in a checked checkbox.
     */
    public void setFormCheckboxStyle(char c) {
        checkboxStyle = c;
    }

    public char getFormCheckboxStyle() {
        return checkboxStyle;
    }

    /**
     * Return true if the paint can be stored in a form field or annotation: a plain Color.
     */
    static boolean isSupportedColor(Paint paint) {
        return paint instanceof Color;
    }

    /**
     * The short names of the 14 standard fonts in default appearance strings, in the order of
     * {@link StandardFont}'s indices.
     */
    private static final String[] STANDARD_FONT_NAMES = {
        "TiRo", "TiBo", "TiIt", "TiBI", "Helv", "HeBo", "HeOb", "HeBO",
        "Cour", "CoBo", "CoOb", "CoBO", "Symb", "ZaDb"
    };

    /**
     * Return the text style of a form field from its default appearance and quadding, or those
     * of its parents or the form; null if none of them has a default appearance.
     */
    static PDFStyle read(FormElement field) {
        return readAppearance(field, field.getForm());
    }

    /**
     * Write the text style of a form field as its default appearance and quadding; a null style
     * removes them, so the field takes those of its parents or the form.
     */
    static void write(FormElement field, PDFStyle style) {
        writeAppearance(field, style, field.getForm());
    }

    /**
     * Return the text style of a form from its default appearance and quadding, or null if it
     * has no default appearance.
     */
    static PDFStyle readFormStyle(Form form) {
        return readAppearance(form, form);
    }

    /**
     * Write the text style of a form as its default appearance and quadding.
     */
    static void writeFormStyle(Form form, PDFStyle style) {
        writeAppearance(form, style, form);
    }

    /**
     * Return the text style of a widget from its default appearance and quadding, or those of
     * its field or the form; null if none of them has a default appearance. The widget reads
     * its border and background itself.
     */
    static PDFStyle readStyle(WidgetAnnotation widget) {
        return readAppearance(widget, widget.getField().getForm());
    }

    /**
     * Write the text style of a widget as its default appearance and quadding; a null style
     * removes them, so the widget takes those of its field or the form.
     */
    static void writeStyle(WidgetAnnotation widget, PDFStyle style) {
        writeAppearance(widget, style, widget.getField().getForm());
    }

    /**
     * Return the style of a free-text annotation: the text style from its default appearance,
     * with the fonts in its own DR entry, and the line width and dash of its border; null if it
     * has no default appearance.
     */
    static PDFStyle fromAnnotation(AnnotationText annot) {
        PDFStyle style = readAppearance(annot, annot);
        PDFDictionary border = annot.getDictionary("BS");
        if (style != null && border != null) {
            if (border.has("W")) {
                style.setLineWeighting(border.getNumber("W").floatValue());
            }
            if (PDFName.valueOf("D").equals(border.get("S"))) {
                PDFArray dash = border.getArray("D");
                style.setLineDash(dash == null ? new float[] { 3 } : dash.toFloatArray(null), 0);
            }
        }
        return style;
    }

    /**
     * Write the style of a free-text annotation as its default appearance, with the font in its
     * own DR entry, and as the width and dash of its border. A null style changes nothing.
     */
    static void applyToAnnotation(AnnotationText annot, PDFStyle style) {
        if (style != null) {
            writeAppearance(annot, style, annot);
            PDFDictionary border = annot.getOrCreateDictionary("BS");
            float[] dash = style.getLineDashPattern();
            border.put("W", new PDFNumber(style.getLineWeighting()));
            border.put("S", PDFName.valueOf(dash == null ? "S" : "D"));
            border.put("D", dash == null ? null : new PDFArray(dash));
        }
    }

    /**
     * Return the style that the default appearance DA and the quadding Q of an object give, each
     * taken from the object, else the nearest of its parents, else the defaults dictionary (the
     * form, or the object itself), whose DR holds the fonts the DA names; null if there is no
     * DA. Text is black unless the DA sets a color.
     */
    private static PDFStyle readAppearance(PDFDictionary dict, PDFDictionary defaults) {
        PDFObject da = inherited(dict, defaults, "DA");
        if (!(da instanceof PDFString)) {
            return null;
        }
        PDFStyle style = new PDFStyle();
        style.setFillColor(Color.black);
        java.util.List<String> operands = new java.util.ArrayList<String>();
        try {
            PdfLexer lexer = new PdfLexer(org.galteza.util.BackedInputStream.getInstance(((PDFString)da).getBytes()));
            for (org.galteza.util.ByteBuffer token;(token=lexer.nextToken()) != null;) {
                String s = token.toString();
                if (s.startsWith("/")) {
                    operands.add(ObjectParser.readName(token));
                } else if (!Character.isLetter(s.charAt(0))) {
                    operands.add(s);
                } else {
                    if (s.equals("Tf")) {
                        style.setFont(findFont(defaults, operands.get(operands.size()-2)), last(operands, 1)[0]);
                    } else if (s.equals("g")) {
                        float[] v = last(operands, 1);
                        style.setFillColor(new Color(v[0], v[0], v[0]));
                    } else if (s.equals("rg")) {
                        float[] v = last(operands, 3);
                        style.setFillColor(new Color(v[0], v[1], v[2]));
                    } else if (s.equals("k")) {
                        float[] v = last(operands, 4);
                        style.setFillColor(CMYKColorSpace.getColor(v[0], v[1], v[2], v[3]));
                    }
                    operands.clear();
                }
            }
        } catch (java.io.IOException e) {
            throw PDFObject.wrapException(e);
        }
        PDFObject q = inherited(dict, defaults, "Q");
        int quadding = q instanceof PDFNumber ? ((PDFNumber)q).intValue() : 0;
        style.setTextAlign(quadding == 1 ? 4 : quadding == 2 ? 2 : 1);
        return style;
    }

    /**
     * Return the last count operands as numbers.
     */
    private static float[] last(java.util.List<String> operands, int count) {
        float[] v = new float[count];
        for (int i=0;i<count;i++) {
            v[i] = Float.parseFloat(operands.get(operands.size()-count+i));
        }
        return v;
    }

    /**
     * Return the value of the key in the dictionary, else in the nearest of its parents that
     * has it, else in the defaults dictionary; null if none has it.
     */
    private static PDFObject inherited(PDFDictionary dict, PDFDictionary defaults, String key) {
        for (PDFDictionary d=dict;d != null;d=d.getDictionary("Parent")) {
            if (d.has(key)) {
                return d.get(key);
            }
        }
        return defaults.get(key);
    }

    /**
     * Return the font of the given name in the DR font resources of the defaults dictionary if
     * it is a PDFFont, otherwise the standard font of that short name, otherwise null.
     */
    private static PDFFont findFont(PDFDictionary defaults, String name) {
        PDFDictionary dr = defaults.getDictionary("DR");
        PDFObject font = dr == null || dr.getDictionary("Font") == null ? null : dr.getDictionary("Font").get(name);
        if (font instanceof PDFFont) {
            return (PDFFont)font;
        }
        int index = java.util.Arrays.asList(STANDARD_FONT_NAMES).indexOf(name);
        return index < 0 ? null : Form.cacheFont(new StandardFont(index));
    }

    /**
     * Write a style as the default appearance DA and the quadding Q of an object, with its font
     * in the DR font resources of the defaults dictionary; a null style removes both.
     */
    private static void writeAppearance(PDFDictionary dict, PDFStyle style, PDFDictionary defaults) {
        if (style == null) {
            dict.remove("DA");
            dict.remove("Q");
            return;
        }
        StringBuilder da = new StringBuilder();
        if (style.getFont() != null) {
            da.append(new PDFName(fontName(defaults, style.getFont()))).append(' ').append(new PDFNumber(style.getFontSize())).append(" Tf ");
        }
        if (style.getFillColor() instanceof Color) {
            Color c = (Color)style.getFillColor();
            float[] v = c.getColorSpace() == CMYKColorSpace.getInstance() ? c.getColorComponents(null) : c.getRGBColorComponents(null);
            if (v.length == 3 && v[0] == v[1] && v[1] == v[2]) {
                v = new float[] { v[0] };
            }
            for (int i=0;i<v.length;i++) {
                da.append(new PDFNumber(v[i])).append(' ');
            }
            da.append(v.length == 4 ? "k" : v.length == 3 ? "rg" : "g");
        }
        dict.put("DA", new PDFString(PDFObject.toBytes(da.toString().trim())));
        int align = style.getTextAlign();
        dict.put("Q", new PDFNumber((align & 4) != 0 ? 1 : (align & 2) != 0 ? 2 : 0));
    }

    /**
     * Return the name of a font in the DR font resources of the defaults dictionary, putting it
     * there if it is not there yet: a standard font under its short name, another font under
     * its PostScript name.
     */
    private static String fontName(PDFDictionary defaults, PDFFont font) {
        PDFDictionary fonts = defaults.getOrCreateDictionary("DR").getOrCreateDictionary("Font");
        for (String key : fonts.keySet()) {
            if (fonts.get(key) == font) {
                return key;
            }
        }
        String name = font instanceof StandardFont ? STANDARD_FONT_NAMES[((StandardFont)font).getFontIndex()] : font.getPostScriptName();
        fonts.put(name, font);
        return name;
    }
}
