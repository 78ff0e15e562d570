package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.galteza.util.BackedInputStream;
import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.SparseArray;

public class OpenTypeFont extends PDFFont
{
    private int encoding;
    private boolean subset;
    private boolean embedded;
    private boolean clonedForm; // used internally for Form XObjects
    private String featureNames[];
    final FontTables tables;

    private static final String[] KNOWN_FEATURES = new String[] {
        "opentype.abvf", "opentype.abvm", "opentype.abvs", "opentype.blwm",
        "opentype.blws", "opentype.calt", "opentype.ccmp", "opentype.cpsp", "opentype.haln",
        "opentype.liga", "opentype.ljmo", "opentype.pres", "opentype.psts", "opentype.rclt",
        "opentype.rlig", "opentype.stch", "opentype.tjmo", "opentype.vjmo"
    };

    /**
     * Create a new OpenTypeFont as a copy of another OpenTypeFont.
     */
    public OpenTypeFont(OpenTypeFont src)
    {
        // The source's FontTables instance is shared, not re-read. Passing embeddable false skips setPrerenderRequired(), and
        // cloneFrom copies the remaining state.
        this(src.tables, src.encoding, true, false);
        cloneFrom(src);
    }

    /**
     * Create a new OpenTypeFont from the specified InputStream.
     * @param input an InputStream containing an OpenType font file
     * @param bytes 1 to use an 8-bit encoding, or 2 for a 16-bit encoding
     * @throws IOException if there is an error, or the InputStream does not
     * contain an OpenType font
     */
    public OpenTypeFont(InputStream input, int bytes) throws IOException
    {
        this(new FontTables(input, 0), bytes, true, true);
    }

    /**
     * Create a new OpenTypeFont from an InputStream containing a TrueType Collection.
     * @param idx the index (starting from 0) in the collection
     * @param in the InputStream
     * @throws IOException if there is an error, or the InputStream does not
     * contain an OpenType font
     */
    public OpenTypeFont(int idx, InputStream in) throws IOException
    {
        // Collection constructors always request two bytes.
        this(new FontTables(in, idx), 2, true, true);
    }

    /**
     * Create a new OpenTypeFont from a File containing a TrueType Collection.
     * @param idx the index (starting from 0) in the collection
     * @param file the File
     * @throws IOException if there is an error, or the File does not
     * contain an OpenType font
     */
    public OpenTypeFont(int idx, File file) throws IOException
    {
        this(new FontTables(BackedInputStream.getInstance(file), idx), 2, true, true);
    }

    /**
     * Create a new OpenTypeFont from a URL containing a TrueType Collection.
     * @param idx the index (starting from 0) in the collection
     * @param url the URL
     * @throws IOException if there is an error, or the URL does not
     * contain an OpenType font
     */
    public OpenTypeFont(int idx, URL url) throws IOException
    {
        this(new FontTables(BackedInputStream.getInstance(url, false), idx), 2, true, true);
    }

    /**
     * Create a new OpenTypeFont from a URLConnection containing a TrueType Collection.
     * @param idx the index (starting from 0) in the collection
     * @param conn the URLConnection
     * @throws IOException if there is an error, or the URLConnection does not
     * contain an OpenType font
     */
    public OpenTypeFont(int idx, URLConnection conn) throws IOException
    {
        this(new FontTables(BackedInputStream.getInstance(conn, false), idx), 2, true, true);
    }
    
