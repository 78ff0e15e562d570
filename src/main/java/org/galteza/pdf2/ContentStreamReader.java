package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;

/**
 * Reads the operators of a content stream with the PdfLexer and ObjectParser, keeping the
 * graphics state (q Q cm, fill colour) and the text state (Tf Tm Td TD T* TL Tc Tw Tz Ts Tr), and
 * reports what is drawn: each glyph of the text show operators (Tj TJ ' ") to the TextListener,
 * each run of text to {@link #showText}, images drawn with Do to {@link #showImage} and inline
 * images (BI ID EI) to {@link #showInlineImage}, and every other operator, once it has taken
 * effect, to {@link #operator}. Form XObjects are read in place.
 * The text and image parts of {@link ContentStreamParser} live here, so they can be used without
 * a PageExtractor.
 */
class ContentStreamReader {

    /**
     * How deep Form XObjects may nest in each other before they are skipped.
     */
    private static final int MAX_FORM_DEPTH = 20;

    final Map options;
    final TextListener listener;
    private PDFDictionary resources;
    private final Map<PDFObject,Map<Integer,String>> toUnicode = new java.util.IdentityHashMap<PDFObject,Map<Integer,String>>();

    private State state;
    private final LinkedList<State> stack = new LinkedList<State>();
    private AffineTransform tm, tlm;
    private int depth;

    /**
     * The parts of the graphics state saved by q and restored by Q.
     */
    private static final class State implements Cloneable {
        AffineTransform ctm = new AffineTransform();
        Paint fill = Color.black;
        PDFDictionary font;
        float fontSize, charSpacing, wordSpacing, leading, rise;
        float hscale = 1;
        int render;

        State copy() {
            try {
                State s = (State)clone();
                s.ctm = new AffineTransform(ctm);
                return s;
            } catch (CloneNotSupportedException e) {
                throw new Error(e);
            }
        }
    }

    /**
     * @param options the options of the caller, kept for subclasses
     * @param listener where each glyph shown is reported, or null
     */
    ContentStreamReader(Map options, TextListener listener) {
        this.options = options;
        this.listener = listener;
    }

    /**
     * Set the Resources dictionary that names in the content stream are looked up in.
     */
    void setResources(PDFObject resources) {
        this.resources = resources instanceof PDFDictionary ? (PDFDictionary)resources : null;
    }

    /**
     * Return a named resource of the given type ("Font", "XObject", "ColorSpace"...) from the
     * current resources, or null if there is none.
     */
    PDFObject getResource(String type, String name) {
        PDFDictionary dict = resources == null ? null : resources.getDictionary(type);
        return dict == null ? null : dict.get(name);
    }

    /**
     * Read a content stream to its end.
     * @param in the content stream, decoded
     * @param ctm the transform from user space to the space reported, or null for none
     */
    void parse(InputStream in, AffineTransform ctm) throws IOException {
        state = new State();
        if (ctm != null) {
            state.ctm.setTransform(ctm);
        }
        stack.clear();
        tm = new AffineTransform();
        tlm = new AffineTransform();
        read(BackedInputStream.getInstance(in, false));
    }

    private void read(BackedInputStream in) throws IOException {
        PdfLexer lexer = new PdfLexer(in);
        ObjectParser parser = new ObjectParser(lexer, null, null, null);
        List<PDFObject> operands = new ArrayList<PDFObject>();
        while (true) {
            int pos = lexer.tell();
            ByteBuffer bb = lexer.nextToken();
            if (bb == null) {
                break;
            }
            if (isOperator(bb)) {
                String op = bb.toString();
                if (op.equals("BI")) {
                    readInlineImage(lexer, parser);
                } else {
                    try {
                        apply(op, operands);
                    } catch (RuntimeException e) {
                        // operands of the wrong type or number: the operator has no effect
                    }
                    operator(op, operands);
                }
                operands.clear();
            } else {
                lexer.seek(pos);
                operands.add(parser.readNext());
            }
        }
    }

