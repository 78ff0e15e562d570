package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A representation of a font in a PDF. 
 *
 * <p>The class is abstract; refer to subclasses such as
 * {@link OpenTypeFont} and {@link Type1Font} for implementation-specific functionality.
 *
 */
public abstract class PDFFont extends PDFDictionary {

	private String baseName;
	private FontEncoding encoding;
	boolean flagged;
	
	private Ligaturizer ligaturizer;

	private boolean prerenderRequired;
	
	/*
		Creates a font from an existing dictionary
	*/
	PDFFont(PDFDictionary parent) {
		super(parent, strings[62]);
	}

	/*
		Creates a new font
	*/
	PDFFont() {
		super(strings[62]);
		initDefaults();
		setPrerenderRequired();
	}
		
	/**
	 * Get the distance between the left side of the string and the left edge of the bounding box.
	 */
	public final float getLeft(String str) {
		return 0;
	}

	/**
	 * Get the distance between the left side of the string, and the right side of the bounding box
	 */
	public float getRight(String str) {
		char[] chars = str.toCharArray();
		return measure(chars, 0, chars.length);
	}
	
	float measure(char[] chars, int offset, int numchars) {
		int last = 0;
		int width = 0;
		for (int i = offset, end = offset + numchars; i < end; ) {
			int ch = chars[i++];
			if (ch >= 0xd800 && ch <= 0xdbff) {
				ch = combineSurrogates(ch, chars[i++]);
			}
			if (!isIgnorable(ch)) {
				width += getCharWidth(ch) + getKerning(last, ch);
				last = ch;
			} else if (ch == 0x200c) { // ZWNJ - reset last char to prevent kerning
				last = 0;
			}
		}
		return width / 1000f;
	}

	
	/**
	 * Get the distance between the baseline of a string and the top of the bounding box.
	 */
	public float getTop(String str) {
		int maxtop = 0;
		for (int i = 0, len = str.length(); i < len; i++) {
			int ch = str.charAt(i);
			if (ch >= 0xd800 && ch <= 0xdbff) {
				ch = combineSurrogates(ch, str.charAt(++i));
			}
			if (!isIgnorable(ch)) {
				int top = getUnicodeTop(ch);
				if (top > maxtop)
					maxtop = top;
			}
		}
		return maxtop / 1000f;
	}

	int getUnicodeTop(int ch) {
		return getGlyphTop(encoding.unicodeToGID(ch));
	}

	int getUnicodeBottom(int ch) {
		return getGlyphBottom(encoding.unicodeToGID(ch));
	}

	/**
	 * Get the distance between the baseline of a string and the bottom of the bounding box. The value is often, but is not guaranteed, to be negative.
	 */
	public float getBottom(String str) {
		int minbot = 0;
		int len = str.length();
		if (len == 0) {
			minbot = 10000;
		}
		for (int i = 0; i < len; i++) {
			int ch = str.charAt(i);
			if (ch >= 0xd800 && ch <= 0xdbff) {
				ch = combineSurrogates(ch, str.charAt(++i));
			}
			if (!isIgnorable(ch)) {
				int bot = getUnicodeBottom(ch);
				if (bot < minbot)
					minbot = bot;
			}
		}
		return minbot / 1000f;
	}
	
	protected int getGlyphWidth(int gid) {
		throw new UnsupportedOperationException();
	}

	protected int getGlyphTop(int gid) {
		throw new UnsupportedOperationException();
	}

	protected int getGlyphBottom(int gid) {
		throw new UnsupportedOperationException();
	}

	protected int getGlyphKerning(int firstGid, int secondGid) {
		throw new UnsupportedOperationException();
	}
	
	abstract boolean isCIDKeyed();
	
	abstract boolean isTrueType();
	
	abstract boolean isType3();
	
	/**
	 * Returns true if the character is defined in this font.
	 */
	public final boolean isDefined(char ch) {
		return encoding.isDefined(ch);
	}

	public boolean isDefined(int ch) {
		return encoding.isDefined(ch);
	}
	
	/**
	 * For a given character, get the width of the character if written at one em.
	 */
	public final int getCharWidth(char ch) {
		return getCharWidth((int)ch);
	}
	