    OpenTypeFont(FontTables tables, int bytes, boolean subset, boolean embeddable)
    {
        // Only 1 and 2 are accepted; any other value throws before the data is checked.
        if (bytes != 1 && bytes != 2) {
            throw new IllegalArgumentException("Bytes must be 1 or 2");
        }
        this.tables = tables;
        if (tables.isMissingTables()) {
            throw new IllegalArgumentException("Font is missing crucial tables");
        }
        embedded = true;
        this.subset = true;
        
        // A CFF font that is not CID-capable drops to one byte. The warning is logged even when
        // the AlwaysAllowCIDCFF property keeps two bytes.
        if (bytes == 2) {
            CFFFont cff = tables.getCFF();
            if (cff != null && !cff.isCid()) {
                PDF.warning("OT8", "CFF Font is not marked as CID capable - reverting to single-byte encoding for compatiblity");
                if (PDF.getPropertyManager().getProperty("AlwaysAllowCIDCFF") == null) {
                    bytes = 1;
                }
            }
        }
        
        /*
         * Try a single-byte encoding if requested, falling back to two bytes
         */
        if (bytes == 1) {
            FontEncoding enc = createSingleByteEncoding(subset);
            if (enc != null) {
                attachEncoding(enc);
                encoding = 1;
            } else {
                bytes = 2;
            }
        }
        if (bytes == 2) {
            attachEncoding(createCIDEncoding());
            encoding = 2;
        }

        PDFDictionary fdesc;
        if (encoding == 1) {
            put("Subtype", PDFName.valueOf(tables.isCFF() ? "Type1" : "TrueType"));
            fdesc = new PdfTypedDictionary("FontDescriptor");
            put("FontDescriptor", fdesc);
        } else {
            put("Subtype", PDFName.valueOf("Type0"));
            // A Type0 font holds exactly one descendant CIDFont with Adobe-Identity-0 system info.
            PDFArray descendants = new PDFArray(1);
            put("DescendantFonts", descendants);
            PDFDictionary descfont = new PDFDictionary();
            descendants.add(descfont);
            descfont.makeIndirect();
            descfont.put("Type", PDFName.valueOf("Font"));
            // With a default width of 0, any CID without an explicit width has zero width.
            descfont.put("DW", new PDFNumber(0));
            PDFDictionary info = new PDFDictionary();
            info.put("Registry", new PDFString("Adobe", TextEncoding.PDF_2));
            info.put("Ordering", new PDFString("Identity", TextEncoding.PDF_2));
            info.put("Supplement", new PDFNumber(0));
            descfont.put("CIDSystemInfo", info);
            descfont.put("Subtype", PDFName.valueOf(tables.isCFF() ? "CIDFontType0" : "CIDFontType2"));
            fdesc = new PdfTypedDictionary("FontDescriptor");
            descfont.put("FontDescriptor", fdesc);
        }
        fdesc.makeIndirect();

        /*
         * Set up the other font properties
         */
        int em = tables.getUnitsPerEm();
        int bbox[] = tables.getBBox();
        for (int i = 0; i < 4; i++) {
            // Values are scaled to 1000 units per em with rounding. For example, 1024 at em 2048
            // gives 500.
            bbox[i] = Math.round(bbox[i] * 1000f / em);
        }
        fdesc.put("FontBBox", toArray(bbox));
        // Integer division truncates toward zero. For example, a descent of -434 at em 2048 gives
        // -434000/2048 = -211.
        fdesc.put("Ascent", new PDFNumber(tables.getAscender() * 1000 / em));
        fdesc.put("Descent", new PDFNumber(tables.getDescender() * 1000 / em));
        fdesc.put("ItalicAngle", new PDFNumber(tables.getItalicAngle()));
        fdesc.put("StemV", new PDFNumber(0));
        fdesc.put("CapHeight", new PDFNumber(tables.getCapHeight() * 1000 / em));
        fdesc.put("XHeight", new PDFNumber(tables.getXHeight() * 1000 / em));
        boolean italic = tables.isItalic();
        boolean fixed = tables.isFixedPitch();
        boolean serif = tables.isSerif();
        boolean bold = tables.isBold();
        boolean symbol = tables.isSymbolic() && isEmbedded() && encoding != 2;
        // PDF font flag bits: 1 fixed pitch, 2 serif, 4 symbolic, 32 nonsymbolic, 64 italic,
        // 0x40000 force bold. Exactly one of 4 and 32 is set. Symbolic is only possible for an
        // embedded single-byte font whose data reports isSymbolic(). Example: an italic serif nonsymbolic
        // font gives 64 + 32 + 2 = 98.
        fdesc.put("Flags", new PDFNumber((italic ? 64 : 0) + (symbol ? 0 : 32) + (fixed ? 1 : 0) + (serif ? 2 : 0) + (bold ? 0x40000 : 0) + (symbol ? 4 : 0)));
        // This must run after the FontDescriptor is attached, because it writes FontName into that
        // descriptor.
        setBaseFont(encoding, isSubset(), isEmbedded());
        for (String f : getAvailableFeatures()) {
            // Known features are on by default. "opentype.kern" is turned on only when
            // tables.hasKernTable() is false.
            if (Arrays.asList(KNOWN_FEATURES).contains(f) || (f.equals("opentype.kern") && !tables.hasKernTable())) {
                setFeature(f, 1);
            }
        }
        // Non-embeddable fonts skip the correctleading property and setPrerenderRequired().
        if (!embeddable) {
            return;
        }
        if (PDF.getPropertyManager().getProperty("OpenTypeCorrectLeading") != null) {
            setFeature("correctleading", 1);
        }
        setPrerenderRequired();
    } 