    private static boolean isOperator(ByteBuffer bb) {
        int c = bb.charAt(0);
        if (c == '\'' || c == '"') {
            return true;
        }
        if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
            return false;
        }
        return !(bb.equals("true") || bb.equals("false") || bb.equals("null"));
    }

    private static float num(List<PDFObject> operands, int i) {
        return ((PDFNumber)operands.get(i)).floatValue();
    }

    private void apply(String op, List<PDFObject> o) throws IOException {
        State s = state;
        int n = o.size();
        if (op.equals("q")) {
            stack.addLast(s.copy());
        } else if (op.equals("Q")) {
            if (!stack.isEmpty()) {
                state = stack.removeLast();
            }
        } else if (op.equals("cm")) {
            s.ctm.concatenate(new AffineTransform(num(o,0), num(o,1), num(o,2), num(o,3), num(o,4), num(o,5)));
        } else if (op.equals("BT")) {
            tm = new AffineTransform();
            tlm = new AffineTransform();
        } else if (op.equals("Tf")) {
            PDFObject font = getResource("Font", ((PDFName)o.get(0)).getValue());
            s.font = font instanceof PDFDictionary ? (PDFDictionary)font : null;
            s.fontSize = num(o,1);
        } else if (op.equals("Tc")) {
            s.charSpacing = num(o,0);
        } else if (op.equals("Tw")) {
            s.wordSpacing = num(o,0);
        } else if (op.equals("Tz")) {
            s.hscale = num(o,0) / 100;
        } else if (op.equals("TL")) {
            s.leading = num(o,0);
        } else if (op.equals("Ts")) {
            s.rise = num(o,0);
        } else if (op.equals("Tr")) {
            s.render = (int)num(o,0);
        } else if (op.equals("Td")) {
            moveText(num(o,0), num(o,1));
        } else if (op.equals("TD")) {
            s.leading = -num(o,1);
            moveText(num(o,0), num(o,1));
        } else if (op.equals("Tm")) {
            tlm = new AffineTransform(num(o,0), num(o,1), num(o,2), num(o,3), num(o,4), num(o,5));
            tm = new AffineTransform(tlm);
        } else if (op.equals("T*")) {
            moveText(0, -s.leading);
        } else if (op.equals("Tj")) {
            show((PDFString)o.get(0));
        } else if (op.equals("'")) {
            moveText(0, -s.leading);
            show((PDFString)o.get(0));
        } else if (op.equals("\"")) {
            s.wordSpacing = num(o,0);
            s.charSpacing = num(o,1);
            moveText(0, -s.leading);
            show((PDFString)o.get(2));
        } else if (op.equals("TJ")) {
            showArray((PDFArray)o.get(0));
        } else if (op.equals("g") && n == 1) {
            s.fill = new Color(clamp(num(o,0)), clamp(num(o,0)), clamp(num(o,0)));
        } else if (op.equals("rg") && n == 3) {
            s.fill = new Color(clamp(num(o,0)), clamp(num(o,1)), clamp(num(o,2)));
        } else if (op.equals("k") && n == 4) {
            s.fill = cmyk(num(o,0), num(o,1), num(o,2), num(o,3));
        } else if ((op.equals("sc") || op.equals("scn")) && n > 0 && o.get(n-1) instanceof PDFNumber) {
            if (n == 1) {
                s.fill = new Color(clamp(num(o,0)), clamp(num(o,0)), clamp(num(o,0)));
            } else if (n == 3) {
                s.fill = new Color(clamp(num(o,0)), clamp(num(o,1)), clamp(num(o,2)));
            } else if (n == 4) {
                s.fill = cmyk(num(o,0), num(o,1), num(o,2), num(o,3));
            }
        } else if (op.equals("Do")) {
            PDFObject xobj = getResource("XObject", ((PDFName)o.get(0)).getValue());
            if (xobj instanceof PDFStream) {
                PDFStream stream = (PDFStream)xobj;
                PDFName subtype = stream.getName("Subtype");
                if (subtype != null && subtype.getValue().equals("Image")) {
                    showImage(stream, corners(s.ctm, 0, 0, 1, 1), s.fill);
                } else if (subtype != null && subtype.getValue().equals("Form")) {
                    readForm(stream);
                }
            }
        }
    }

    private static float clamp(float f) {
        return Math.max(0, Math.min(1, f));
    }

    private static Color cmyk(float c, float m, float y, float k) {
        return new Color(clamp((1-c)*(1-k)), clamp((1-m)*(1-k)), clamp((1-y)*(1-k)));
    }

    private void moveText(float tx, float ty) {
        tlm.translate(tx, ty);
        tm = new AffineTransform(tlm);
    }

    private void readForm(PDFStream form) throws IOException {
        if (depth >= MAX_FORM_DEPTH) {
            return;
        }
        PDFDictionary oldResources = resources;
        State saved = state.copy();
        int level = stack.size();
        stack.addLast(saved.copy());
        depth++;
        try {
            PDFArray m = form.getArray("Matrix");
            if (m != null && m.size() == 6) {
                state.ctm.concatenate(new AffineTransform(m.getNumber(0).floatValue(), m.getNumber(1).floatValue(), m.getNumber(2).floatValue(), m.getNumber(3).floatValue(), m.getNumber(4).floatValue(), m.getNumber(5).floatValue()));
            }
            PDFDictionary formResources = form.getDictionary("Resources");
            if (formResources != null) {
                resources = formResources;
            }
            AffineTransform oldtm = tm, oldtlm = tlm;
            InputStream in = form.getInputStream();
            try {
                read(BackedInputStream.getInstance(in, false));
            } finally {
                in.close();
            }
            tm = oldtm;
            tlm = oldtlm;
        } finally {
            depth--;
            resources = oldResources;
            while (stack.size() > level) {
                stack.removeLast();
            }
            state = saved;
        }
    }

    /*
     * Inline image: "BI key value ... ID data EI". The lexer stands just past BI.
     */
    private void readInlineImage(PdfLexer lexer, ObjectParser parser) throws IOException {
        PDFDictionary dict = new PDFDictionary();
        while (true) {
            int pos = lexer.tell();
            ByteBuffer bb = lexer.nextToken();
            if (bb == null) {
                return;
            }
            if (bb.equals("ID")) {
                break;
            }
            if (bb.charAt(0) != '/') {
                throw new IOException("Expected a name in inline image at "+pos+", found "+bb);
            }
            String key = ObjectParser.readName(bb);
            dict.put(key, parser.readNext());
        }
        BackedInputStream in = lexer.getInputStream();
        in.read();      // the single white-space byte after ID
        int length = getInlineImageLength(dict);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (length >= 0) {
            for (int i=0;i<length;i++) {
                int c = in.read();
                if (c < 0) {
                    break;
                }
                data.write(c);
            }
            lexer.nextToken();      // EI
        } else {
            // Filtered data: read up to white space, "EI" and white space or the end.
            int c;
            while ((c=in.read()) >= 0) {
                if (PdfLexer.isWhitespace(c)) {
                    long pos = in.tell();
                    int e = in.read(), i = in.read(), after = in.read();
                    if (e == 'E' && i == 'I' && (after < 0 || PdfLexer.isWhitespace(after) || PdfLexer.isDelimiter(after))) {
                        if (after >= 0) {
                            in.seek(in.tell()-1);
                        }
                        break;
                    }
                    in.seek(pos);
                }
                data.write(c);
            }
        }
        showInlineImage(dict, data.toByteArray(), corners(state.ctm, 0, 0, 1, 1), state.fill);
    }

    /*
     * The length of the data of an unfiltered inline image, or -1 if it has a filter or its
     * components can't be told.
     */
    private int getInlineImageLength(PDFDictionary dict) {
        if (dict.has("F") || dict.has("Filter")) {
            return -1;
        }
        PDFNumber w = dict.has("W") ? dict.getNumber("W") : dict.getNumber("Width");
        PDFNumber h = dict.has("H") ? dict.getNumber("H") : dict.getNumber("Height");
        if (w == null || h == null) {
            return -1;
        }
        PDFObject im = dict.has("IM") ? dict.get("IM") : dict.get("ImageMask");
        int bpc, ncomp;
        if (im instanceof PDFBoolean && ((PDFBoolean)im).booleanValue()) {
            bpc = 1;
            ncomp = 1;
        } else {
            PDFNumber b = dict.has("BPC") ? dict.getNumber("BPC") : dict.getNumber("BitsPerComponent");
            if (b == null) {
                return -1;
            }
            bpc = b.intValue();
            ncomp = getComponents(dict.has("CS") ? dict.get("CS") : dict.get("ColorSpace"));
            if (ncomp < 0) {
                return -1;
            }
        }
        return h.intValue() * ((w.intValue() * ncomp * bpc + 7) / 8);
    }

    private int getComponents(PDFObject cs) {
        if (cs instanceof PDFName) {
            String name = ((PDFName)cs).getValue();
            if (name.equals("G") || name.equals("DeviceGray") || name.equals("I") || name.equals("Indexed")) {
                return 1;
            } else if (name.equals("RGB") || name.equals("DeviceRGB")) {
                return 3;
            } else if (name.equals("CMYK") || name.equals("DeviceCMYK")) {
                return 4;
            }
            PDFObject res = getResource("ColorSpace", name);
            return res == null ? -1 : getComponents(res);
        } else if (cs instanceof PDFArray && ((PDFArray)cs).size() > 0) {
            PDFArray a = (PDFArray)cs;
            String name = a.getName(0) == null ? "" : a.getName(0).getValue();
            if (name.equals("I") || name.equals("Indexed") || name.equals("Separation") || name.equals("CalGray")) {
                return 1;
            } else if (name.equals("CalRGB") || name.equals("Lab")) {
                return 3;
            } else if (name.equals("ICCBased")) {
                PDFStream icc = a.getStream(1);
                return icc == null || icc.getNumber("N") == null ? -1 : icc.getNumber("N").intValue();
            } else if (name.equals("DeviceN")) {
                PDFArray names = a.getArray(1);
                return names == null ? -1 : names.size();
            }
        }
        return -1;
    }

    /*
     * The corners of a rectangle in the given space, mapped to the reported space: bottom-left,
     * top-left, top-right, bottom-right.
     */
    private static float[] corners(AffineTransform t, float x1, float y1, float x2, float y2) {
        float[] pts = { x1, y1, x1, y2, x2, y2, x2, y1 };
        t.transform(pts, 0, pts, 0, 4);
        return pts;
    }

    private void showArray(PDFArray a) throws IOException {
        State s = state;
        if (listener != null) {
            try {
                listener.textStart();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        for (int i=0;i<a.size();i++) {
            PDFObject o = a.get(i);
            if (o instanceof PDFString) {
                showString((PDFString)o);
            } else if (o instanceof PDFNumber) {
                float kern = ((PDFNumber)o).floatValue();
                tm.translate(-kern / 1000 * s.fontSize * s.hscale, 0);
                if (listener != null) {
                    try {
                        listener.textKern(kern);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
        textEnd();
    }

    private void show(PDFString string) throws IOException {
        if (listener != null) {
            try {
                listener.textStart();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        showString(string);
        textEnd();
    }

    private void textEnd() throws IOException {
        if (listener != null) {
            try {
                listener.textEnd(state.render != 3 && state.render != 7);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /*
     * Show one string: each glyph is placed with the text rendering matrix, reported to the
     * listener, and the text matrix is moved past it. The whole string is then reported to
     * showText.
     */
    private void showString(PDFString string) throws IOException {
        State s = state;
        PDFDictionary font = s.font;
        byte[] b = string.getBytes();
        boolean twobyte = font != null && "Type0".equals(nameOf(font.get("Subtype")));
        Map<Integer,String> unicode = font == null ? null : getToUnicode(font);
        AffineTransform origin = new AffineTransform(tm);
        StringBuilder text = new StringBuilder();
        List<Float> starts = new ArrayList<Float>();
        float x = 0;
        for (int i=0;i<b.length;) {
            int start = i;
            int code;
            if (twobyte && i+1 < b.length) {
                code = ((b[i]&0xff)<<8) | (b[i+1]&0xff);
                i += 2;
            } else {
                code = b[i++]&0xff;
            }
            String chars = unicode == null ? null : unicode.get(code);
            if (chars == null) {
                chars = twobyte ? String.valueOf((char)code) : decodeSimple(font, code);
            }
            float w0 = getWidth(font, code, chars) / 1000;
            float move = w0 * s.fontSize + s.charSpacing + (!twobyte && code == 32 ? s.wordSpacing : 0);
            float advance = move * s.hscale;
            AffineTransform trm = new AffineTransform(s.ctm);
            trm.concatenate(tm);
            float[] box = corners(trm, 0, s.rise, w0 * s.fontSize * s.hscale, s.rise + s.fontSize);
            if (listener != null) {
                try {
                    listener.textGlyph(new PageProcessor.TextGlyph(chars, code, java.util.Arrays.copyOfRange(b, start, i), box, s.fontSize, move, font));
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            for (int j=0;j<chars.length();j++) {
                starts.add(Float.valueOf(x));
            }
            text.append(chars);
            x += advance;
            tm.translate(advance, 0);
        }
        if (text.length() > 0) {
            AffineTransform trm = new AffineTransform(s.ctm);
            trm.concatenate(origin);
            float[] box = corners(trm, 0, s.rise, x, s.rise + s.fontSize);
            float[] offsets = new float[text.length()-1];
            for (int i=0;i<offsets.length;i++) {
                offsets[i] = x == 0 ? 0 : starts.get(i+1).floatValue() / x;
            }
            Point2D v = trm.deltaTransform(new Point2D.Float(0, s.fontSize), null);
            float size = (float)Math.sqrt(v.getX()*v.getX() + v.getY()*v.getY());
            showText(text.toString(), box, size, font, s.fill, offsets);
        }
    }

    private static String nameOf(PDFObject o) {
        return o instanceof PDFName ? ((PDFName)o).getValue() : null;
    }

    /**
     * Return the width of a glyph in thousandths of an em: from Widths (through the FontMatrix
     * for a Type 3 font) or, for a Type0 font, from the W and DW entries of its descendant font.
     * Type0 fonts are read with two-byte codes, as with the Identity CMaps.
     * @param font the font dictionary, or null
     * @param code the character code
     * @param chars the Unicode text of the code
     */
    float getWidth(PDFDictionary font, int code, String chars) {
        if (font == null) {
            return 0;
        }
        if ("Type0".equals(nameOf(font.get("Subtype")))) {
            PDFArray desc = font.getArray("DescendantFonts");
            PDFDictionary cid = desc == null ? null : desc.getDictionary(0);
            if (cid == null) {
                return 1000;
            }
            PDFArray w = cid.getArray("W");
            for (int i=0;w != null && i+1<w.size();) {
                int first = w.getNumber(i).intValue();
                PDFObject next = w.get(i+1);
                if (next instanceof PDFArray) {
                    PDFArray list = (PDFArray)next;
                    if (code >= first && code < first + list.size()) {
                        return list.getNumber(code-first).floatValue();
                    }
                    i += 2;
                } else {
                    if (i+2 >= w.size()) {
                        break;
                    }
                    if (code >= first && code <= ((PDFNumber)next).intValue()) {
                        return w.getNumber(i+2).floatValue();
                    }
                    i += 3;
                }
            }
            PDFNumber dw = cid.getNumber("DW");
            return dw == null ? 1000 : dw.floatValue();
        }
        PDFArray widths = font.getArray("Widths");
        PDFNumber first = font.getNumber("FirstChar");
        if (widths != null && first != null) {
            int i = code - first.intValue();
            if (i >= 0 && i < widths.size() && widths.getNumber(i) != null) {
                PDFArray matrix = font.getArray("FontMatrix");
                if ("Type3".equals(nameOf(font.get("Subtype"))) && matrix != null && matrix.getNumber(0) != null) {
                    // Type 3 widths are in glyph space, which the FontMatrix maps to text space
                    return widths.getNumber(i).floatValue() * matrix.getNumber(0).floatValue() * 1000;
                }
                return widths.getNumber(i).floatValue();
            }
        }
        PDFDictionary fd = font.getDictionary("FontDescriptor");
        PDFNumber missing = fd == null ? null : fd.getNumber("MissingWidth");
        return missing == null ? 0 : missing.floatValue();
    }

    /*
     * The text of a code of a simple font: a name from the Differences of its Encoding that is
     * one character or "uniXXXX", else the code read as WinAnsi (cp1252).
     */
    private static String decodeSimple(PDFDictionary font, int code) {
        PDFDictionary enc = font == null ? null : font.getDictionary("Encoding");
        PDFArray diffs = enc == null ? null : enc.getArray("Differences");
        if (diffs != null) {
            String name = null;
            int c = 0;
            for (int i=0;i<diffs.size();i++) {
                PDFObject o = diffs.get(i);
                if (o instanceof PDFNumber) {
                    c = ((PDFNumber)o).intValue();
                } else if (o instanceof PDFName) {
                    if (c == code) {
                        name = ((PDFName)o).getValue();
                    }
                    c++;
                }
            }
            if (name != null) {
                if (name.length() == 1) {
                    return name;
                } else if (name.equals("space")) {
                    return " ";
                } else if (name.startsWith("uni") && name.length() == 7) {
                    try {
                        return String.valueOf((char)Integer.parseInt(name.substring(3), 16));
                    } catch (NumberFormatException e) { }
                }
            }
        }
        try {
            return new String(new byte[] { (byte)code }, "Cp1252");
        } catch (java.io.UnsupportedEncodingException e) {
            return String.valueOf((char)code);
        }
    }

    /*
     * The ToUnicode map of a font, read once: the bfchar and bfrange sections of its CMap.
     */
    private Map<Integer,String> getToUnicode(PDFDictionary font) throws IOException {
        if (toUnicode.containsKey(font)) {
            return toUnicode.get(font);
        }
        Map<Integer,String> map = null;
        PDFStream cmap = font.getStream("ToUnicode");
        if (cmap != null) {
            map = new HashMap<Integer,String>();
            InputStream in = cmap.getInputStream();
            try {
                PdfLexer lexer = new PdfLexer(BackedInputStream.getInstance(in, false));
                ObjectParser parser = new ObjectParser(lexer, null, null, null);
                List<PDFObject> operands = new ArrayList<PDFObject>();
                String section = null;
                ByteBuffer bb;
                while (true) {
                    int pos = lexer.tell();
                    bb = lexer.nextToken();
                    if (bb == null) {
                        break;
                    }
                    int c = bb.charAt(0);
                    if (c == '<' || c == '[' || c == '(' || c == '/' || (c >= '0' && c <= '9')) {
                        lexer.seek(pos);
                        operands.add(parser.readNext());
                        continue;
                    }
                    String op = bb.toString();
                    if (op.equals("beginbfchar") || op.equals("beginbfrange")) {
                        section = op;
                    } else if (op.equals("endbfchar")) {
                        for (int i=0;i+1<operands.size();i+=2) {
                            map.put(toInt((PDFString)operands.get(i)), toText((PDFString)operands.get(i+1)));
                        }
                        section = null;
                    } else if (op.equals("endbfrange")) {
                        for (int i=0;i+2<operands.size();i+=3) {
                            int lo = toInt((PDFString)operands.get(i)), hi = toInt((PDFString)operands.get(i+1));
                            PDFObject dst = operands.get(i+2);
                            for (int code=lo;code<=hi;code++) {
                                if (dst instanceof PDFArray) {
                                    PDFString s = ((PDFArray)dst).getString(code-lo);
                                    if (s != null) {
                                        map.put(code, toText(s));
                                    }
                                } else {
                                    byte[] d = ((PDFString)dst).getBytes().clone();
                                    int add = code - lo;
                                    for (int j=d.length-1;j>=0 && add!=0;j--) {
                                        int v = (d[j]&0xff) + add;
                                        d[j] = (byte)v;
                                        add = v >> 8;
                                    }
                                    map.put(code, toText(new PDFString(d)));
                                }
                            }
                        }
                        section = null;
                    }
                    if (section == null || op.startsWith("begin")) {
                        operands.clear();
                    }
                }
            } finally {
                in.close();
            }
        }
        toUnicode.put(font, map);
        return map;
    }

    private static int toInt(PDFString s) {
        int v = 0;
        byte[] b = s.getBytes();
        for (int i=0;i<b.length;i++) {
            v = (v<<8) | (b[i]&0xff);
        }
        return v;
    }

    private static String toText(PDFString s) {
        byte[] b = s.getBytes();
        StringBuilder sb = new StringBuilder();
        for (int i=0;i+1<b.length;i+=2) {
            sb.append((char)(((b[i]&0xff)<<8) | (b[i+1]&0xff)));
        }
        return sb.toString();
    }

    /**
     * Return the current transformation matrix, from user space to the space reported.
     */
    AffineTransform getTransform() {
        return state.ctm;
    }

    /**
     * Return true while the content of a Form XObject is being read.
     */
    boolean isInForm() {
        return depth > 0;
    }

    /**
     * Called for each operator read, other than BI (see {@link #showInlineImage}), after it has
     * taken effect. Does nothing here.
     * @param op the operator
     * @param operands its operands
     */
    void operator(String op, List<PDFObject> operands) throws IOException {
    }

    /**
     * Called for each string shown, once its glyphs are placed. Does nothing here.
     * @param text the text of the string
     * @param corners bottom-left, top-left, top-right and bottom-right of the string's box
     * @param fontSize the size of the font in the reported space
     * @param font the font dictionary, or null if none was set
     * @param color the fill colour
     * @param offsets where each character after the first starts, from 0 to 1 along the string
     */
    void showText(String text, float[] corners, float fontSize, PDFDictionary font, Paint color, float[] offsets) {
    }

    /**
     * Called for each image XObject drawn. Does nothing here.
     * @param image the image XObject
     * @param corners bottom-left, top-left, top-right and bottom-right of the image
     * @param color the fill colour, which paints stencil masks
     */
    void showImage(PDFStream image, float[] corners, Paint color) throws IOException {
    }

    /**
     * Called for each inline image. Does nothing here.
     * @param dict the image's dictionary, with the keys as written (W, H, CS...)
     * @param data the image data as written
     * @param corners bottom-left, top-left, top-right and bottom-right of the image
     * @param color the fill colour, which paints stencil masks
     */
    void showInlineImage(PDFDictionary dict, byte[] data, float[] corners, Paint color) throws IOException {
    }
}
