/*
 * Builds the Type0 font dictionary of one standard CJK font and answers metric queries with fixed
 * values, so no font file is read or embedded. The constructor fills the whole dictionary tree at
 * once: a descendant CIDFontType0 with its CIDSystemInfo, FontDescriptor and widths, then attaches
 * a UTF-16 encoding built from the CMap that matches the index. The index and style fields set
 * there drive the name, the descriptor flags and the bold, italic and serif answers. Every other
 * metric is the same for all six fonts.
 */
package org.galteza.pdf2;

/**
 * One of the standard Chinese, Japanese and Korean fonts that PDF viewers supply, used
 * without embedding through a UCS-2 CMap. The index chooses the font: 0 STSong-Light,
 * 1 MSung-Light, 2 MHei-Medium, 3 HeiseiMin-W3, 4 HeiseiKakuGo-W5, 5 HYSMyeongJo-Medium.
 * The style is 0 for plain, 1 bold, 2 italic or 3 bold italic.
 *
 * <p>Characters of the ASCII range are measured half an em wide (CIDs 1 to 95 of each
 * collection), all others a full em.
 */
public class StandardCJKFont extends PDFFont {

    private static final String[] NAMES = {
        "STSong-Light", "MSung-Light", "MHei-Medium", "HeiseiMin-W3", "HeiseiKakuGo-W5", "HYSMyeongJo-Medium"
    };
    private static final String[] ORDERINGS = { "GB1", "CNS1", "CNS1", "Japan1", "Japan1", "Korea1" };
    private static final int[] SUPPLEMENTS = { 2, 1, 1, 2, 2, 1 };
    private static final String[] CMAPS = {
        "UniGB-UCS2-H", "UniCNS-UCS2-H", "UniCNS-UCS2-H", "UniJIS-UCS2-H", "UniJIS-UCS2-H", "UniKS-UCS2-H"
    };
    private static final String[] STYLES = { "", ",Bold", ",Italic", ",BoldItalic" };

    private final int index, style;

    public StandardCJKFont(int index, int style) {
        super();
        this.index = index;
        this.style = style;
        // The style suffix follows a comma, so index 3 with style 3 gives
        // "HeiseiMin-W3,BoldItalic". The same name goes into BaseFont, the CIDFont and FontName,
        // and toString rebuilds it.
        String name = NAMES[index] + STYLES[style];
        put("Subtype", PDFName.valueOf("Type0"));
        put("BaseFont", PDFName.valueOf(name));

        // Registry, Ordering and Supplement name the character collection that the CIDs belong to;
        // ORDERINGS, SUPPLEMENTS and CMAPS are indexed in step with NAMES.
        PDFDictionary info = new PDFDictionary();
        info.put("Registry", new PDFString("Adobe", TextEncoding.PDF_2));
        info.put("Ordering", new PDFString(ORDERINGS[index], TextEncoding.PDF_2));
        info.put("Supplement", new PDFNumber(SUPPLEMENTS[index]));

        PDFDictionary fd = new PDFDictionary("FontDescriptor");
        fd.put("FontName", PDFName.valueOf(name));
        // The flags add 4 (symbolic), then 2 (serif) for indexes 0, 1, 3 and 5, then 64 (italic)
        // when style bit 2 is set. Index 3 with style 2 gives 4+2+64 = 70, and index 2 with style
        // 1 gives 4. The serif test matches isSerif.
        fd.put("Flags", new PDFNumber(4 + (index == 3 || index == 5 || index < 2 ? 2 : 0) + ((style & 2) != 0 ? 64 : 0)));
        // The box, Ascent and Descent are in 1000ths of an em and agree with getAscender 0.88,
        // getDescender -0.12 and the glyph top and bottom values below.
        PDFArray bbox = new PDFArray(4);
        bbox.add(new PDFNumber(0));
        bbox.add(new PDFNumber(-120));
        bbox.add(new PDFNumber(1000));
        bbox.add(new PDFNumber(880));
        fd.put("FontBBox", bbox);
        fd.put("ItalicAngle", new PDFNumber(0));
        fd.put("Ascent", new PDFNumber(880));
        fd.put("Descent", new PDFNumber(-120));
        fd.put("CapHeight", new PDFNumber(700));
        fd.put("StemV", new PDFNumber(80));

        PDFDictionary cidfont = new PDFDictionary("Font");
        cidfont.put("Subtype", PDFName.valueOf("CIDFontType0"));
        cidfont.put("BaseFont", PDFName.valueOf(name));
        cidfont.put("CIDSystemInfo", info);
        cidfont.put("FontDescriptor", fd);
        cidfont.put("DW", new PDFNumber(1000));
        // W gives CIDs 1 to 95 a width of 500, and every other CID falls back to DW, 1000.
        PDFArray w = new PDFArray(3);
        w.add(new PDFNumber(1));
        w.add(new PDFNumber(95));
        w.add(new PDFNumber(500));
        cidfont.put("W", w);
        PDFArray descendants = new PDFArray(1);
        descendants.add(cidfont);
        put("DescendantFonts", descendants);

        attachEncoding(new Utf16FontEncoding(CMap.getCMap(CMAPS[index])));
    }

    boolean isCIDKeyed() {
        return true;
    }

    boolean isTrueType() {
        return false;
    }

    boolean isType3() {
        return false;
    }

    boolean isStandardFont() {
        return true;
    }

    PDFFont getUnderlyingFont() {
        return this;
    }

    /**
     * Values from 32 to 126 are half an em and all others a full em, in line with the W array
     * written by the constructor.
     */
    protected int getGlyphWidth(int gid) {
        return gid >= 32 && gid < 127 ? 500 : 1000;
    }

    protected int getGlyphTop(int gid) {
        return 880;
    }

    protected int getGlyphBottom(int gid) {
        return -120;
    }

    protected int getGlyphKerning(int firstGid, int secondGid) {
        return 0;
    }

    public float getAscender() {
        return 0.88f;
    }

    public float getDescender() {
        return -0.12f;
    }

    public float getDefaultLeading() {
        return 1.2f;
    }

    public float getUnderlineThickness() {
        return 0.05f;
    }

    public float getUnderlinePosition() {
        return -0.1f;
    }

    public float getStrikeoutThickness() {
        return 0.05f;
    }

    public float getStrikeoutPosition() {
        return 0.3f;
    }

    public float getSubscriptSize() {
        return 0.7f;
    }

    public float getSuperscriptPosition() {
        return 0.4f;
    }

    public float getSubscriptPosition() {
        return -0.12f;
    }

    public boolean isMonospace() {
        return false;
    }

    public boolean isItalic() {
        return (style & 2) != 0;
    }

    public boolean isBold() {
        return (style & 1) != 0;
    }

    public boolean isSerif() {
        return index != 2 && index != 4;
    }

    public String toString() {
        return NAMES[index] + STYLES[style];
    }
}