    /**
     * Return a list of Strings containing any other names this OpenTypeFont has.
     * The names can contain non-Latin characters (eg Chinese) which may need
     * escaping.
     */
    public List<String> getOtherNames()
    {
        return tables.getOtherNames();
    }

    /**
     * Write the CSS font-face description of this font to <code>writer</code>.
     * @param writer the Appendable to write the font-face to
     * @param filename the name to associate the data with
     * @param params optional parameters
     * @throws IOException if the writer throws an IOException
     */
    public void writeCSSFontFace(Appendable writer, String filename, Map<String,String> params) throws IOException
    {
        tables.writeCSSFontFace(writer, filename, params);
    }

    /**
     * Set whether to subset the font or not. The default
     * is to subset fonts.
     */
    public void setSubset(boolean subset)
    {
        // The name is rebuilt only when the effective subset state isSubset() changes, which also depends
        // on embedding.
        boolean wassubset = isSubset();
        this.subset = subset;
        if (wassubset != isSubset()) {
            setBaseFont(encoding, isSubset(), isEmbedded());
        }
    }

    /**
     * Set whether to embed the font or not. The default
     * is to embed fonts. 
     */
    public void setEmbed(boolean embed)
    {
        // Two-byte fonts are always embedded, so setEmbed(false) leaves them unchanged.
        if (encoding == 2) {
            embed = true;
        }
        if (embed != embedded) {
            // For one byte the encoding is rebuilt after the change, so this is refused once the
            // encoding has any characters marked in its used set.
            if (encoding == 1 && getEncoding() instanceof SingleByteEncoding && getEncoding().getUsed().cardinality() > 0) {
                throw new IllegalStateException("Can't change the embed status after font has been used to create text");
            }
            embedded = embed;
            setBaseFont(encoding, isSubset(), isEmbedded());
            if (encoding == 1) {
                attachEncoding(createSingleByteEncoding(true));
            }
        }
    }

    /**
     * Return true if the font is embedded and subset.
     */
    boolean isSubset()
    {
        return isEmbedded() && subset;
    }
    
    boolean isEmbedded()
    {
        return embedded;
    }

    @Override
    boolean isTrueType()
    {
        return !tables.isCFF();
    }
    