	/**
	 * For a given character, get the width of the character if written at one em.
	 */
	public int getCharWidth(int ch) {
		return getGlyphWidth(encoding.unicodeToGID(ch));
	}

	/**
	 * Get the maximum height of ascenders in this font, in normalised units.
	 */
	public abstract float getAscender();

	/**
	 * Get the maximum size of descenders in this font, in normalised units. Usually negative
	 */
	public abstract float getDescender();

	/**
	 * Get the default spacing between two lines when written in this font, measured in normalised units, and not including margins. This should be taken as a guide only.
	 */
	public abstract float getDefaultLeading();
	
	/**
	 * Recommended: the thickness of an underline for text in this font.
	 */
	public abstract float getUnderlineThickness();

	/**
	 * Recommended: the position of an underline on text in this font. This number is usually, but not necessarily, negative.
	 */
	public abstract float getUnderlinePosition();

	/**
	 * Recommended: the thickness of a strikeout for text in this font.
	 */
	public abstract float getStrikeoutThickness();

	/**
	 * Recommended: the position of a strikethrough for text in this font.
	 */
	public abstract float getStrikeoutPosition();

	/**
	 * Recommended: the font size for subscript characters relative to the main text in this font.
	 */
	public abstract float getSubscriptSize();
	
	/**
	 * Recommended: the position of the vertical baseline for superscripted characters in this font.
	 */
	public abstract float getSuperscriptPosition();
	
	/**
	 * Recommended: the position of the vertical baseline for subscripted characters in this font.
	 */
	public abstract float getSubscriptPosition();

	/**
		Returns the font encoding
	*/
	FontEncoding getEncoding() {
		return encoding;
	}
	
	// attach
	void attachEncoding(FontEncoding encoding) {
		this.encoding = encoding;
		encoding.setFont(this);
		if (!(this instanceof NonSubsettableFont)) {
			PDFObject encref = lookupEncodingObject(strings[59], encoding);
			if (encref != null && getParentFont() != null) {
				encoding.setOwner(getParentFont());
				if (!(this instanceof NonSubsettableFont)) {
					getParentFont().getAttachments().attach(encref, encoding);
				}
			}
		}
	}

	/*
		Before rendering, stores the encoding's CMap and, for simple fonts,
		the first and last character codes and the character width array.
	*/
	synchronized void prerender(FontResources resources) {
		if (isPrerenderRequired()) {
		// Set cmap entry if necessary
			if (!has(strings[36])) {
				CMap cmap = encoding.getCMap();
				if (cmap != null) {
					try {
						PDFStream stream = new PDFStream();
						PDFStreamWriter sw = new PDFStreamWriter(stream);
						cmap.write(sw.getOutputStream());
						sw.close();
						put(strings[36], stream);
					} catch(IOException e) {
						throw PDFObject.wrapException(e);
					}
				}
			}
		// Fill in character widths if necessary	
			if ((this instanceof OpenTypeFont && !((OpenTypeFont)this).hasCmap()) || (this instanceof Type1Font) ||
					(this instanceof StandardFont && ((StandardFont)this).isBuiltIn())) {
				int firstChar = 0;
				int lastChar = 0;
			// Find first available character in font, up to 0xFF
				for (firstChar = 0; firstChar < 0xFF; firstChar++) {
					if (encoding.getGID(firstChar) != 0) {
						break;
					}
				}
				for (lastChar = 0xFF; lastChar > firstChar; lastChar--) {
					if (encoding.getGID(lastChar) != 0) {
						break;
					}
				}
				put(strings[37], new PDFNumber(firstChar));
				put(strings[34], new PDFNumber(lastChar));
				PDFArray ary = new PDFArray(lastChar - firstChar + 1);
				for (int i = firstChar; i <= lastChar; i++) {
					final int gid = encoding.getGID(i);
					if (gid >= 0) {
						ary.add(new PDFNumber(getGlyphWidth(gid)));
					} else {
						String name = encoding.getGlyphName(i, false);
						int width = (name == null) ? 0 : getCharWidth(name.charAt(0));
						ary.add(new PDFNumber(width));
					}
				}
				put(strings[35], ary);
			}
			super.prerender(resources);
			clearPrerenderRequired();
		}
	}
	
