package org.galteza.pdf2;

import java.awt.Paint;
import java.text.DecimalFormat;

/**
 * Static factory methods for creating specific types of
 * bar codes. A bar code can be drawn using the
 * <code>PDFCanvas</code> returned by {@link #getCanvas getCanvas}.
 */

public class BarCode {

    private final int type;
    private final String pattern,text;
    private float textSize = 8f;
    private float leftQuietZone, rightQuietZone,barHeight, inkBleedX, inkBleedY;
    private double [] elementWidths;
    private boolean showText;
    private Paint color;

    BarCode() {
	type = 0;
	text = pattern = null;
    }

    private BarCode(int type, String text, String pattern, double[] elementWidths, int leftQuietZone, int rightQuietZone) {
	this.type = type;
	this.text = text;
	this.pattern = pattern;
	this.elementWidths = elementWidths;
	this.leftQuietZone = leftQuietZone;
	this.rightQuietZone = rightQuietZone;
	textSize = 8f;
	barHeight = getMinimumHeight();
    }

    private static BarCode createCode39(String text, boolean check, float narrowWidth, float wideWidth, boolean extended) {
	String pattern = encodeCode39(text,check,extended);
	BarCode bc = new BarCode(1,text,pattern,new double[] { narrowWidth, narrowWidth * wideWidth },10,9);
	bc.setShowText(true);
	return bc;
    }

    private static BarCode createInterleaved25(String text, float narrowWidth, float wideWidth, int check) {
	String pattern = encodeInterleaved25(text,check);
	BarCode bc = new BarCode(1,text,pattern,new double[] { narrowWidth, narrowWidth * wideWidth },10,10);
	bc.setShowText(true);
	return bc;
    }

    /**
     * Create a new Interleaved 2 of 5 bar code.
     * Spaces in the text are ignored, any other character that is not
     * a digit causes an <code>IllegalArgumentException</code>.
     * @param text the digits to encode into the bar code
     * @param includeSequence if <code>true</code> add a check digit
     */
    public static BarCode newInterleaved25(String text, boolean includeSequence) {
	return newInterleaved25(text, includeSequence, 1.0f, 2.8f);
    }

    /**
     * Create a new Interleaved 2 of 5 bar code, specifying additional formatting.
     * Spaces in the text are ignored, any other character that is not
     * a digit causes an <code>IllegalArgumentException</code>.
     * @param text the digits to encode into the bar code
     * @param includeSequence if <code>true</code> add a check digit
     * @param narrowWidth the width of the narrow bars and spaces
     * @param wideWidth the width of the wide bars and spaces as a multiple of
     * <code>narrowWidth</code>
     */
    public static BarCode newInterleaved25(String text, boolean includeSequence, float narrowWidth, float wideWidth) {
	return createInterleaved25(text,narrowWidth,wideWidth,includeSequence ? 1 : 0);
    }

    /**
     * Create a new barcode in the Deutsche Post "Leitcode" format,
     * built from its four numeric parts. A check digit is added.
     *
     * @param postleitzahl the postal code
     * @param ortskennziffer the locality number
     * @param ortsteilkennziffer the district number
     * @param veranlagungszehl the last numeric part of the code
     */
    public static BarCode newDeutschePostLeitcode(int postleitzahl, int ortskennziffer, int ortsteilkennziffer, int veranlagungszehl) {
	StringBuffer sb = new StringBuffer();
	sb.append(new DecimalFormat(decodedStrings[43]).format(postleitzahl));
	sb.append(new DecimalFormat(decodedStrings[29]).format(ortskennziffer));
	sb.append(new DecimalFormat(decodedStrings[29]).format(ortsteilkennziffer));
	sb.append(new DecimalFormat(decodedStrings[28]).format(veranlagungszehl));
        return newDeutschePostCode(sb.toString());
    }

    /**
     * Create a new barcode in the Deutsche Post "Identcode" format,
     * built from its three numeric parts. A check digit is added.
     *
     * @param auftragsfallnummer the Auftragsfallnummer
     * @param auftragspositionsnummer the Auftragspositionsnummer
     * @param bereichsnummer the Bereichsnummer
     */
    public static BarCode newDeutschePostIdentcode(int auftragsfallnummer, int auftragspositionsnummer, int bereichsnummer) {
	StringBuffer sb = new StringBuffer();
	sb.append(new DecimalFormat(decodedStrings[28]).format(auftragsfallnummer));
	sb.append(new DecimalFormat(decodedStrings[29]).format(auftragspositionsnummer));
	sb.append(new DecimalFormat(decodedStrings[27]).format(bereichsnummer));
        return newDeutschePostCode(sb.toString());
    }

    /**
     * Create a new Deutsche Post bar code from a string of digits,
     * adding the Deutsche Post check digit.
     * @param s the digits to encode
     */
    public static BarCode newDeutschePostCode(String s) {
        return createInterleaved25(s, 1f, 3f, 2);
    }

    /**
     * Create a new Code 39 bar code.
     * @param text the characters to encode. Any character that can't be encoded
     * causes an <code>IllegalArgumentException</code>
     * @param includeMod43Checksum Add an additional mod43 checksum digit
     */
    public static BarCode newCode39(String text, boolean includeMod43Checksum) {
        return newCode39(text, includeMod43Checksum, 1, 2.8f);
    }

    /**
     * Create a new Code 39 bar code, specifying additional formatting. 
     * @param text the characters to encode. Any character that can't be encoded
     * causes an <code>IllegalArgumentException</code>
     * @param includeMod43Checksum Add an additional mod43 checksum digit
     * @param narrowWidth the width of the narrow bars and spaces
     * @param wideWidth the width of the wide bars and spaces, relative to the narrow bars and spaces
     */
    public static BarCode newCode39(String text, boolean includeMod43Checksum, float narrowWidth, float wideWidth) {
        return createCode39(text, includeMod43Checksum, narrowWidth, wideWidth, false);
    }