    private void setBaseFont(int encoding, boolean subset, boolean embed)
    {
        String fontname = tables.getPostScriptName();
        // The name is taken from getPostScriptName(), then getFullName(), then getFamilyName(), and
        // finally "Unknown".
        if (fontname == null) {
            fontname = tables.getFullName();
            if (fontname == null) {
                fontname = tables.getFamilyName();
                if (fontname == null) {
                    fontname = "Unknown";
                }
            }
        }
        PDFName bname;
        if (embed && subset) {
            // Six random letters in the range A to Z (65 is 'A') form the subset tag, giving a
            // name such as "QWERTY+Name". A new tag is drawn on every call.
            Random r = new Random(System.currentTimeMillis() ^ hashCode());
            char[] small = new char[6];
            for (int i = 0; i < small.length; i++) {
                small[i] = (char)(r.nextInt(26) + 65);
            }
            bname = PDFName.valueOf(new String(small) + "+" + fontname);            
        } else {
            bname = PDFName.valueOf(fontname);
        }
        put("BaseFont", bname);
        
        PDFDictionary target;
        if (encoding == 2) {
            target = getArray("DescendantFonts").getDictionary(0);
            target.put("BaseFont", bname);
            // An Identity CIDToGIDMap is set only for embedded data where tables.isCFF() is false.
            // Otherwise the entry is removed.
            if (tables.isCFF() || !embed) {
                target.remove("CIDToGIDMap");
            } else {
                target.put("CIDToGIDMap", PDFName.valueOf("Identity"));
            }
        } else {
            target = this;
        }
        target.getDictionary("FontDescriptor").put("FontName", bname);
    }

    @Override
    public boolean isDefined(int ch)
    {
        boolean isDefined = super.isDefined(ch);
        // Space separators skip the glyph-data check and rely only on the superclass.
        if (isDefined && Character.getType(ch) != Character.SPACE_SEPARATOR) {
            int gid = tables.getGlyphIndex(ch);
            isDefined = tables.hasGlyph(gid);  
        }
        return isDefined;
    }

    @Override
    public String getEmbeddingRestrictions()
    {
        return tables.isEmbeddable() ? null : "Font has embedding restrictions";
    }

    /*
     * The embedded font program, or null if the font is not embedded
     */
    PDFStream getFontFile()
    {
        if (!isEmbedded()) {
            return null;
        }
        return encoding == 1 ? getDictionary("FontDescriptor").getStream(tables.isCFF() ? "FontFile3" : "FontFile2") : getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor").getStream(tables.isCFF() ? "FontFile3" : "FontFile2");
    }
    
    /**
     * Write the font program, and for embedded fonts the CharSet or CIDSet, to the font descriptor.
     */
    static void writeFontProgram(PDFFont font, FontTables tables, FontResources output, boolean isEmbedded, BitSet used)
    {
        // With no explicit set, an embedded font uses the characters recorded as used by its
        // encoding.
        if (used == null && isEmbedded) {
            used = font.getEncoding().getUsed();
        }
        try {
            BackedInputStream in = tables.getFontProgram(used);
            PDFStream stream = new PDFStream();
            PDFStreamWriter ps = new PDFStreamWriter(stream);
            try {
                in.writeTo(ps);
                in.close();
                ps.finish();
            } finally {
                ps.close();
            }

            // The descriptor comes from this dictionary when getEncoding() is a SingleByteEncoding, otherwise from the
            // descendant font.
            if (font.getEncoding() instanceof SingleByteEncoding) {
                if (tables.isCFF()) {
                    stream.put("Subtype", PDFName.valueOf("Type1C"));
                    output.addResource(font.getDictionary("FontDescriptor").put("FontFile3", stream), stream);
                    if (isEmbedded) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // One "/name" per glyph index from 0 to getNumGlyphs()-1, with ".notdef" used where
                        // the CFF has no name.
                        for (int i = 0; i < tables.getNumGlyphs(); i++) {
                            String name = tables.getCFF().getGlyphName(i);
                            out.write('/');
                            PDFObject.write(name == null ? ".notdef" : name, out);
                        }
                        font.getDictionary("FontDescriptor").put("CharSet", new PDFString(out.toByteArray()));
                    }
                } else {
                    // Length1 is taken from in.length() after the program has been written.
                    stream.put("Length1", new PDFNumber(in.length()));
                    output.addResource(font.getDictionary("FontDescriptor").put("FontFile2", stream), stream);
                }
            } else {     
                PDFDictionary fdesc = font.getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor");
                if (tables.isCFF()) {
                    stream.put("Subtype", PDFName.valueOf("CIDFontType0C"));
                    output.addResource(fdesc.put("FontFile3", stream), stream);
                } else {
                    stream.put("Length1", new PDFNumber(in.length()));
                    output.addResource(fdesc.put("FontFile2", stream), stream);
                }
                if (isEmbedded) {
                    PDFStream cidset = new PDFStream();
                    ps = new PDFStreamWriter(cidset);
                    try {
                        BitStreamOutputStream out = new BitStreamOutputStream(ps);
                        int len;
                        CFFFont cff = tables.getCFF();
                        // Every bit is set, so all CIDs from 0 to len-1 are marked present. len is
                        // the CFF CID count for CID-capable CFF, otherwise the glyph count.
                        if (cff != null && cff.isCid()) {
                            len = cff.getGlyphCount();
                        } else {
                            len = tables.getNumGlyphs();
                        }
                        for (int i = 0; i < len; i++) {
                            out.write(true);
                        }
                        out.close();
                        ps.finish();
                        fdesc.put("CIDSet", cidset);
                    } finally {
                        ps.close();
                    }
                }
            }
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }
    