	void writeKernedText(final char[] chars, final int offset, final int n, final float xoff, float woff, 
		OutputStream os, Locale locale, boolean kern) throws IOException, FontException {
		
		final boolean asHex = encoding instanceof Utf16FontEncoding;
		
		if ( encoding instanceof Utf16FontEncoding ) woff = 0;
		
		FilterOutputStream encoded = (asHex ? PDFString.hexStream(os) : PDFString.asciiStream(os));
		int last = 0;
		int start = 0;
		os.write('[');
		for (int i = 0; i < n; i++) {
			int ch = chars[offset + i];
			if (ch >= 0xd800 && ch <= 0xdbff) {
				ch = combineSurrogates(ch, chars[offset + (++i)]);
			}
			boolean undef = false;
			float off = 0;
			boolean ignorable = isIgnorable(ch);
			if (ignorable || (undef = !isDefined(ch)) ||
					(off = getKerning(last, ch) + xoff + (ch == ' ' ? woff : 0)) != 0) {
				if (start < i) {
					os.write(asHex ? '<' : '(');
					encoding.write(chars, offset + start, i - start, encoded);
					os.write(asHex ? '>' : ')');
				}
				start = i;
				if (off != 0) {
					PDFNumber.writeNumber((int)-off, os);
				}
			}
			if (undef) {
				start++;
				PDF.warning(strings[2], strings[0] + (char)ch + strings[1] + Integer.toHexString(ch) + "");
				last = 0xffff;
			} else if (ignorable) {
				start++;
			} else {
				last = ch;
			}
		}
		if (start < n) {
			os.write(asHex ? '<' : '(');
			encoding.write(chars, offset + start, n - start, encoded);
			os.write(asHex ? '>' : ')');
		}
		if (xoff != 0) {
			PDFNumber.writeNumber((int)-xoff, os);
		}
		os.write(TEXT_ARRAY_SUFFIX);
	}
	
	private final static byte[] TEXT_ARRAY_SUFFIX = encodeBytes(xorToString(toXorChars("")));

	// The bytes of a String of 8-bit characters
	private static byte[] encodeBytes(String s) {
		return toBytes(s);
	}

	
	/**
	 * Returns true; text in this font is always written horizontally.
	 */
	public final boolean isHorizontal() {
		return true;
	}
	
	/**
	 * Returns true if this font has all characters the same width, false otherwise.
	 */
	public abstract boolean isMonospace();
	
	/**
	 * Returns the PDF basefont name of this font
	 */
	public String getBaseName() {
		if (baseName == null) {
			PDFName basefont = getName(strings[19]);
			if (basefont != null) {
				baseName = basefont.getValue();
			}
		}
		return baseName;
	}

	/*
		Is this a character that should be ignored when typesetting
	*/
	static final boolean isIgnorable(final int ch) {
		return ch == 0xad || ch == 0xfeff || (ch >= 0x200b && ch <= 0x200f);
	}

	/**
	 * Return the kerning adjustment to apply when the two characters are found in sequence.
	 * Negative values will usually draw the letters closer together.
	 */
	public final int getKerning(char first, char second) {
		return getKerning((int)first, (int)second);
	}
	
	/**
	 * Return the kerning adjustment to apply when the two characters are found in sequence.
	 * Negative values will usually draw the letters closer together.
	 */
	public int getKerning(int first, int second) {
		return getGlyphKerning(encoding.unicodeToGID(first), encoding.unicodeToGID(second));
	}

	abstract boolean isStandardFont();

	/**
	 * Returns null unless this font has some form of declared embedding restrictions.
	 * See OutputProfile.Feature.FontEmbeddingRestrictions.
	 */
	String getEmbeddingRestrictions() {
		return null;
	}

	/*
		True if the font program may be embedded
	*/
	boolean isEmbeddable() {
		return getEmbeddingRestrictions() == null;
	}

	/*
		Get postscript name of the font
	*/
	String getPostScriptName() {
		return getBaseName();
	}

	/**
	 * Indicate that this font has text drawn in it.
	 */
	final void setFlagged() {
		flagged = true;
	}
	