    /**
     * Create a new Code 39 "extended" bar code, which can encode any ASCII character.
     * @param text the characters to encode. These must be within the ascii range, any other characters
     * will throw an <CODE>IllegalArgumentException</code>.
     * @param includeMod43Checksum Add an additional mod43 checksum digit
     */
    public static BarCode newCode39Extended(String text, boolean includeMod43Checksum) {
        return newCode39Extended(text, includeMod43Checksum, 1, 2.8f);
    }

    /**
     * Create a new Code 39 "extended" bar code, which can encode any ASCII character.
     * @param text the characters to encode. These must be within the ascii range, any other characters
     * will throw an <CODE>IllegalArgumentException</code>.
     * @param includeMod43Checksum Add an additional mod43 checksum digit
     * @param narrowWidth the width of the narrow bars and spaces
     * @param wideWidth the width of the wide bars and spaces, relative to the narrow bars and spaces
     */
    public static BarCode newCode39Extended(String text, boolean includeMod43Checksum, float narrowWidth, float wideWidth) {
        return createCode39(text, includeMod43Checksum, narrowWidth, wideWidth, true);
    }

    /**
     * Create a new EAN-13 bar code.
     * <p>
     * The supplied text must be either 12 or 13 digits long. Supplying 12 digits will create an EAN-13
     * by appending a checksum digit. Supplying 13 digits results in a full EAN-13 code - if the checksum
     * doesn't match then an <CODE>IllegalArgumentException</CODE> will be thrown.
     * @param number A 12 or 13 digit number made up digits only
     */
    public static BarCode newEAN13(String number) {
        return newEAN13(number, 0.8);
    }

    /**
     * Create a new EAN-13 bar code, specifying additional formatting
     * @param number A 12 or 13 digit number made up digits only
     * @param scale the size of the bar code
     * @see #newEAN13(String)
     */
    public static BarCode newEAN13(String number, double scale) {
        number = checkEan13(number);
        String pattern = encodeEan13(number);
        final double sw = 0.936d * scale;
        BarCode bc = new BarCode(3, number, pattern, new double[] { sw, sw, sw*2, sw*3, sw*4, sw*5, sw*6 },11,7);
        bc.setTextSize(10d * scale);
        bc.setShowText(true);
        return bc;
    }

    /**
     * Create a new Codabar bar code. The text must start and end
     * with one of the characters 'A' to 'D'.
     * @param text the text to encode
     * @param unit the width of the narrowest bars and spaces
     */
    public static BarCode newCodabar(String text, float unit) {
        String pattern = encodeCodabar(text);
        final double u = (double)unit;
        BarCode bc = new BarCode(2,text,pattern,new double[] { u, u, u * 2d, u * 3d, u * 4d, u * 5d, u * 6d },9,9);
        bc.setTextSize((double) (8f * unit));
        bc.setShowText(true);
        return bc;
    }

    /**
     * Create a new Code 128 bar code. The code set is selected automatically,
     * unless the text starts with one of the characters 0x0091 to 0x0093.
     * @param text the characters to encode in the barcode.
     * @throws IllegalArgumentException if a character cannot be encoded in Code 128
     */
    public static BarCode newCode128(String text) {
        return newCode128(text, 1d);
    }

    /**
     * Create a new Code 128 bar code, specifying the width of the narrowest bars.
     * The code set is selected automatically, unless the text starts with one of
     * the characters 0x0091 to 0x0093.
     * @param text the characters to encode in the barcode.
     * @param narrowWidth the width of the narrowest bars and spaces
     * @throws IllegalArgumentException if a character cannot be encoded in Code 128
     */
    public static BarCode newCode128(String text, double narrowWidth) {
        String pattern = encodeCode128(text);
        int p;
        while ((p = text.indexOf("\n")) >= 0) {
            text = new StringBuffer().append(text.substring(0, p)).append(" ").append(text.substring(p+1)).toString();
        }
        final double u = narrowWidth;
        BarCode bc = new BarCode(2,text,pattern,new double[] { u, u, u * 2d, u * 3d, u * 4d },10,10);
        bc.setTextSize (8f * narrowWidth);
        bc.setShowText(true);
        return bc;
    }

    /**
     * Create a new POSTNET bar code, as used by the US Postal Service.
     * A check digit is added.
     * @param zip the digits to encode
     */
    public static BarCode newPostnet(String zip) {
        String pattern = encodePostnet(zip);
        BarCode bc = new BarCode(5,zip,pattern,new double[] { 3.13d, 1.4d }, 0,0);
        return bc;
    }

    /**
     * Create a new RM4SCC bar code, as used by the Royal Mail.
     * A check character is added.
     * @param code the characters to encode, which must be digits or the letters A to Z
     */
    public static BarCode newRM4SCC(String code) { 
        String pattern = encodeRm4scc(code);
        BarCode bc = new BarCode(4,code,pattern,new double[] { 2.8d, 1.4d },6,6);
        return bc;
    }



    /**
     * Create a PDF 417 barcode, using the default settings.
     *
     * @param str The String to convert.
     */
    public static BarCode newPDF417(String str) {
        return newPDF417(str, 1f, -1, 0);
    }

    /**
     * Create a PDF417 barcode.
     * @param str the String to convert.
     * @param scale the scale of the bar code
     * @param rows the row setting of the bar code
     * @param columns the column setting of the bar code
     */
    public static BarCode newPDF417(String str, float scale, int rows, int columns) {
	return new PDF417Code(str, rows, scale, columns);
    }

