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
    private a7 fontData;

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
        // The source's a7 instance is shared, not re-read. Passing embeddable false skips t(), and
        // cloneFrom copies the remaining state.
        this(src.fontData, src.encoding, true, false);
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
        this(new a7(input, 0), bytes, true, true);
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
        this(new a7(in, idx), 2, true, true);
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
        this(new a7(BackedInputStream.getInstance(file), idx), 2, true, true);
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
        this(new a7(BackedInputStream.getInstance(url, false), idx), 2, true, true);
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
        this(new a7(BackedInputStream.getInstance(conn, false), idx), 2, true, true);
    }
    
    OpenTypeFont(a7 fontData, int bytes, boolean subset, boolean embeddable)
    {
        // Only 1 and 2 are accepted; any other value throws before the data is checked.
        if (bytes != 1 && bytes != 2) {
            throw new IllegalArgumentException("Bytes must be 1 or 2");
        }
        this.fontData = fontData;
        if (fontData.c()) {
            throw new IllegalArgumentException("Font is missing crucial tables");
        }
        embedded = true;
        this.subset = true;
        
        // A CFF font that is not CID-capable drops to one byte. The warning is logged even when
        // the AlwaysAllowCIDCFF property keeps two bytes.
        if (bytes == 2) {
            al cff = fontData.q();
            if (cff != null && !cff.a()) {
                PDF.l.warning("OT8", "CFF Font is not marked as CID capable - reverting to single-byte encoding for compatiblity");
                if (PDF.getPropertyManager().getProperty("AlwaysAllowCIDCFF") == null) {
                    bytes = 1;
                }
            }
        }
        
        /*
         * Try a single-byte encoding if requested, falling back to two bytes
         */
        if (bytes == 1) {
            ao enc = d(subset);
            if (enc != null) {
                b(enc);
                encoding = 1;
            } else {
                bytes = 2;
            }
        }
        if (bytes == 2) {
            b(F());
            encoding = 2;
        }

        a_ fdesc;
        if (encoding == 1) {
            b("Subtype", bn.b(fontData.d() ? "Type1" : "TrueType"));
            fdesc = new a_("FontDescriptor");
            b("FontDescriptor", fdesc);
        } else {
            b("Subtype", bn.b("Type0"));
            // A Type0 font holds exactly one descendant CIDFont with Adobe-Identity-0 system info.
            bl descendants = new bl(1);
            b("DescendantFonts", descendants);
            a_ descfont = new a_();
            descendants.c(descfont);
            descfont.a();
            descfont.b("Type", bn.b("Font"));
            // With a default width of 0, any CID without an explicit width has zero width.
            descfont.b("DW", bo.b(0));
            a_ info = new a_();
            info.b("Registry", new bs("Adobe", ai.PDF_2));
            info.b("Ordering", new bs("Identity", ai.PDF_2));
            info.b("Supplement", bo.b(0));
            descfont.b("CIDSystemInfo", info);
            descfont.b("Subtype", bn.b(fontData.d() ? "CIDFontType0" : "CIDFontType2"));
            fdesc = new a_("FontDescriptor");
            descfont.b("FontDescriptor", fdesc);
        }
        fdesc.a();

        /*
         * Set up the other font properties
         */
        int em = fontData.D();
        int bbox[] = fontData.M();
        for (int i = 0; i < 4; i++) {
            // Values are scaled to 1000 units per em with rounding. For example, 1024 at em 2048
            // gives 500.
            bbox[i] = Math.round(bbox[i] * 1000f / em);
        }
        fdesc.b("FontBBox", new bl(bbox));
        // Integer division truncates toward zero. For example, a descent of -434 at em 2048 gives
        // -434000/2048 = -211.
        fdesc.b("Ascent", bo.b(fontData.B() * 1000 / em));
        fdesc.b("Descent", bo.b(fontData.C() * 1000 / em));
        fdesc.b("ItalicAngle", bo.b(fontData.L()));
        fdesc.b("StemV", bo.b(0));
        fdesc.b("CapHeight", bo.b(fontData.A() * 1000 / em));
        fdesc.b("XHeight", bo.b(fontData.z() * 1000 / em));
        boolean italic = fontData.J();
        boolean fixed = fontData.E();
        boolean serif = fontData.F();
        boolean bold = fontData.K();
        boolean symbol = fontData.I() && u() && encoding != 2;
        // PDF font flag bits: 1 fixed pitch, 2 serif, 4 symbolic, 32 nonsymbolic, 64 italic,
        // 0x40000 force bold. Exactly one of 4 and 32 is set. Symbolic is only possible for an
        // embedded single-byte font whose data reports I(). Example: an italic serif nonsymbolic
        // font gives 64 + 32 + 2 = 98.
        fdesc.b("Flags", bo.b((italic ? 64 : 0) + (symbol ? 0 : 32) + (fixed ? 1 : 0) + (serif ? 2 : 0) + (bold ? 0x40000 : 0) + (symbol ? 4 : 0)));
        // This must run after the FontDescriptor is attached, because it writes FontName into that
        // descriptor.
        a(encoding, E(), u());
        for (String f : getAvailableFeatures()) {
            // Known features are on by default. "opentype.kern" is turned on only when
            // fontData.f() is false.
            if (Arrays.asList(KNOWN_FEATURES).contains(f) || (f.equals("opentype.kern") && !fontData.f())) {
                setFeature(f, true);
            }
        }
        // Non-embeddable fonts skip the correctleading property and t().
        if (!embeddable) {
            return;
        }
        if (PDF.getPropertyManager().getProperty("OpenTypeCorrectLeading") != null) {
            setFeature("correctleading", 1);
        }
        t();
    } 

    /**
     * Return a list of Strings containing any other names this OpenTypeFont has.
     * The names can contain non-Latin characters (eg Chinese) which may need
     * escaping.
     */
    public List<String> getOtherNames()
    {
        return fontData.T();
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
        fontData.a(writer, filename, params);
    }

    /**
     * Set whether to subset the font or not. The default
     * is to subset fonts.
     */
    public void setSubset(boolean subset)
    {
        // The name is rebuilt only when the effective subset state E() changes. E() also depends
        // on embedding.
        boolean wassubset = E();
        this.subset = subset;
        if (wassubset != E()) {
            a(encoding, E(), u());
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
            // encoding has any characters marked in its d() set.
            if (encoding == 1 && A().a() && ((aq)A()).d().cardinality() > 0) {
                throw new IllegalStateException("Can't change the embed status after font has been used to create text");
            }
            embedded = embed;
            a(encoding, E(), u());
            if (encoding == 1) {
                b(d(true));
            }
        }
    }

    @Override
    boolean E()
    {
        return u() && subset;
    }
    
    @Override
    boolean u()
    {
        return embedded;
    }

    @Override
    boolean D()
    {
        return fontData.P();
    }
    
    private void a(int encoding, boolean subset, boolean embed)
    {
        String fontname = fontData.o();
        // The name is taken from o(), then n(), then m(), and finally "Unknown".
        if (fontname == null) {
            fontname = fontData.n();
            if (fontname == null) {
                fontname = fontData.m();
                if (fontname == null) {
                    fontname = "Unknown";
                }
            }
        }
        bn bname;
        if (embed && subset) {
            // Six random letters in the range A to Z (65 is 'A') form the subset tag, giving a
            // name such as "QWERTY+Name". A new tag is drawn on every call.
            Random r = new Random(System.currentTimeMillis() ^ hashCode());
            char[] small = new char[6];
            for (int i = 0; i < small.length; i++) {
                small[i] = (char)(r.nextInt(26) + 65);
            }
            bname = bn.b(new String(small) + "+" + fontname);            
        } else {
            bname = bn.b(fontname);
        }
        b("BaseFont", bname);
        
        a_ target;
        if (encoding == 2) {
            target = m("DescendantFonts").f(0);
            target.b("BaseFont", bname);
            // An Identity CIDToGIDMap is set only for embedded data where fontData.d() is false.
            // Otherwise the entry is removed.
            if (fontData.d() || !embed) {
                target.e("CIDToGIDMap");
            } else {
                target.b("CIDToGIDMap", bn.b("Identity"));
            }
        } else {
            target = this;
        }
        target.l("FontDescriptor").b("FontName", bname);
    }

    @Override
    public boolean isDefined(int ch)
    {
        boolean isDefined = super.isDefined(ch);
        // Space separators skip the glyph-data check and rely only on the superclass.
        if (isDefined && Character.getType(ch) != Character.SPACE_SEPARATOR) {
            int gid = fontData.h(ch);
            isDefined = fontData.n(gid);  
        }
        return isDefined;
    }

    @Override
    public String getEmbeddingRestrictions()
    {
        return fontData.e() ? null : "Font has embedding restrictions";
    }

    @Override
    bj z()
    {
        if (!u()) {
            return null;
        }
        return encoding == 1 ? l("FontDescriptor").p("FontFile2") : m("DescendantFonts").f(0).l("FontDescriptor").p("FontFile2");
    }
    
    /**
     * Write the font program, and for embedded fonts the CharSet or CIDSet, to the font descriptor.
     */
    static void a(PDFFont font, a7 fontData, cc output, boolean isEmbedded, BitSet used)
    {
        // With no explicit set, an embedded font uses the characters recorded as used by its
        // encoding.
        if (used == null && isEmbedded) {
            used = font.A().d();
        }
        try {
            BackedInputStream in = fontData.a(used);
            bj stream = new bj();
            v ps = new v(stream);
            try {
                in.writeTo(ps);
                in.close();
                ps.complete();
            } finally {
                ps.close();
            }

            // The descriptor comes from this dictionary when A() is an aq, otherwise from the
            // descendant font.
            if (font.A() instanceof aq) {
                aq cff = (aq)font.A();
                if (fontData.d()) {
                    stream.b("Subtype", bn.b("Type1C"));
                    output.a(font.l("FontDescriptor").b("FontFile3", stream), stream);
                    if (isEmbedded) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // One "/name" per glyph index from 0 to g()-1, with ".notdef" used where
                        // the CFF has no name.
                        for (int i = 0; i < fontData.g(); i++) {
                            String name = cff.d(i);
                            out.write('/');
                            bn.b(name == null ? ".notdef" : name, out); 
                        }
                        font.l("FontDescriptor").b("CharSet", new bs(out.toByteArray()));
                    }
                } else {
                    // Length1 is taken from in.length() after the program has been written.
                    stream.b("Length1", bo.a(in.length()));
                    output.a(font.l("FontDescriptor").b("FontFile2", stream), stream);
                }
            } else {     
                a_ fdesc = font.m("DescendantFonts").f(0).l("FontDescriptor");
                if (fontData.d()) {
                    stream.b("Subtype", bn.b("CIDFontType0C"));
                    output.a(fdesc.b("FontFile3", stream), stream);
                } else {
                    stream.b("Length1", bo.a(in.length()));
                    output.a(fdesc.b("FontFile2", stream), stream);
                }
                if (isEmbedded) {
                    bj cidset = new bj();
                    ps = new v(cidset);
                    try {
                        BitStreamOutputStream out = new BitStreamOutputStream(ps);
                        int len;
                        al cff = fontData.q();
                        // Every bit is set, so all CIDs from 0 to len-1 are marked present. len is
                        // the CFF CID count for CID-capable CFF, otherwise the glyph count.
                        if (cff != null && cff.a()) {
                            len = cff.c();
                        } else {
                            len = fontData.g();
                        }
                        for (int i = 0; i < len; i++) {
                            out.write(true);
                        }
                        out.close();
                        ps.complete();
                        fdesc.b("CIDSet", cidset);
                    } finally {
                        ps.close();
                    }
                }
            }
        } catch (IOException e) {
            throw a8.a(e);
        }
    }
    
    @Override
    protected int getCIDKerning(int left, int right)
    {
        // Metrics are in 1000 units per em, truncated. For example, a width of 1229 at em 2048
        // gives 600.
        return fontData.a(left, right) * 1000 / fontData.D();
    }

    @Override
    protected int getCIDWidth(int cid)
    {
        return fontData.g(cid) * 1000 / fontData.D();
    }

    @Override
    protected int getCIDTop(int cid)
    {
        return fontData.f(cid) * 1000 / fontData.D();
    }

    @Override
    protected int getCIDBottom(int cid)
    {
        return fontData.d(cid) * 1000 / fontData.D();
    }

    @Override
    public float getDefaultLeading()
    {
        return c(getFeature("correctleading") != 0);
    }
    
    float c(boolean correct)
    {
        if (!fontData.O()) {
            // This fixed value is used when fontData.O() is false.
            return 1.15f;
        }
        // The corrected leading is (B() - C() + r()) / em. With B()=1900, C()=-500, r()=0 and em
        // 2048, that is 2400/2048, about 1.17. Without correction it is 1 + r()/em.
        return correct ? (fontData.B() - fontData.C() + fontData.r()) / (float)fontData.D() :
                        1.0f + fontData.r() / (float)fontData.D();
    }
    
    @Override
    public float getDescender()
    {
        return fontData.C() / (float)fontData.D();
    }

    @Override
    public float getAscender()
    {
        return fontData.B() / (float)fontData.D();
    }
    

    @Override
    public float getUnderlinePosition()
    {
        return fontData.x() / (float)fontData.D();
    }

    @Override
    public float getUnderlineThickness()
    {
        return fontData.y() / (float)fontData.D();
    }

    @Override
    public float getStrikeoutPosition()
    {
        return fontData.v() / (float)fontData.D();
    }

    @Override
    public float getStrikeoutThickness()
    {
        return fontData.w() / (float)fontData.D();
    }

    @Override
    public float getSuperscriptPosition()
    {
        return fontData.t() / (float)fontData.D();
    }

    @Override
    public float getSubscriptPosition()
    {
        return fontData.s() / (float)fontData.D();
    }

    @Override
    public float getSubscriptSize()
    {
        return fontData.u() / (float)fontData.D();
    }

    @Override
    public float getXHeight()
    {
        return fontData.z() / (float)fontData.D();
    }

    @Override
    public float getCapHeight()
    {
        return fontData.A() / (float)fontData.D();
    }

    @Override
    public boolean isMonospace()
    {
        return fontData.E();
    }

    @Override
    public boolean isItalic()
    {
        return fontData.J();
    }

    @Override
    public boolean isBold()
    {
        return fontData.K();
    }

    @Override
    public boolean isSerif()
    {
        return fontData.F();
    }

    private ao F()
    {
        CMap unicodeToGlyphIdentity = CMap.a("Identity-H");
        final al cff = fontData.q();
        final CMap glyphToUnicode = fontData.Y();
        ap enc = new ap(unicodeToGlyphIdentity, glyphToUnicode);
        enc.a(enc.new a() {
            @Override
            int a(int glyph) {
                // This maps the code through fontData.h() to a glyph id. CID-capable CFF then
                // remaps that glyph id to its CID.
                glyph = fontData.h(glyph);
                if (cff != null && cff.a()) {
                    glyph = cff.b(glyph);
                }
                return glyph;
            }
            @Override
            int b(int unicode) {
                return unicode;
            }
            @Override
            int[] c() {
                // This is the highest valid index, which is the count minus one.
                int glyph = cff != null && cff.a() ? cff.c() : fontData.g();
                return new int[] { glyph - 1 };
            }
        });
        return enc;
    }
    
    ao d(boolean subset)
    {
        if (fontData.d()) {
            al cff = fontData.q();
            if (cff.a()) {
                return null;
            }
            String[] fontglyphnames = cff.e();
            Map fontunicodes = new HashMap();
            SparseArray unicodecmap = fontData.a(false, null, null, null);
            for (SparseArray.Iterator it = unicodecmap.iterator(); it.next();) {
                char ch = (char)it.getKey();
                String fontglyphname = fontglyphnames[(Integer)it.getValue()];
                String altunicode = (String)fontunicodes.get(fontglyphname);
                // The first character mapped to a glyph name is kept, unless ao.a(new, existing)
                // returns 0, in which case the new character replaces it.
                if (altunicode == null || ao.a(ch, altunicode.charAt(0)) == 0) {
                    fontunicodes.put(fontglyphname, Character.toString(ch));
                }
            }
            return aq.a(cff.f(), fontglyphnames, fontunicodes);
        } else {
            if (fontData.I() || fontData.G()) {
                boolean isSymbolic = fontData.I();
                // Symbolic fonts get no named base encoding. All others are built against
                // WinAnsiEncoding.
                String xenc = isSymbolic ? null : "WinAnsiEncoding";
                int[] subchar2gson = fontData.a(xenc, isSymbolic, !isSymbolic, null);
                String[] postglyphnames = fontData.X();
                
                SparseArray glyph2ucmap = fontData.a(isSymbolic, subchar2gson, xenc, null);
                boolean implicitMapValid = u();
                String[] glyphnames = new String[fontData.g()];
                boolean warned = false;
                Map<Integer,Character> best = new HashMap<Integer,Character>();
                for (SparseArray.Iterator it = glyph2ucmap.iterator(); it.next();) {
                    final char ch = (char)it.getKey();
                    Integer gid = (Integer)it.getValue();
                    Character altucn = best.get(gid);
                    // The same rule applies per glyph id: a later character replaces the stored
                    // one only when ao.a returns 0.
                    if (altucn == null || ao.a(ch, altucn) == 0) {
                        String glyphname = null;
                        // Names from the post table are used only when the font is embedded. The
                        // warning is logged at most once per call when the table is missing or
                        // shorter than the glyph id.
                        if (implicitMapValid) {
                            if (postglyphnames != null && gid < postglyphnames.length) {
                                glyphname = postglyphnames[gid];
                            } else if (!warned) {
                                warned = true;
                                PDF.l.warning("OT1", "Font has trancated or missing POST table - some glyphs may be inaccessible with bytes=1");
                            }
                        }
                        if (glyphname == null) { 
                            glyphname = ao.n.get(ch);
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
                return aq.a(subchar2gson, glyph2ucmap, glyphnames, xenc);    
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
            OpenTypeFont font = (OpenTypeFont)a(new IdentityHashMap());
            font.setSubset(false);
            font.setEmbed(true);
            aq cff = (aq)A();
            cff.a(cff.f());
            font.b(cff);
            return font;
        }
    }
    
    /*
     * Internal method for retrieving the underlying {@link a7}
     */
    a7 G()
    {
        return fontData;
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
            Collection<String> fontNames = fontData.Z();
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
        // Shaping is used only when the "opentype" feature is on and A() is not an aq. Every
        // available feature value is copied onto the style.
        if (getFeature("opentype") != 0 && !(A() instanceof aq)) {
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
    @Override
    int[] h(int ch)
    {
        int em = fontData.D();
        int[] result = new int[4];
        result[0] = Math.round(fontData.f(ch) * 1000f / em);
        result[1] = Math.round(fontData.e(ch) * 1000f / em);
        result[2] = Math.round(fontData.d(ch) * 1000f / em);
        result[3] = Math.round(fontData.c(ch) * 1000f / em);
        return result;
    }
    
    /**
     * Create a single-byte, non-subset font from the same data, sharing the
     * descendant font's FontDescriptor, and return a dictionary wrapping it.
     */
    a_ H()
    {
        // Passing embeddable false skips t(). The descendant's FontDescriptor replaces this font's
        // own.
        OpenTypeFont f2 = new OpenTypeFont(G(), 1, false, false);
        f2.setSubset(false);
        f2.a((BitSet) null);
        f2.b("FontDescriptor", m("DescendantFonts").f(0).l("FontDescriptor"));
        a_ dict = new a_();
        dict.b(f2);
        dict.a();
        return dict;
    }
}