    @Override
    protected int getGlyphKerning(int left, int right)
    {
        // Metrics are in 1000 units per em, truncated. For example, a width of 1229 at em 2048
        // gives 600.
        return tables.getKerning(left, right) * 1000 / tables.getUnitsPerEm();
    }

    @Override
    protected int getGlyphWidth(int cid)
    {
        return tables.getAdvance(cid) * 1000 / tables.getUnitsPerEm();
    }

    @Override
    protected int getGlyphTop(int cid)
    {
        return tables.getTop(cid) * 1000 / tables.getUnitsPerEm();
    }

    @Override
    protected int getGlyphBottom(int cid)
    {
        return tables.getBottom(cid) * 1000 / tables.getUnitsPerEm();
    }

    @Override
    public float getDefaultLeading()
    {
        return getLeading(getFeature("correctleading") != 0);
    }
    
    float getLeading(boolean correct)
    {
        if (!tables.hasHorizontalHeader()) {
            // This fixed value is used when tables.hasHorizontalHeader() is false.
            return 1.15f;
        }
        // The corrected leading is (ascender - descender + line gap) / em. With an ascender of
        // 1900, a descender of -500, no line gap and em 2048, that is 2400/2048, about 1.17.
        // Without correction it is 1 + line gap / em.
        return correct ? (tables.getAscender() - tables.getDescender() + tables.getLineGap()) / (float)tables.getUnitsPerEm() :
                        1.0f + tables.getLineGap() / (float)tables.getUnitsPerEm();
    }
    
    @Override
    public float getDescender()
    {
        return tables.getDescender() / (float)tables.getUnitsPerEm();
    }

    @Override
    public float getAscender()
    {
        return tables.getAscender() / (float)tables.getUnitsPerEm();
    }
    

    @Override
    public float getUnderlinePosition()
    {
        return tables.getUnderlinePosition() / (float)tables.getUnitsPerEm();
    }

    @Override
    public float getUnderlineThickness()
    {
        return tables.getUnderlineThickness() / (float)tables.getUnitsPerEm();
    }

    @Override
    public float getStrikeoutPosition()
    {
        return tables.getStrikeoutPosition() / (float)tables.getUnitsPerEm();
    }

    @Override
    public float getStrikeoutThickness()
    {
        return tables.getStrikeoutThickness() / (float)tables.getUnitsPerEm();
    }

    @Override
    public float getSuperscriptPosition()
    {
        return tables.getSuperscriptPosition() / (float)tables.getUnitsPerEm();
    }

    @Override
    public float getSubscriptPosition()
    {
        return tables.getSubscriptPosition() / (float)tables.getUnitsPerEm();
    }