    /**
     * Create a two dimensional MaxiCode bar code.
     *
     * @param string the string to encode.
     * @param useBinaryConstruction the construction mode of the code
     */
    public static BarCode newMaxiCode(String string, boolean useBinaryConstruction) {
	return new MaxiCode(string, useBinaryConstruction);
    }

    /**
     * Create a two dimensional MaxiCode bar code with a postcode.
     * @param format the MaxiCode format
     * @param string the string to encode
     * @param postcode the numeric postcode
     * @param countryCode the country code
     */
    public static BarCode newMaxiCode(int format, String string, int postcode, String countryCode) {
	return new MaxiCode(format, Integer.toString(postcode), MaxiCode.getCountryCode(countryCode), string);
    }

    /**
     * Create a two dimensional MaxiCode bar code with a string postcode.
     * @see #newMaxiCode(int,String,int,String)
     */
    public static BarCode newMaxiCode(int format, String string, String postcode, String countryCode) {
	return newMaxiCode(format, string, MaxiCode.parsePostcode(postcode), countryCode);
    }

    /**
     * Create a two dimensional QR Code.
     *
     * @param string the string to encode.
     * @param size the desired size of the square barcode in millimeters.
     * @param fecLevel the error correction level, from 1 to 4
     * @param mask the mask pattern to use
     * @throws IllegalArgumentException if <code>fecLevel</code> isn't 1, 2, 3 or 4
     */