    /**
     * Returns true if this is font is used by any text
     */
    final boolean isFlagged() {
		return flagged;
    }
	
	abstract PDFFont getUnderlyingFont();

	boolean hasFeature(String feature) {
		return false;
	}

	private Map<String,Integer> features;
	private PDFFont parentFont;
	private Attachments attachments;

	/*
		Sets up the state of a new font: no features set
	*/
	void initDefaults() {
		features = new HashMap<String,Integer>();
	}

	/**
	 * Set a font feature to a value; 0 turns it off.
	 */
	public void setFeature(String feature, int value) {
		if (features == null) {
			initDefaults();
		}
		features.put(feature, value);
	}

	/**
	 * Return the value of a font feature, 0 if it is not set.
	 */
	public int getFeature(String feature) {
		Integer value = features == null ? null : features.get(feature);
		return value == null ? 0 : value;
	}

	/**
	 * Return the names of the features this font supports.
	 */
	public String[] getAvailableFeatures() {
		return new String[0];
	}

	/*
		Stores the encoding's object under the key and returns it; null (and no entry) if
		the encoding has none
	*/
	PDFObject lookupEncodingObject(String key, FontEncoding encoding) {
		PDFObject object = encoding.getEncodingObject();
		put(key, object);
		return object;
	}

	/*
		Returns the font this font is a descendant of, or null
	*/
	PDFFont getParentFont() {
		return parentFont;
	}

	/*
		Returns the encoding objects attached to this font
	*/
	Attachments getAttachments() {
		if (attachments == null) {
			attachments = new Attachments();
		}
		return attachments;
	}

	/*
		The encodings that belong to objects of a font, by object
	*/
	static final class Attachments {
		private final Map<PDFObject,FontEncoding> map = new IdentityHashMap<PDFObject,FontEncoding>();

		void attach(PDFObject object, FontEncoding encoding) {
			map.put(object, encoding);
		}
	}

	/**
	 * Return the height of lowercase letters, in normalised units.
	 */
	public float getXHeight() {
		return getUnicodeTop('x') / 1000f;
	}

	/**
	 * Return the height of capital letters, in normalised units.
	 */
	public float getCapHeight() {
		return getUnicodeTop('H') / 1000f;
	}

	public abstract boolean isItalic();

	public abstract boolean isBold();

	public abstract boolean isSerif();

	/**
	 * Return the italic version of this font, or this font if there is none.
	 */
	public PDFFont versionItalic() {
		return this;
	}

	/**
	 * Return the upright version of this font, or this font if there is none.
	 */
	public PDFFont versionNonItalic() {
		return this;
	}

	/**
	 * Return the bold version of this font, or this font if there is none.
	 */
	public PDFFont versionBold() {
		return this;
	}

	/**
	 * Return the non-bold version of this font, or this font if there is none.
	 */
	public PDFFont versionNonBold() {
		return this;
	}

	/**
	 * Return the PDF type of this font, such as "Type1", "TrueType" or "Type0".
	 */
	public String getTypeName() {
		return getName("Subtype").getValue();
	}

	/*
		Returns the name of the font's encoding, such as "WinAnsiEncoding" or "Identity-H",
		or "" if it has no named encoding
	*/
	String getEncodingName() {
		PDFObject o = encoding.getEncodingObject();
		return o instanceof PDFName ? ((PDFName)o).getValue() : "";
	}

	/*
		Returns the encoding of text strings written in this font
	*/
	TextEncoding getTextEncoding() {
		return encoding.isUtf16() ? TextEncoding.UCS : TextEncoding.PDF_2;
	}

	/*
		Returns a font that can be used in a Form XObject
	*/
	PDFFont getFormClone() {
		return this;
	}
	
	/**
	 * Form ligatures in the given range of characters where this font supports them,
	 * and return the number of characters remaining in the range.
	 */
	public int ligaturize(char[] str, int pos, int num, Locale locale) {
		return (hasFeature(strings[20])) ? num : 
			((ligaturizer == null) ? ((ligaturizer = new Ligaturizer(this)).ligaturize(str, pos, num, locale)) :
				ligaturizer.ligaturize(str, pos, num, locale));
	}
	