    @Override
    public float getSubscriptSize()
    {
        return tables.getSubscriptSize() / (float)tables.getUnitsPerEm();
    }

    @Override
    public float getXHeight()
    {
        return tables.getXHeight() / (float)tables.getUnitsPerEm();
    }

    @Override
    public float getCapHeight()
    {
        return tables.getCapHeight() / (float)tables.getUnitsPerEm();
    }

    @Override
    public boolean isMonospace()
    {
        return tables.isFixedPitch();
    }

    @Override
    public boolean isItalic()
    {
        return tables.isItalic();
    }

    @Override
    public boolean isBold()
    {
        return tables.isBold();
    }

    @Override
    public boolean isSerif()
    {
        return tables.isSerif();
    }

    private FontEncoding createCIDEncoding()
    {
        CMap unicodeToGlyphIdentity = CMap.getCMap("Identity-H");
        final CFFFont cff = tables.getCFF();
        final CMap glyphToUnicode = tables.getGlyphToUnicode();
        CIDEncoding enc = new CIDEncoding(unicodeToGlyphIdentity, glyphToUnicode);
        // GlyphMapImpl maps each character to its glyph, or for CID-capable CFF to its CID.
        enc.setMapping(new GlyphMapImpl(this, enc, cff));
        return enc;
    }
    
    FontEncoding createSingleByteEncoding(boolean subset)
    {
        if (tables.isCFF()) {
            CFFFont cff = tables.getCFF();
            if (cff.isCid()) {
                return null;
            }
            String[] fontglyphnames = cff.getGlyphNames();
            Map fontunicodes = new HashMap();
            SparseArray unicodecmap = tables.getUnicodeMap(false, null, null);
            for (SparseArray.Iterator it = unicodecmap.iterator(); it.next();) {
                char ch = (char)it.getKey();
                String fontglyphname = fontglyphnames[(Integer)it.getValue()];
                String altunicode = (String)fontunicodes.get(fontglyphname);
                // The first character mapped to a glyph name is kept, unless FontEncoding.compareUnicode(new, existing)
                // (FontEncoding.compareUnicode) returns 0, in which case the new character replaces it.
                if (altunicode == null || FontEncoding.compareUnicode(ch, altunicode.charAt(0)) == 0) {
                    fontunicodes.put(fontglyphname, Character.toString(ch));
                }
            }
            return SingleByteEncoding.fromCFF(cff.getEncoding(), fontglyphnames, fontunicodes);
        } else {
            if (tables.isSymbolic() || tables.hasUnicodeCmap()) {
                boolean isSymbolic = tables.isSymbolic();
                // Symbolic fonts get no named base encoding. All others are built against
                // WinAnsiEncoding.
                String xenc = isSymbolic ? null : "WinAnsiEncoding";
                int[] subchar2gson = tables.getCodeToGlyph(xenc, isSymbolic);
                String[] postglyphnames = tables.getPostGlyphNames();
                
                SparseArray glyph2ucmap = tables.getUnicodeMap(isSymbolic, subchar2gson, xenc);
                boolean implicitMapValid = isEmbedded();
                String[] glyphnames = new String[tables.getNumGlyphs()];
                boolean warned = false;
                Map<Integer,Character> best = new HashMap<Integer,Character>();
                for (SparseArray.Iterator it = glyph2ucmap.iterator(); it.next();) {
                    final char ch = (char)it.getKey();
                    Integer gid = (Integer)it.getValue();
                    Character altucn = best.get(gid);
                    // The same rule applies per glyph id: a later character replaces the stored
                    // one only when FontEncoding.compareUnicode returns 0.
                    if (altucn == null || FontEncoding.compareUnicode(ch, altucn) == 0) {
                        String glyphname = null;
                        // Names from the post table are used only when the font is embedded. The
                        // warning is logged at most once per call when the table is missing or
                        // shorter than the glyph id.
                        if (implicitMapValid) {
                            if (postglyphnames != null && gid < postglyphnames.length) {
                                glyphname = postglyphnames[gid];
                            } else if (!warned) {
                                warned = true;
                                PDF.warning("OT1", "Font has trancated or missing POST table - some glyphs may be inaccessible with bytes=1");
                            }
                        }
                        if (glyphname == null) { 
                            glyphname = FontEncoding.GLYPH_NAMES.get(ch);
                        }
                        // This fallback is always four hex digits, since ch is a char. For example
                        // 0x41 becomes "uni0041" and 0x20AC becomes "uni20AC".
                        if (glyphname == null) {
                            String hex = "0000" + Integer.toHexString(ch).toUpperCase();
                            glyphname = "uni" + hex.substring(hex.length() - 4);
                        }
                        glyphnames[gid] = glyphname;
                        best.put(gid, ch);
                    }
                }
                return SingleByteEncoding.fromTrueType(subchar2gson, glyph2ucmap, glyphnames, xenc);    
            } else {
                return null;
            }
        }
    }