    public static BarCode newQRCode(String string, double size, int fecLevel, int mask) {
	if (fecLevel == 1) {
	    fecLevel = 1;
	} else if (fecLevel == 2) {
	    fecLevel = 0;
	} else if (fecLevel == 3) {
	    fecLevel = 2;
	} else if (fecLevel == 4) {
	    fecLevel = 3;
	} else {
	    throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[115]).append(fecLevel).toString());
	}
	float scaledsize=(float)(size/25.4d*72d);
	return new QRCode(string,fecLevel,mask,scaledsize);
    }

    /**
     * Create a two dimensional QR Code with a byte array payload.
     *
     * @see #newQRCode(String,double,int,int)
     */
    public static BarCode newQRCode(byte [] data, double size, int fecLevel, int mask) {
	if (fecLevel == 1) {
	    fecLevel = 1;
	} else if (fecLevel == 2) {
	    fecLevel = 0;
	} else if (fecLevel == 3) {
	    fecLevel = 2;
	} else if (fecLevel == 4) {
	    fecLevel = 3;
	} else {
	    throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[115]).append(fecLevel).toString());
	}
	float scaledsize=(float)(size/25.4d*72d);
	return new QRCode(data,fecLevel,mask,scaledsize);
    }

    /**
     * Set the text size
     */
    private void setTextSize(double textsize) {
        this.textSize = (float)textsize;
    }

    /**
     * Widen each bar by a small amount on each side to
     * compensate for ink bleeding when printing.
     * @param x The size in points to extend each bar in the horizontal direction
     * @param y The size in points to extend each bar in the vertical direction
     */
    public void setInkBleed(double x, double y) {
        inkBleedX = (float) x;
        inkBleedY = (float) y;
    }

    /**
     * Set the fill color of the bars.
     * @param color the color
     * @see PDFStyle#setFillColor
     */
    public void setColor(Paint color) {
        this.color = color;
    }

    /**
     * Return the width of the bar code, in points
     */
    public float getWidth() {
        if (type == 4 || type == 5) {
           return (float)(pattern.length() * elementWidths[0] + leftQuietZone + rightQuietZone);
        } else {
            double sw = (leftQuietZone + rightQuietZone) * elementWidths[0];
            for (int i = 0; i < pattern.length(); i++) {
                sw += elementWidths[pattern.charAt(i) - '0'];
            }
            return (float) sw;
        }
    }

    /**
     * Set the width of the bar code by scaling all the bar code elements.
     * EAN-13, POSTNET and RM4SCC bar codes have a fixed width, and an
     * <CODE>IllegalStateException</CODE> is thrown for those if the new
     * width differs from the current one.
     */
    public void setWidth(float width) {
        if (type == 3 || type == 4 || type == 5) {
            if (Math.abs(width - getWidth()) > 0.01) {
                throw new IllegalStateException(decodedStrings[75]);
            }
        } else {
            final float ratio = width / getWidth();
            for (int i = 0 ; i < elementWidths.length; i++) {
                elementWidths[i] *= ratio;
            }
            float min = getMinimumHeight();
            if (barHeight < min) {
                barHeight = min;
            }
        }
    }

    /**
     * Return the minimum height of the bar code at its current width,
     * including the text if shown.
     */
    public float getMinimumHeight() {
        if (type == 5) {
	    return 9f;
	}
	if (type == 4) {
	    return 25f;
	}
        float height;
	if (type == 3) {
	    height = (float) ((elementWidths[0] * 68.56d));
        } else {
	    float quiet = (float) ((leftQuietZone + rightQuietZone) * elementWidths[0]);
	    height = Math.max(18, (getWidth() - quiet) * 0.15f);
        }
	return addTextHeight(height);
    }

    /**
     * Set whether to show the bar code's text, if appropriate.
     * This is ignored for POSTNET and RM4SCC codes which have no text component
     */
    public void setShowText(boolean value) {
	showText = value && type != 4 && type != 5 && type != 0; 
    }

    /**
     * Return the height of the bar code, including the text if shown.
     */
    public float getHeight() {
        return addTextHeight(barHeight);
    }

    // Return the supplied barHeight with the offset for the text, if appropriate
    private float addTextHeight(float barHeight) {
	if (type == 3) {
	    return showText ? (barHeight + textSize) : (barHeight * 1.1f);
	} else {
	    return showText ? (barHeight + (textSize * 1.2f)) : barHeight;
	}
    }

    /**
     * Set the height of the bar code, including the text component
     * if any. POSTNET and RM4SCC bar codes have a fixed height, and an
     * <CODE>IllegalStateException</CODE> is thrown for those if the new
     * height differs from the minimum height.
     */
    public void setHeight(float height) {
        if (type == 5 || type == 4) {
            if (Math.abs(height - getMinimumHeight()) > 0.1) {
                throw new IllegalStateException(decodedStrings[370]);
            }
        } else {
            if (type == 3) {
                barHeight = showText ? (height - textSize) : (height / 1.1f);
            } else {
                barHeight = showText ? (height - textSize * 1.2f) : height;
            }
        }
    }

    /**
     * Return a Canvas representing this bar code.
     */
    public PDFCanvas getCanvas() {
        final PDFCanvas canvas = new PDFCanvas(getWidth(), getHeight());
        if (color != null) {
            PDFStyle style = new PDFStyle();
            style.setFillColor(color);
            canvas.setStyle(style);
	    canvas.applyStyle();
        }
	if (type == 4 || type == 5) {
	    double x = leftQuietZone;
	    float base = (type == 4) ? 6 : 0;
	    float height = getHeight() - (base * 2f);
	    for (int i = 0; i < pattern.length(); i++) {
		char c = pattern.charAt(i);
		// low four bits give the bar length, the high bits its offset
		int long1 = c & 0x0F;
		int long2 = c >> 4;
		canvas.appendNumber((float)x - inkBleedX);
		canvas.appendSpace();
		canvas.appendNumber(base + ((long2 * height) / 10f) - inkBleedY);
		canvas.appendSpace();
		canvas.appendNumber((float)elementWidths[1] + (2 * inkBleedX));
		canvas.appendSpace();
		canvas.appendNumber(((long1 * height) / 10f) + (2 * inkBleedY));
		canvas.appendRaw(decodedStrings[26]);
		x += elementWidths[0];
	    }
	    canvas.appendRaw(decodedStrings[25]);
        } else {
	    double x = leftQuietZone * elementWidths[0];
	    int paritySum = 0;
	    for (int i = 0; i < pattern.length(); i++) {
		int c = pattern.charAt(i) - 48;
		paritySum += c;
		float h = this.barHeight;

		// Special case for Ean13 guard bars
		if (this.type == 3) {
		    if (paritySum < 4 || paritySum > 91 || (paritySum > 45 && paritySum < 50)) {
		        h = (float) (h * 1.1);
		    }
		}
		
		if (i % 2 == 0) {
		    canvas.appendNumber((float)x - this.inkBleedX);
		    canvas.appendSpace();
		    canvas.appendNumber(getHeight() - h - this.inkBleedY);
		    canvas.appendSpace();
		    canvas.appendNumber((float)elementWidths[c] + (2 * this.inkBleedX));
		    canvas.appendSpace();
		    canvas.appendNumber(h + (2 * this.inkBleedY));
		    canvas.appendRaw(decodedStrings[26]);
		}
		x += elementWidths[c];
	    }
	    canvas.appendRaw(decodedStrings[25]);
	    if (showText) {
		PDFStyle style = new PDFStyle();
		style.setFont(new StandardFont(4), textSize);
		if (type == 3) {
		    style.setTextAlign(1);
		    style.setTrackKerning(50f);
		    LayoutBox lb = new LayoutBox(canvas.getWidth());
		    lb.addText(text.substring(0,1), style, null);
		    canvas.drawLayoutBox(lb, 0f, textSize);
		    lb = new LayoutBox(canvas.getWidth());
		    lb.addText(text.substring(1,7), style, null);
		    canvas.drawLayoutBox(lb, canvas.getWidth() * 0.140f, textSize);
		    lb = new LayoutBox(canvas.getWidth());
		    lb.addText(text.substring(7,13), style, null);
		    canvas.drawLayoutBox(lb, canvas.getWidth() * 0.545f, textSize);
		} else {
		    final LayoutBox lb = new LayoutBox(canvas.getWidth());
		    style.setTextAlign(4);
		    lb.addText(text, style, null);
		    canvas.drawLayoutBox(lb, 0, textSize * 1.1f);
		}
	    }
	}
        return canvas;
    } 

    private static String encodeCode39(String text, boolean includesMod43,boolean allowExtended) {
        String[] asciiEncodingTable = {
                decodedStrings[219], decodedStrings[156], decodedStrings[136], decodedStrings[200], decodedStrings[178], decodedStrings[167], decodedStrings[182], decodedStrings[124], decodedStrings[133], decodedStrings[248], 
                decodedStrings[165], decodedStrings[145], decodedStrings[138], decodedStrings[157], decodedStrings[130], decodedStrings[119], decodedStrings[166], decodedStrings[202], decodedStrings[148], decodedStrings[183], 
                decodedStrings[206], decodedStrings[132], decodedStrings[244], decodedStrings[125], decodedStrings[201], decodedStrings[190], decodedStrings[238], decodedStrings[228], decodedStrings[196], decodedStrings[231], 
                decodedStrings[213], decodedStrings[197], " ", decodedStrings[230], decodedStrings[134], decodedStrings[222], decodedStrings[218],
                decodedStrings[121], decodedStrings[246], decodedStrings[171], decodedStrings[116], decodedStrings[146], decodedStrings[120], decodedStrings[185], decodedStrings[144], "", "",
                decodedStrings[129], "", "", "", "", "", "", "", "", "", "", decodedStrings[149], decodedStrings[158], decodedStrings[236], decodedStrings[135],
                decodedStrings[215], decodedStrings[147], decodedStrings[203],
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                decodedStrings[194], decodedStrings[251], decodedStrings[209], decodedStrings[243], decodedStrings[164], decodedStrings[232],
                decodedStrings[151], decodedStrings[186], decodedStrings[242], decodedStrings[154], decodedStrings[174], decodedStrings[152],
                decodedStrings[199], decodedStrings[211], decodedStrings[249], decodedStrings[208],
                decodedStrings[204], decodedStrings[184], decodedStrings[223], decodedStrings[126],
                decodedStrings[159], decodedStrings[137], decodedStrings[205], decodedStrings[150],
                decodedStrings[142], decodedStrings[235], decodedStrings[250], decodedStrings[224],
                decodedStrings[229], decodedStrings[195], decodedStrings[170], decodedStrings[225],
                decodedStrings[139], decodedStrings[161], decodedStrings[177], decodedStrings[193], decodedStrings[227]};
        String[] code39EncodingTable = {
                decodedStrings[241], decodedStrings[221], decodedStrings[188], decodedStrings[162], decodedStrings[140], decodedStrings[233], decodedStrings[191], decodedStrings[247], decodedStrings[163],
                decodedStrings[123], decodedStrings[189], decodedStrings[217], decodedStrings[117], decodedStrings[128], decodedStrings[214], decodedStrings[240], decodedStrings[173],
                decodedStrings[181], decodedStrings[192], decodedStrings[216], decodedStrings[245], decodedStrings[198], decodedStrings[220], decodedStrings[153], decodedStrings[131],
                decodedStrings[179], decodedStrings[122], decodedStrings[239], decodedStrings[180], decodedStrings[207], decodedStrings[155], decodedStrings[212], decodedStrings[234],
                decodedStrings[187], decodedStrings[168], decodedStrings[118], decodedStrings[160], decodedStrings[237], decodedStrings[226], decodedStrings[169], decodedStrings[172],
                decodedStrings[143], decodedStrings[141], decodedStrings[176]};
        if (allowExtended) {
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) > 127) {
                    throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[210]).append(text.charAt(i)).append("").toString());
                } else {
                    buff.append(asciiEncodingTable[text.charAt(i)]);
                }
            }
            text = buff.toString();
        }

        int sum = 0;
        StringBuffer buf = new StringBuffer();
        buf.append(code39EncodingTable[decodedStrings[175].indexOf('*')]);
        for (int i = 0; i < text.length(); i++) {
            int p = decodedStrings[175].indexOf(text.charAt(i));
            if (p == -1 || p == 43) {
                throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[127]).append(text.charAt(i)).append("").toString());
            }
            sum += p;
            buf.append(code39EncodingTable[p]);
        }

        if (includesMod43) {
            int p = sum % 43;
            buf.append(code39EncodingTable[p]);
        }
        buf.append(code39EncodingTable[decodedStrings[175].indexOf('*')]);
        return buf.toString();
    }

    private static String encodeInterleaved25(String text, int includesMod10) {
        String[] code25EncodingTable = {decodedStrings[33], decodedStrings[31], decodedStrings[35],
                    decodedStrings[34], decodedStrings[36], decodedStrings[32],
                    decodedStrings[42], decodedStrings[40], decodedStrings[38], decodedStrings[41]};
        final String origText = text;
        for (int i=0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                text = new StringBuffer().append(text.substring(0, i)).append(text.substring(i-- + 1)).toString();
            }
        }
        if ((text.length() % 2 == 1) == (includesMod10 == 0)) {
            text = new StringBuffer().append("").append(text).toString();
        }
        if (includesMod10 != 0) {
            if (text.length() % 2 == 0) {
                text = new StringBuffer().append("").append(text).toString();
            }
            int sum = 0;
            for (int i = 0; i < text.length(); i++) {
                int n = text.charAt(i) - '0';
                if (includesMod10 == 1) {
                    sum += (i % 2 == 0) ? n * 3 : n * 1;
                } else if (includesMod10 == 2) {
                    sum += (i % 2 == 0) ? n * 4 : n * 9;
                }
            }
            int check = (10 - (sum % 10)) % 10;
            text = new StringBuffer().append(text).append((char)(check + '0')).toString();
        }

        StringBuffer buff = new StringBuffer();
        buff.append(decodedStrings[30]);
        for (int i = 0; i < text.length(); i+=2) {
            int c1 = text.charAt(i) - '0';
            int c2 = text.charAt(i+1) - '0';
            if (c1 < 0 || c1 > 9 || c2 < 0 || c2 > 9) {
                throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[39]).append(origText).append("").toString());
            }
            for (int j = 0; j < 5; j ++) {
                buff.append(code25EncodingTable[c1].charAt(j));
                buff.append(code25EncodingTable[c2].charAt(j));
            }
        }
        buff.append(decodedStrings[37]);
        return buff.toString();
    }

    /**
     * The characters <CODE>0x0091</CODE> to <CODE>0x0093</CODE> select the
     * code set; in code set <CODE>0x0093</CODE> digits are encoded in pairs.
     */
    private static String encodeCode128(String text) {
        String widths[] = {
            decodedStrings[354], decodedStrings[359], decodedStrings[276], decodedStrings[261],
	    decodedStrings[334], decodedStrings[296], decodedStrings[360], decodedStrings[288],
	    decodedStrings[267], decodedStrings[278], decodedStrings[364], decodedStrings[313],
	    decodedStrings[319], decodedStrings[346], decodedStrings[304], decodedStrings[315],
	    decodedStrings[297], decodedStrings[323], decodedStrings[333], decodedStrings[298],
	    decodedStrings[266], decodedStrings[348], decodedStrings[299], decodedStrings[349],
	    decodedStrings[355], decodedStrings[289], decodedStrings[300], decodedStrings[356],
	    decodedStrings[340], decodedStrings[281], decodedStrings[322], decodedStrings[285],
	    decodedStrings[353], decodedStrings[326], decodedStrings[260], decodedStrings[301],
	    decodedStrings[256], decodedStrings[257], decodedStrings[290], decodedStrings[309],
	    decodedStrings[324], decodedStrings[270], decodedStrings[291], decodedStrings[284],
	    decodedStrings[312], decodedStrings[344], decodedStrings[265], decodedStrings[292],
	    decodedStrings[302], decodedStrings[337], decodedStrings[308], decodedStrings[259],
	    decodedStrings[330], decodedStrings[275], decodedStrings[279], decodedStrings[268],
	    decodedStrings[338], decodedStrings[329], decodedStrings[350], decodedStrings[283],
	    decodedStrings[352], decodedStrings[339], decodedStrings[320], decodedStrings[307],
	    decodedStrings[264], decodedStrings[328], decodedStrings[318], decodedStrings[253],
	    decodedStrings[294], decodedStrings[286], decodedStrings[327], decodedStrings[305],
	    decodedStrings[317], decodedStrings[273], decodedStrings[331], decodedStrings[361], 
            decodedStrings[366],
	    decodedStrings[255], decodedStrings[351], decodedStrings[271], decodedStrings[358],
	    decodedStrings[282], decodedStrings[258], decodedStrings[321], decodedStrings[363],
	    decodedStrings[274], decodedStrings[362], decodedStrings[325], decodedStrings[269],
	    decodedStrings[332], decodedStrings[277], decodedStrings[293], decodedStrings[336],
	    decodedStrings[316], decodedStrings[347], decodedStrings[263], decodedStrings[252],
	    decodedStrings[254], decodedStrings[341], decodedStrings[272], decodedStrings[311],
	    decodedStrings[287], decodedStrings[310], decodedStrings[342], decodedStrings[306],
	    decodedStrings[343], decodedStrings[357], };

        if (text.charAt(0) < '\u0091' || text.charAt(0) > '\u0093') {
            boolean hasNonDigit = false;
	    boolean hasControl = false;
	    boolean hasLowerCase = false;
            int p = Math.max(Math.max(text.indexOf(""), text.indexOf("")), text.indexOf(""));
            if (p < 0) p = text.length();
            int newline = 0;
            for (int i = 0; i < p; i++) {
                char currentChar = text.charAt(i);
		if (currentChar != '\n' && (currentChar < '0' || currentChar > '9')) {
                    hasNonDigit = true;
                }
		if (currentChar != '\n' && currentChar < 32) {
		    hasControl = true;
		}
		if (currentChar >= '`' && currentChar < 128) {
		    hasLowerCase = true;
		}
                if (currentChar > 127) {
                    throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[10]).append(currentChar).append(decodedStrings[295]).toString());
                }
		if (currentChar == '\n') {
		    newline++;
		}
            }
            if (!hasNonDigit && !hasControl && !hasLowerCase && (p-newline) % 2 == 0) {
                text = new StringBuffer().append("").append(text).toString();
            } else if (hasControl && !hasLowerCase) {
                text = new StringBuffer().append("").append(text).toString();
	    } else if (!hasControl) {
		text = new StringBuffer().append("").append(text).toString();
	    } else {
		String tables = decodedStrings[303];
		StringBuffer ntext = new StringBuffer(p+2);
		for (int i = 0; i < p; i++) {
		    char currentChar = text.charAt(i);
		    if (i > 0 && tables.indexOf(currentChar) >= 0) {
			ntext.append(currentChar);
		    } else if (decodedStrings[335].indexOf(currentChar) >= 0) {
			ntext.append((char)0x0091);
			ntext.append(currentChar);
			tables = decodedStrings[335];
		    } else if (decodedStrings[303].indexOf(currentChar) >= 0) {
			ntext.append((char)0x0092);
			ntext.append(currentChar);
			tables = decodedStrings[303];
		    } else {
			throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[10]).append(currentChar).append(decodedStrings[295]).toString());
		    }
		}
		text = new StringBuffer().append(ntext.toString()).append(text.substring(p)).toString();
	    }
        }

        StringBuffer buff = new StringBuffer(text.length());
	int mode = text.charAt(0) - 0x0090;
	int weight = 0, sum = 0;
        for (int i = 0; i < text.length(); i++) {
	    char currentChar = text.charAt(i);
	    char currentWeight = 0;
	    if (i == 0) {
		currentWeight = (char)(currentChar - 42);
	    } else if (mode == 1) {
		currentWeight = (char)(decodedStrings[335].indexOf(currentChar));
	    } else if (mode == 2) {
		currentWeight = (char)(decodedStrings[303].indexOf(currentChar));
	    } else if (mode == 3) {
		if (currentChar == (char)0x0091) {
		    currentWeight = 101;
		} else if (currentChar == (char)0x0092) {
		    currentWeight = 100;
		} else if (currentChar == 10) {
		    currentWeight = 102;
		} else {
		    currentWeight = (char)(currentChar - '0');
		    if (currentWeight >= 0 && currentWeight <= 9) {
			i++;
			if (i == text.length()) {
			    throw new IllegalArgumentException(decodedStrings[262]);
			}
			char currentChar2 = (char)(text.charAt(i) - '0');
			if (currentChar2 >= 0 && currentChar2 <= 9) {
			    currentWeight = (char)(10 * currentWeight + currentChar2);
			} else {
			    throw new IllegalArgumentException(decodedStrings[262]);
			}
		    } else {
			currentWeight = (char)-1;
		    }
		}
	    }
	    if (currentChar >= (char)0x0091 && currentChar <= (char)0x0093) {
		mode = currentChar - 0x0090;
	    }
	    if (currentWeight == (char)-1) {
		throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[345]).append(Integer.toHexString(currentChar)).append(decodedStrings[314]).append(currentChar).append(decodedStrings[280]).append((char)(mode + 64)).append(decodedStrings[365]).toString());
            }
	    buff.append(currentWeight);
	    sum += currentWeight * (weight == 0 ? 1 : weight);
	    weight++;
	}
        buff.append((char) (sum % 103));
	buff.append('j'); // Add Stop code
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < buff.length(); i++) {
            result.append(widths[buff.charAt(i)]);
        }
        return result.toString();
    }

    /**
     * Accepts 12 or 13 digit number - 13th digit is checksum
     */
    private static String checkEan13(String text) {
        if (text.length() != 12 && text.length() != 13) {
            throw new IllegalArgumentException(decodedStrings[369]);
        }

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[10]).append(text.charAt(i)).append(decodedStrings[368]).toString());
            }
        }
        int check = (10 - ((text.charAt(1)-'0' +  text.charAt(3)-'0' + text.charAt(5)-'0' + text.charAt(7)-'0' + text.charAt(9)-'0' + text.charAt(11)-'0')*3
                                + (text.charAt(0)-'0' + text.charAt(2)-'0' + text.charAt(4)-'0' + text.charAt(6)-'0' + text.charAt(8)-'0' + text.charAt(10)-'0'))%10)%10;
        if (text.length() == 13) {
            if (text.charAt(12) - '0' != check) {
                throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[367]).append(check).toString());
            }
        } else if (text.length() == 12) {
            text  = new StringBuffer().append(text).append(check).toString();
        }
        return text;
    }

    /**
     * Return the EAN-13 pattern for the supplied 13 digits, as the
     * run lengths of the bars and spaces rather than the module values.
     */
    private static String encodeEan13(String text) {
        final String[][] ean13EncodingTable = {
            { decodedStrings[68], decodedStrings[63], decodedStrings[52], decodedStrings[54], decodedStrings[47], decodedStrings[65], decodedStrings[59], decodedStrings[57], decodedStrings[44], decodedStrings[55] },
            { decodedStrings[48], decodedStrings[70], decodedStrings[50], decodedStrings[74], decodedStrings[69], decodedStrings[62], decodedStrings[53], decodedStrings[64], decodedStrings[73], decodedStrings[46] },
            { decodedStrings[49], decodedStrings[56], decodedStrings[72], decodedStrings[51], decodedStrings[66], decodedStrings[58], decodedStrings[67], decodedStrings[60], decodedStrings[71], decodedStrings[45] }
        };

        String[] parityTable = {
            decodedStrings[61], decodedStrings[32], decodedStrings[38], decodedStrings[31], decodedStrings[42],
            decodedStrings[33], decodedStrings[40], decodedStrings[41], decodedStrings[35], decodedStrings[36]
        };
        final char[] buff = new char[96];
        buff[94]='1';buff[92]='1';buff[48]='1';buff[46]='1';buff[2]='1';buff[0]='1';
        for (int i = 1; i < 13; i++) {
            int sideIndex = (i == 1) ? 1 : ((i < 7) ? parityTable[text.charAt(0)-'0'].charAt(i-2)-'0' : 2);
            String code = ean13EncodingTable[sideIndex][text.charAt(i)-'0'];
            for (int j = 0; j < 7; j++) {
                buff[i*7+(sideIndex == 2 ? 1 : -4) + j] = code.charAt(j);
            }
        }

        int prevIndex = 0;
        StringBuffer encoding = new StringBuffer();
        for (int i = 0; i < buff.length; i++) {
            if (i == 0) {
                prevIndex = i;
            } else {
                if (buff[i] != buff[prevIndex]) {
                    encoding.append((char)((i - prevIndex) + '0'));
                    prevIndex = i;
                }
            }
        }
        return encoding.toString();
    }

    /**
     * Return the pattern to encode the supplied string as Codabar,
     * as the run lengths of the bars and spaces.
     */
    private static String encodeCodabar(String text) {
        String[] codeLengths = { decodedStrings[15], decodedStrings[12], decodedStrings[23],
            decodedStrings[0], decodedStrings[20], decodedStrings[3], decodedStrings[8], decodedStrings[2], decodedStrings[18],
            decodedStrings[6], decodedStrings[5], decodedStrings[16], decodedStrings[7], decodedStrings[13], decodedStrings[17],
            decodedStrings[4], decodedStrings[11], decodedStrings[1], decodedStrings[14], decodedStrings[22] };
        if (text.charAt(0) < 'A' || text.charAt(0) > 'D') {
            throw new IllegalArgumentException(decodedStrings[24]);
        }
        if (text.charAt(text.length()-1) < 'A' || text.charAt(text.length()-1) > 'D') {
            throw new IllegalArgumentException(decodedStrings[21]);
        }
        for (int i = 1; i < text.length()-1; i++) {
            if (decodedStrings[9].indexOf(text.charAt(i)) < 0 || 
                    decodedStrings[9].indexOf(text.charAt(i)) > 15) {
                throw new IllegalArgumentException(new StringBuffer().append(decodedStrings[10]).append(text.charAt(i)).append(decodedStrings[19]).toString());
            }
        }
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            buff.append(codeLengths[decodedStrings[9].indexOf(text.charAt(i))]);
        }
        int prevIndex = 0;
        StringBuffer encoding = new StringBuffer();
        for (int i = 1; i < buff.length(); i++) {
            if (buff.charAt(i) != buff.charAt(prevIndex)) {
                encoding.append((char)((i - prevIndex) + '0'));
                prevIndex = i;
            }
        }
        return encoding.toString();
    }

    /**
     * Return a POSTNET barcode as a string. Each character in the string is the
     * length of one bar: 5 for a short bar and 10 for a full sized bar.
     */
    private static String encodePostnet(String zipcode) {
	final String[] markLengths = { decodedStrings[34], decodedStrings[40], decodedStrings[36], decodedStrings[33],
						decodedStrings[35], decodedStrings[41], decodedStrings[42], decodedStrings[31], decodedStrings[38],
						decodedStrings[32] };
	StringBuffer barcode = new StringBuffer();
	barcode.append("");
	int checksum = 0;
	for (int j = 0; j < zipcode.length(); j++) {
	    int n = zipcode.charAt(j)-'0';
	    if (n < 0 || n > 9) {
		throw new IllegalArgumentException(decodedStrings[114]);
	    }
	    barcode.append(markLengths[n]);
	    checksum += n;
	}
	int extra = (10 - (checksum % 10)) % 10;
	barcode.append(markLengths[extra]);
	barcode.append(1);
	for (int j = 0; j < barcode.length(); j++) {
	    barcode.setCharAt(j, (char)(barcode.charAt(j) == '0' ? 5 : 10));
	}
        return barcode.toString();
    }

    /**
     * Return a RM4SCC barcode as a string. Each character in the string describes
     * one bar: the low four bits are its length and the high bits its offset.
     * @param zipcode the string to convert to a RM4SCC code
     */
    private static String encodeRm4scc(String zipcode) {
	final String[] markLengths = { decodedStrings[98], decodedStrings[96], decodedStrings[94], decodedStrings[82], decodedStrings[91], 
		    decodedStrings[80], decodedStrings[110], decodedStrings[107], decodedStrings[84], decodedStrings[88],
		    decodedStrings[100], decodedStrings[104], decodedStrings[113], decodedStrings[93], decodedStrings[92], decodedStrings[78],
		    decodedStrings[83], decodedStrings[86], decodedStrings[77], decodedStrings[102], decodedStrings[106], decodedStrings[89], decodedStrings[90],
		    decodedStrings[103], decodedStrings[99], decodedStrings[111], decodedStrings[97], decodedStrings[79], decodedStrings[95], decodedStrings[101], 
	    	    decodedStrings[81], decodedStrings[76], decodedStrings[105], decodedStrings[85], decodedStrings[87], decodedStrings[112] };
	final String checksums = decodedStrings[108];
	int hamA=0, hamB=0;
	StringBuffer barcode = new StringBuffer();
	barcode.append("");
	for (int j = 0; j < zipcode.length(); j++) {
	    char c = zipcode.charAt(j);
	    if ((c < '0' || c > '9') && (c < 'A' || c > 'Z')) {
		throw new IllegalArgumentException(decodedStrings[109]);
	    }
	    int p = c-(c >= 'A' ? 55 : 48);
	    barcode.append(markLengths[p]);
	    int ham1 = 0, ham2 = 0;
	    for (int k = 0; k < 3; k++) {
		int n = markLengths[p].charAt(k)-'0';
		if (n == 1 || n == 3) {
		    ham1 += k == 0 ? 4 : (k == 1 ? 2 : 1);
		}
		if (n == 2 || n == 3) {
		    ham2 += k == 0 ? 4 : (k == 1 ? 2 : 1);
		}
	    }
	    hamA += (ham1 == 6 ? 0 : ham1);
	    hamB += (ham2 == 6 ? 0 : ham2);
	}
	char c = checksums.charAt((hamB % 6)*6 + (hamA % 6));
	int p = c-(c >= 'A' ? 55 : 48);
	barcode.append(markLengths[p]);
	barcode.append("");
	for (int j = 0; j < barcode.length(); j++) {
	    int n = barcode.charAt(j)-'0';
	    barcode.setCharAt(j, (char)(n==0?66:(n==1?6:(n==2?70:10))));
	}
	return barcode.toString();
    }

    private static char[] toXorChars(String input) {
	char [] aInput = input.toCharArray();
	if (aInput.length < 2) {
	  aInput[0] ^= 0x2d;
	}
	return aInput;
    }

    private static String xorDecode(char[] aInput) {
	char[] a = aInput;
	char[] b = a;
	for (int i = 0, l = a.length; i < l; i++) {
	    char c = b[i];
	    int x;
	    switch (i % 5) {
	    case 0: x = 0x68; break;
	    case 1: x = 0x0A; break;
	    case 2: x = 0x23; break;
	    case 3: x = 0x7F; break;
	    default: x = 0x2D; break;
	    }
	    c ^= x;
	    b[i] = c;
	}
	return new String(b).intern();
    }

    public static final char MAXICODE_SHIFTA = 0xfff0;
    public static final char MAXICODE_SHIFTB = 0xfff1;
    public static final char MAXICODE_SHIFTC = 0xfff2;
    public static final char MAXICODE_SHIFTD = 0xfff3;
    public static final char MAXICODE_SHIFTE = 0xfff4;
    public static final char MAXICODE_TWOSHIFTA = 0xfff5;
    public static final char MAXICODE_THREESHIFTA = 0xfff6;
    public static final char MAXICODE_LATCHA = 0xfff7;
    public static final char MAXICODE_LATCHB = 0xfff8;
    public static final char MAXICODE_LOCK = 0xfff9;
    public static final char MAXICODE_GS = 0x001d;

    private static final String[] decodedStrings = {
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),

        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),

        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),

        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),

        xorDecode(toXorChars(""))
    };
}