    /**
     * Replace straight single (') and double (") quotes in the given range with the typographical
     * quotes for the locale, where this font defines them. Returns true if the contents were modified, false otherwise.
     */
    public boolean requote(char[] str, int pos, int num, Locale loc) {
	
		boolean ret = false;
		
		int ldquote = (int)'"', rdquote = (int)'"';
		int lquote = (int)'\'', rquote = (int)'\'';

		final String lang = loc.getLanguage();
		if (lang.equals(strings[7]) ||
				lang.equals(strings[8]) ||
				lang.equals(strings[18]) ||
				lang.equals(strings[16]) ||
				lang.equals(strings[12]) ||
				lang.equals(strings[14]) ||
				lang.equals(strings[9])) {
			ldquote = 0x201c; rdquote = 0x201d;
			lquote = 0x2018; rquote = 0x2019;
		} else if (lang.equals(strings[17]) ||
				lang.equals(strings[13]) ||
				lang.equals(strings[4])) {
			ldquote = 0x201e; rdquote = 0x201c;
			lquote = 0x201a; rquote = 0x2018;
		} else if (lang.equals(strings[5]) ||
				lang.equals(strings[15]) ||
				lang.equals(strings[3]) ||
				lang.equals(strings[6])) {
			ldquote = 0x201d; rdquote = 0x201d;
			lquote = 0x201a; rquote = 0x2019;
		} else if (lang.equals(strings[10]) ||
				lang.equals(strings[11])) {
			ldquote = 0x201e; rdquote = 0x201d;
			lquote = 0x201a; rquote = 0x2019;
		}
		if (!isDefined((char)ldquote) || !isDefined((char)rdquote)) {
			ldquote = (int)'"'; rdquote = (int)'"';
		}
		if (!isDefined((char)lquote) || !isDefined((char)rquote)) {
			lquote = (int)'\''; rquote = (int)'\'';
		}
		
		for (int i = 0; i < num; i++) {
			final char ch = str[pos + i];
			if (ch == '"') {
				char prev = (i == 0) ? ' ' : str[pos + i - 1];
				if (Character.isWhitespace(prev) || Character.getType(prev) == Character.START_PUNCTUATION) {
					str[pos + i] = (char)ldquote;
					ret = true;
				} else {
					char next = (i == num - 1) ? ' ' : str[pos + i + 1];
					if (Character.isWhitespace(next)) {
						str[pos + i] = (char)rdquote;
						ret = true;
					} else {
						int type = Character.getType(next);
						if ((type == Character.END_PUNCTUATION || type == Character.OTHER_PUNCTUATION) &&
								next != rdquote && next != ldquote && next != '"') {
							str[pos + i] = (char)rdquote;
							ret = true;
						}
					}
				}
			} else if (ch == '\'') {
				if (i > 0 && i < num - 1 && Character.isLetter(str[pos + i - 1]) && Character.isLetter(str[pos + i + 1])) {
					str[pos + i] = 0x2019;
					ret = true;
				} else {
					char prev = (i == 0) ? ' ' : str[pos + i - 1];
					if (Character.isWhitespace(prev) || Character.getType(prev) == Character.START_PUNCTUATION) {
						str[pos + i] = (char)lquote;
						ret = true;
					} else {
						char next = (i == num - 1) ? ' ' : str[pos + i + 1];
						if (Character.isWhitespace(next)) {
							str[pos + i] = (char)rquote;
							ret = true;
						} else {
							int type = Character.getType(next);
							if ((type == Character.END_PUNCTUATION || type == Character.OTHER_PUNCTUATION) &&
									next != rquote && next != lquote && next != '\'') {
								str[pos + i] = (char)rquote;
								ret = true;
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	public String requote(String str, Locale lang) {
		char[] chars = str.toCharArray();
		if (requote(chars, 0, chars.length, lang)) {
			str = new String(chars, 0, chars.length);
		}
		return str;
	}

	public String ligaturize(String str, Locale lang) {
		char[] chars = str.toCharArray();
		return new String(chars, 0, ligaturize(chars, 0, chars.length, lang));
	}
	
	static final int toCodePoint(final int ch) {
		return (ch >= 0 && ch < 0x10000) ? ch : 
			(((ch << 6) & 0x3ff0000 | ch & 0x3ff) - 675226624);
	}
	
	//
	// Computes '(high - 0xd800 + 0x40) << 10' combined with
	// the low ten bits of the low surrogate.
	//
	static final int combineSurrogates(final int high,final int low) {
		return ((high - 0xd7c0) << 10) | (low & 0x3ff);
	}
	
	protected final boolean isPrerenderRequired() {
		return prerenderRequired;
	}
	
	final void setPrerenderRequired() {
		prerenderRequired = true;
	}
	
	final void clearPrerenderRequired() {
		prerenderRequired = false;
	}
	
	String getSubject() {
		throw new UnsupportedOperationException();
	}
		
	String getKeywords() {
		throw new UnsupportedOperationException();
	}
	
	void reportFeatures(OutputProfile profile) {
		PDFName subtype = getName(strings[49]);
		PDFDictionary fd = getDictionary(strings[32]);
		PDFStream fontFile = null;
		boolean symbolic = false, nonsymbolic = false;
		if (fd != null) {
			symbolic = (fd.getNumber(strings[48]).intValue() & 4) != 0;
			nonsymbolic = (fd.getNumber(strings[48]).intValue() & 32) != 0;
		}
		if (subtype.equals(strings[41])) {
			if (fd == null) {
				profile.addFeature(OutputProfile.Feature.FontStandard14);
			} else {
				if (!fd.has(strings[36])) {
					profile.addFeature(OutputProfile.Feature.FontWithoutUnicodeMap);
				}
				if (fd.has(strings[33]) || (isStandardFont() && (this instanceof Type1Font))) {
					profile.addFeature(OutputProfile.Feature.FontType1Embedded);
					fontFile = fd.getStream(strings[33]);
				} else if (fd.has(strings[23]) || isStandardFont()) {
					profile.addFeature(OutputProfile.Feature.FontCompactEmbedded);
					fontFile = fd.getStream(strings[23]);
				} else {
					profile.addFeature(OutputProfile.Feature.FontType1Unembedded);
				}
				if (isSubsetName(fd) && !fd.has(strings[56])) {
					profile.addFeature(OutputProfile.Feature.FontType1SubsetWithoutCharset);
				}
			}
		} else if (subtype.equals(strings[58])) {
			if (fd == null || (!fd.has(strings[22]) && !isStandardFont())) {
				profile.addFeature(OutputProfile.Feature.FontTrueTypeUnembedded);
			} else {
				profile.addFeature(OutputProfile.Feature.FontTrueTypeEmbedded);
				fontFile = fd.getStream(strings[22]);
				if (nonsymbolic) {
					if (fd.has(strings[59])) {
						PDFName basefont = null;
						if (fd.get(strings[59]) instanceof PDFName) {
							basefont = fd.getName(strings[59]);
						} else if(fd.get(strings[59]) instanceof PDFDictionary) {
							if (fd.getDictionary(strings[59]).has(strings[45])) {
								basefont = fd.getDictionary(strings[59]).getName(strings[45]);
							}
						}
						if ((fd.getDictionary(strings[59]) != null && !fd.getDictionary(strings[59]).has(strings[50])) || basefont == null ||
								(!basefont.equals(strings[39])) && 
								(!basefont.equals(strings[54]))) {
							profile.addFeature(OutputProfile.Feature.NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding);
						}
					}
				} else if (fd.has(strings[59])) {
					profile.addFeature(OutputProfile.Feature.SymbolicTrueTypeWithEncodingEntry);
				}
			}
		} else if (subtype.equals(strings[55])) {
			profile.addFeature(OutputProfile.Feature.FontMultipleMaster);
		} else if (subtype.equals(strings[57])) {
			profile.addFeature(OutputProfile.Feature.FontType3);
		} else if (subtype.equals(strings[43])) {
			profile.addFeature(OutputProfile.Feature.FontType0);
			PDFDictionary descendant = getArray(strings[25]).getDictionary(0);
			PDFName cfsubtype = descendant.getName(strings[49]);
			fd = descendant.getDictionary(strings[32]);
			if (fd != null) {
				symbolic = (fd.getNumber(strings[48]).intValue() & 4) != 0;
				nonsymbolic = (fd.getNumber(strings[48]).intValue() & 32) != 0;
			}
			if (cfsubtype.equals(strings[46])) {
				if (fd.has(strings[33])) {
					profile.addFeature(OutputProfile.Feature.CIDFontType1Embedded);
					fontFile = fd.getStream(strings[33]);
				} else if (fd.has(strings[23]) || isStandardFont()) {
					profile.addFeature(OutputProfile.Feature.CIDFontCompactEmbedded);
					fontFile = fd.getStream(strings[23]);
				} else {
					profile.addFeature(OutputProfile.Feature.CIDFontType1Unembedded);
				}
			} else if (cfsubtype.equals(strings[52])) {
				if (fd.has(strings[22]) || isStandardFont()) {
					profile.addFeature(OutputProfile.Feature.CIDFontTrueTypeEmbedded);
					fontFile = fd.getStream(strings[22]);
					if (nonsymbolic) {
						if (fd.has(strings[59])) {
							PDFName basefont = null;
							if (fd.get(strings[59]) instanceof PDFName) {
								basefont = fd.getName(strings[59]);
							} else if(fd.get(strings[59]) instanceof PDFDictionary) {
								if (fd.getDictionary(strings[59]).has(strings[45])) {
									basefont = fd.getDictionary(strings[59]).getName(strings[45]);
								}
							}
							if ((fd.getDictionary(strings[59]) != null && !fd.getDictionary(strings[59]).has(strings[50])) || basefont == null ||
									(!basefont.equals(strings[39])) && 
									(!basefont.equals(strings[54]))) {
								profile.addFeature(OutputProfile.Feature.NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding);
							}
						}
					} else if (fd.has(strings[59])) {
						profile.addFeature(OutputProfile.Feature.SymbolicTrueTypeWithEncodingEntry);
					}
				} else {
					profile.addFeature(OutputProfile.Feature.CIDFontTrueTypeUnembedded);
				}
				if (!descendant.has(strings[38])) {
					profile.addFeature(OutputProfile.Feature.CIDFontTrueTypeWithoutCIDToGIDMap);
				}
			}
			if (isSubsetName(fd) && !fd.has(strings[44])) {
				profile.addFeature(OutputProfile.Feature.CIDFontSubsetWithoutCIDSet);
			}
			if (get(strings[59]) instanceof PDFStream) {
				PDFDictionary cmap = getStream(strings[59]).getDictionary();
				try {
					synchronized (get(strings[59])) {
						CMap cm = new CMap();
						cm.read(getStream(strings[59]).getInputStream());
						if (cmap.getNumber(strings[42]).intValue() != cm.getWritingMode()) {
							profile.addFeature(OutputProfile.Feature.CMAPEmbeddedWithInvalidWMode);
						}
					}
				} catch(IOException e) {
				}
				PDFDictionary cd = cmap.getDictionary(strings[60]);
				PDFDictionary cm = descendant.getDictionary(strings[60]);
				PDFString cdreg = cd.getString(strings[51]);
				PDFString cmreg = cm.getString(strings[51]);
				PDFString cdorder = cd.getString(strings[53]);
				PDFString cmorder = cm.getString(strings[53]);
				PDFNumber cdsup = cd.getNumber(strings[40]);
				PDFNumber cmsup = cm.getNumber(strings[40]);
				if ((cdreg == null) || (cdorder == null) || (cmsup == null) ||
					(!cdreg.equals(cmreg)) || (!cdorder.equals(cmorder)) ||
					(!cmsup.equals(cdsup))) {
					profile.addFeature(OutputProfile.Feature.CIDSystemInfoAndCmapNotCompatible);
				}
			}
		}
		if (getEmbeddingRestrictions() != null) {
			profile.addFeature(OutputProfile.Feature.FontEmbeddingRestrictions);
		}
		final FontEncoding encoding = getEncoding();
		if (encoding.isUtf16()) {
			profile.addFeature(OutputProfile.Feature.UTF16Encoding);
		}
		if (isStandardFont() && (!(this instanceof NonSubsettableFont))) {
			if (profile.isDenied(OutputProfile.Feature.FontWithoutMetadata)) {
				ensureMetadata();
			} else {
				profile.addFeature(OutputProfile.Feature.FontWithoutMetadata);
			}
		}
		if (fontFile != null) {
			synchronized (fontFile) {
				InputStream in = openFontFile(fontFile);
				try {
					if (!fontFile.getDictionary().has(strings[29])) {
						profile.addFeature(OutputProfile.Feature.FontWithoutMetadata);
					}
					if (this instanceof OpenTypeFont) {
						if (symbolic && ((OpenTypeFont)this).getCmapCount() != 1) {
							profile.addFeature(OutputProfile.Feature.SymbolicTrueTypeWithoutOneEncoding);						
						}
					} else {
						if (fd.has(strings[22])) {
							OpenTypeFont ttf = new OpenTypeFont(in,1);				
							if (symbolic && ttf.getCmapCount() != 1) {
								profile.addFeature(OutputProfile.Feature.SymbolicTrueTypeWithoutOneEncoding);
							}
						}
					}
				} catch(IOException e) {
					throw PDFObject.wrapException(strings[47], e);
				} finally {
					try {
						in.close();
					} catch(IOException ignored) {
					}
				}
			}
		}
    }
	
	/*
		Opens the decoded data of a font file; a read error is thrown unchecked, as reportFeatures does
	*/
	private static InputStream openFontFile(PDFStream fontFile) {
		try {
			return fontFile.getInputStream();
		} catch(IOException e) {
			throw PDFObject.wrapException(strings[47], e);
		}
	}

	final boolean ensureMetadata() {
        PDFDictionary fd = getDictionary(strings[32]);
        if (fd == null) {
            fd = getArray(strings[25]).getDictionary(0).getDictionary(strings[32]);
        }
        PDFStream fontfile = fd.getStream(strings[33]);
        if (fontfile == null) {
            fontfile = fd.getStream(strings[22]);
        }
        if (fontfile == null) {
            fontfile = fd.getStream(strings[23]);
        }
        
		PDFDictionary target = ((fontfile == null) ? fd : fontfile.getDictionary());
		
        if ((!target.has(strings[29])) && (!target.isNullEntry(strings[29])))
        {
			final String name  = getBaseName();
			final String keywords = getKeywords();
			final String subject = getSubject();

			final XmpWriter writer = new XmpWriter();
			writer.set(strings[31], null);
			writer.set(strings[21], strings[27]);
			writer.set(strings[26], name);
			if (keywords != null && keywords.length() > 0) {
				writer.set(strings[28], keywords);
			}
			if (subject != null && subject.length() > 0) {
				writer.set(strings[24], subject);
			}
			writer.set(strings[30], PDFString.formatDate(Calendar.getInstance()));
				
			try {
				StringWriter sw = new StringWriter();
				writer.write(sw);
				sw.flush();
				target.setMetaData(sw.toString());
				if (target == fd) {
					target.put(strings[29], target.getRaw(strings[29]));
				}
			} catch(IOException e) {
			}
			return true;
		} else {
			return false;
		}
	}

	private boolean isSubsetName(PDFDictionary dict) {
		boolean ret = false;
		if (dict != null) {
			String str = dict.has(strings[61]) ? dict.getName(strings[61]).getValue() : "";
			ret = (str.length() > 7 && str.charAt(6) == '+');
			for (int i = 0; (ret) && (i < 6); i++) {
				ret = Character.isUpperCase(str.charAt(i));
			}
		}
		return ret;
	}

	private static char[] toXorChars(String str) {
		final char[] chars = str.toCharArray();

		if (chars.length < 2) {
			chars[0] ^= (int)'Z';
		}

		return chars;
    }
	
	private static String xorToString(final char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			final int xor;
			switch(i % 5) {
				case 0: xor = (int)'['; break;
				case 1: xor = 12; break;
				case 2: xor = 52; break;
				case 3: xor = (int)'l'; break;
				default: xor = (int)'Z'; break;
			}
			chars[i] ^= xor;
		}
		
		return new String(chars).intern();
	}
		
	private static final String[] strings = {
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars(""))
	};
}