    /**
     * Create a clone of this font for use with a Form XObject,
     * embedded and not subset so it can be assigned to different Text
     */
    @Override
    PDFFont getFormClone()
    {
        // A two-byte font is switched in place to embedded and not subset, and the clonedForm flag
        // stops this repeating. A one-byte font is copied instead.
        if (encoding == 2) {
            if (clonedForm) {
                return this;
            }
            setEmbed(true);
            setSubset(false);
            clonedForm = true;
            return this;
        } else {
            OpenTypeFont font = (OpenTypeFont)copy(new IdentityHashMap());
            font.setSubset(false);
            font.setEmbed(true);
            SingleByteEncoding enc = (SingleByteEncoding)getEncoding();
            enc.markUsed(enc.getDefinedCodes());
            font.attachEncoding(enc);
            return font;
        }
    }
    
    /*
     * Internal method for retrieving the underlying {@link FontTables}
     */
    FontTables getFontTables()
    {
        return tables;
    }

    /**
     * Set a font feature. Feature names from the OpenType font
     * start with <code>opentype.</code>
     * @param feature the feature name
     * @param value the feature value
     */
    @Override
    public void setFeature(String feature, int value)
    {
        super.setFeature(feature, value);
    }
    
    @Override
    public String[] getAvailableFeatures()
    {
        // Feature names are built once and cached. "opentype" is listed only when the font reports
        // at least one feature name.
        if (featureNames == null) {
            List<String> names = new ArrayList<String>();
            Collection<String> fontNames = tables.getFeatureTags();
            if (fontNames.size() > 0) {
                names.add("opentype");
            }
            names.addAll(Arrays.asList(super.getAvailableFeatures()));
            names.add("correctleading");
            for (String fontName : fontNames) {
                names.add("opentype." + fontName);
            }
            featureNames = names.toArray(new String[names.size()]);
        }
        return featureNames;
    }
    
    /**
     * Return the right hand side of the specified text. When OpenType
     * features are enabled the text is shaped with those features first.
     */
    @Override
    public float getRight(String str)
    {
        // Shaping is used only when the "opentype" feature is on and getEncoding() is not a SingleByteEncoding. Every
        // available feature value is copied onto the style.
        if (getFeature("opentype") != 0 && !(getEncoding() instanceof SingleByteEncoding)) {
            PDFStyle style = new PDFStyle();
            style.setFont(this, 1f);
            style.setFontFeature("opentype", true);
            for (String fname : getAvailableFeatures()) {
                style.setFontFeature(fname, getFeature(fname));
            }
            return style.createGlyphVector(str, null).getWidth();
        } else {
            return super.getRight(str);
        }
    }
    
    
    /**
     * Note - the result is 1000 times what it would be with other fonts
     */
    int[] getGlyphBounds(int ch)
    {
        int em = tables.getUnitsPerEm();
        int[] result = new int[4];
        result[0] = Math.round(tables.getTop(ch) * 1000f / em);
        result[1] = Math.round(tables.getRight(ch) * 1000f / em);
        result[2] = Math.round(tables.getBottom(ch) * 1000f / em);
        result[3] = Math.round(tables.getLeft(ch) * 1000f / em);
        return result;
    }
    
    /**
     * Create a single-byte, non-subset font from the same data, sharing the
     * descendant font's FontDescriptor, and return a dictionary wrapping it.
     */
    PDFDictionary createSingleByteDictionary()
    {
        // Passing embeddable false skips setPrerenderRequired(). The descendant's FontDescriptor replaces this font's
        // own.
        OpenTypeFont f2 = new OpenTypeFont(getFontTables(), 1, false, false);
        f2.setSubset(false);
        f2.put("FontDescriptor", getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor"));
        PDFDictionary dict = new PDFDictionary();
        dict.putAll(f2);
        dict.makeIndirect();
        return dict;
    }
    /*
     * Copies the state that the constructor does not set from a font of the same data
     */
    private void cloneFrom(OpenTypeFont src)
    {
        subset = src.subset;
        embedded = src.embedded;
        for (String f : src.getAvailableFeatures()) {
            setFeature(f, src.getFeature(f));
        }
        if (src.isPrerenderRequired()) {
            setPrerenderRequired();
        } else {
            clearPrerenderRequired();
        }
    }

    @Override
    PDFObject copy(Map map)
    {
        OpenTypeFont copy = (OpenTypeFont)map.get(this);
        if (copy == null) {
            copy = new OpenTypeFont(this);
            map.put(this, copy);
            copyInto(copy, map);
        }
        return copy;
    }

    /*
     * Before rendering, embeds the font program and, for two-byte fonts, stores the widths of
     * the CIDs used
     */
    @Override
    synchronized void prerender(FontResources resources)
    {
        if (isPrerenderRequired()) {
            if (isEmbedded()) {
                // A subset TrueType font keeps the glyphs of the codes used (for two-byte fonts
                // the CIDs, which are the glyph ids); CFF fonts are embedded whole
                BitSet glyphs = null;
                if (isSubset() && !tables.isCFF()) {
                    glyphs = new BitSet();
                    BitSet used = getEncoding().getUsed();
                    for (int code = used.nextSetBit(0); code >= 0; code = used.nextSetBit(code + 1)) {
                        int gid = getEncoding().getGID(code);
                        if (gid > 0) {
                            glyphs.set(gid);
                        }
                    }
                }
                writeFontProgram(this, tables, resources, isSubset(), glyphs);
            }
            if (encoding == 2) {
                PDFArray w = new PDFArray();
                BitSet used = getEncoding().getUsed();
                for (int cid = used.nextSetBit(0); cid >= 0; cid = used.nextSetBit(cid + 1)) {
                    PDFArray width = new PDFArray(1);
                    width.add(new PDFNumber(getGlyphWidth(cid)));
                    w.add(new PDFNumber(cid));
                    w.add(width);
                }
                getArray("DescendantFonts").getDictionary(0).put("W", w);
            }
        }
        super.prerender(resources);
    }

    /**
     * Return true if the font is written with a two-byte encoding and a CMap.
     */
    boolean hasCmap()
    {
        return encoding == 2;
    }

    /**
     * Return the number of subtables of the font's cmap table.
     */
    int getCmapCount()
    {
        return tables.getCmapCount();
    }

    @Override
    PDFFont getUnderlyingFont()
    {
        return this;
    }

    @Override
    boolean isCIDKeyed()
    {
        return encoding == 2;
    }

    @Override
    boolean isType3()
    {
        return false;
    }

    @Override
    boolean isStandardFont()
    {
        return false;
    }

    private static PDFArray toArray(int[] values)
    {
        PDFArray array = new PDFArray(values.length);
        for (int v : values) {
            array.add(new PDFNumber(v));
        }
        return array;
    }
}
