package org.galteza.pdf2;

import java.util.List;
import java.util.StringTokenizer;

/**
 * A single or multi-line text field contained in a <tt>PDFForm</tt>.
 *
 * @see JSEvent
 */
public final class FormText extends FormElement {
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_MULTILINE = 4096;
	public static final int TYPE_PASSWORD = 8192;
	public static final int TYPE_FILESELECT = 16384;
	public static final int TYPE_BARCODE = -1;

	private static final String[] encodedStrings = new String[] {decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars("")),decodeChars(encodeChars(""))};

    /**
     * Initializes a new FormText with the specified dictionary. 
     */
	FormText(PDFDictionary dictionary) {
		super(dictionary);
	}

	/**
     * Creates a new FormText which has not yet been added to a <tt>PDFForm</tt>. 
     */
	public FormText() {
		put(encodedStrings[2], new PDFName(encodedStrings[3]));
		setFlag(23,true);
	}

	/**
	 * Creates a new <tt>FormText</tt> with the specified attributes, and adds
	 * a <tt>WidgetAnnotation</tt>. 
	 * This is a convenience method.
	 * @param page the PDFPage that the field is to attach to
	 * @param x1 the left coordinate relative to the provided page
	 * @param y1 the bottom coordinate relative to the provided page
	 * @param x2 the right coordinate relative to the provided page
	 * @param y2 the top coordinate relative to the provided page
	 */
	public FormText(PDFPage page, float x1, float y1, float x2, float y2) {
		this();
		addAnnotation(page, x1, y1, x2, y2);
	}

	/**
	 * Add an <tt>WidgetAnnotation</tt> to the <tt>FormText</tt> which
	 * will show the field on the specified <tt>PDFPage</tt> at the current
	 * size. 
	 * @param page the PDFPage that the <tt>FormText</tt> is to attach to
	 * @param x1 the left coordinate relative to the provided page
	 * @param y1 the bottom coordinate relative to the provided page
	 * @param x2 the right coordinate relative to the provided page
	 * @param y2 the top coordinate relative to the provided page
	 */
	public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {
	    WidgetAnnotation annotation = new WidgetAnnotation();
	    annotation.setRectangle(x1,y1,x2,y2);
	    annotation.setPage(page);
	    getAnnotations().add(annotation);
		return annotation;
	}

	/**
	 * Set the type of field, which can be normal, multi-line, password field or file select field. 
	 * Setting it to a non-normal value will cause an <tt>IllegalStateException</tt> if Combs is also set.
	 * @param type one of <tt>TYPE_NORMAL</tt>, <tt>TYPE_MULTILINE</tt>, <tt>TYPE_PASSWORD</tt> or <tt>TYPE_FILESELECT</tt> 
	 * @throws IllegalArgumentException if the specified type is not one of the above
	 * @throws IllegalStateException if Combs has already been set
	 */
	public void setType(int type) {
		if (type != TYPE_NORMAL && type != TYPE_PASSWORD && type != TYPE_MULTILINE && type != TYPE_FILESELECT) {
			throw new IllegalArgumentException(encodedStrings[16]);
		}
		else if (type != TYPE_NORMAL && getNumberOfCombs() > 0) {
			throw new IllegalStateException(encodedStrings[18]);
		}
		PDFNumber flags = getNumber(encodedStrings[17]);
		int flag = flags == null ? 0 : flags.intValue();
		// 0x7000 covers the multiline, password and fileselect bits
		put(encodedStrings[17], new PDFNumber((flag & ~0x7000) | type));
		markDirty();
	}

	/**
	 * Get the format of the <tt>FormText</tt>, one of
	 * <tt>TYPE_NORMAL</tt>, <tt>TYPE_MULTILINE</tt>, <tt>TYPE_PASSWORD</tt>,
	 * <tt>TYPE_FILESELECT</tt> or <tt>TYPE_BARCODE</tt>
	 */
	public int getType() {
		try {
			if (getForm().hasData() && getForm().getData().get(getForm().getName(this)) != null) {
				return TYPE_BARCODE;
			}
		}
		catch (Exception e) {}
		PDFNumber flags = getNumber(encodedStrings[17]);
		return flags == null ? 0 : flags.intValue() & 0x7000;
	}	
	
	private void setTextValue(String key, String value) {
		if (value == null) {
			remove(key);
		}
		else {
			if (getType() == TYPE_PASSWORD)
				throw new IllegalStateException(encodedStrings[13]);
			if (value.indexOf('\n') >= 0 && getType() != TYPE_MULTILINE) {
				 throw new IllegalArgumentException(encodedStrings[14]);
			}
			value = value.replace('\n','\r');
			if (getMaxLength() != 0 && value.length() > getMaxLength()) {
				throw new IllegalArgumentException(encodedStrings[11] + getMaxLength() + encodedStrings[12] + value.length());
			}
			if (getType() != TYPE_BARCODE) {
				put(key, new PDFString(value, getEncoding()));
			}
		}
	}

    /**
     * Set the current value of the field.
     * TYPE_PASSWORD fields may not be set with this method.
     * @param value the value to set, which may include newline characters if the
     * field is of type TYPE_MULTILINE
     * @throws IllegalArgumentException if newline characters appear in the String
     * and the field is of the wrong type
     * @throws IllegalStateException if called on TYPE_PASSWORD fields
     */
    public void setValue(String value) {
        setTextValue("", value);
        notifyValue(value);
        markDirty();
        if (has(encodedStrings[5])) {
        	put(encodedStrings[5], new PDFString(value, TextEncoding.UCS));
        }
    }
    
    /**
     * Set the default value of the field.
     */
    public void setDefaultValue(String value) {
    	setTextValue(encodedStrings[15], value);
    }

    /**
     * Get the current value of the field, or null if none has been set
     * @return the value of the field
     */
    public String getValue() {
    	if (getType() == TYPE_BARCODE) {
    		return getForm().getData().getString(getForm().getName(this));
    	}
        PDFObject v = get("");
        if (v instanceof PDFString)
            return ((PDFString)v).decode(getEncoding()).replace('\r','\n');
        else
            return null;
    }

    /**
     * Get the default value of the field, or null if none has been set
     * 
     * @return the default value of the field
     */
    public String getDefaultValue() {
    	return has(encodedStrings[15]) ? getString(encodedStrings[15]).decode(getEncoding()).replace('\r','\n') : null;
    }

    /**
     * Set whether the field should support scrolling. If scrolling is enabled,
     * users can enter text beyond the boundaries of the field - conversely
     * if the Scrollable flag is not set, the text entered must fit inside the
     * field.
     * @param scrollable whether the field is scrollable or not
     * @throws IllegalStateException if Combs is set and setting Scrollable
     * to true
     */
    public void setScrollable(boolean scrollable) {
        if (getNumberOfCombs() > 0 && scrollable)
            throw new IllegalStateException(encodedStrings[8]);
        setFlag(24, !scrollable);
    }
    
    /**
     * Return true if scrolling is enabled. If scrolling is enabled, users can
     * enter text beyond the boundaries of the field. Conversely if the Scrollable
     * flag is not set, the text entered must fit inside the field.
     * @return true if the field is scrollable or not
     */
    public boolean isScrollable() {
        return !getFlag(24);
    }

    /**
     * Set whether the viewer should perform spell checking on the field. 
     * @param value whether the field should be spell-checked or not
     */
    public void setDoNotSpellCheck(boolean value) {
        setFlag(23,!value);
    }
    
    /**
     * Return true if the viewer should perform spell checking on the field. 
     * @return true if the field should be spell-checked or not
     */
    public boolean isDoNotSpellCheck() {
        return !getFlag(23);
    }
    
    /**
     * Set the number of 'comb's in the field. When using Combs, the field
     * cannot have Scrolling enabled, so setting a positive value disables
     * scrolling.
     * @param comb the number of comb's in the field
     * @exception IllegalArgumentException if the value is negative
     * @exception IllegalStateException if <tt>Type</tt> is not <tt>FormText.TYPE_NORMAL</tt>,
     * or if <tt>MaxLength</tt> is unset or zero 
     */
    public void setNumberOfCombs(int comb) {
        if (comb < 0)
            throw new IllegalArgumentException(encodedStrings[10]);
        if (comb > 0) {
            if (getMaxLength() == 0) {
                throw new IllegalStateException(encodedStrings[9]);
            }
            if (getType() != TYPE_NORMAL) {
                throw new IllegalStateException(encodedStrings[9]);
            }
        	setMaxLength(comb);
        	setFlag(24, false);
            setFlag(25, true);
        }
        else {
            setFlag(25, false);
        	setMaxLength(0);
        }
    }

    /**
     * Return the number of 'comb's in the field, or zero is Combs is not set
     * @see #setNumberOfCombs
     */
    public int getNumberOfCombs () {
        return getFlag(25) ? getNumber(encodedStrings[0]).intValue() : 0;
    }
    
    /**
     * Sets the maximum number of characters allowed in the field. A value
     * of zero or less removes the limit.
     * @param maxlen the maximum allowable length of the field
     * @throws IllegalStateException if Combs is set 
     */
    public void setMaxLength(int maxlen) {
    	if (getNumberOfCombs() > 0) {
    		throw new IllegalStateException(encodedStrings[1]);
    	}
    	else if (maxlen > 0) {
	    	put(encodedStrings[0], new PDFNumber(maxlen));
    	}
    	else {
    		remove(encodedStrings[0]);
    	}
    }
    
    /**
     * Gets the maximum number of characters allowed in the field, or zero
     * if no maximum is set
     * @return the maximum number of characters allowed in the field
     */
    public int getMaxLength() {
    	PDFNumber n = getNumber(encodedStrings[0]);
    	return n == null || getFlag(25) ? 0 : n.intValue();
    } 

    boolean usesRichLayout() {
    	return false;
    }
    
    PDFArray getTextFormat() {
    	return (PDFArray)get(encodedStrings[19]);
    }
    
    // Bring the value in line with the form data, if any
    void initialize() {
        super.initialize();
        if (getForm().hasData()) {
            String dataval = getForm().getData().getString(getForm().getName(this));
            String v = getValue();
            if ((v != null || dataval != null) && (v == null || !v.equals(dataval))) {
            	setValue(dataval);
            }
        }
    }
    
	public void rebuild() {
	    if (usesRichLayout()) {
	    	put(encodedStrings[19], new PDFArray(2));
	    }
		List widgets = getAnnotations();
		for (int i=0;i<widgets.size();i++) {
			WidgetAnnotation widget = (WidgetAnnotation)widgets.get(i);
			PDFStyle style = new PDFStyle(widget.getTextStyle());
			float[] coords = widget.getContentRectangle();
			PDFCanvas canvas = widget.createAppearance("", (String)null);
			if (canvas != null) {
			    if (!has(encodedStrings[5])) {
			    	if (getAction(Event.FORMAT) != null) {
			    	    getPDF().getJSManager().runEvent(JSEvent.createFieldFormat(widget, 0, false));
			    	} else {
				    	String v = getValue();
				    	if (v == null) v = "";
				        put(encodedStrings[5], new PDFString(v, TextEncoding.UCS));
			    	}
			    }
				drawText(style, canvas, coords, widget.getBackgroundStyle().getFillColor() != null || widget.getBackgroundStyle().getLineColor() != null);
			    canvas.flush();
			}
		    remove(encodedStrings[5]);
		}
	}

    private void drawText(PDFStyle style, PDFCanvas canvas, float[] coords, boolean border) {
		float width = coords[2]-coords[0];
		float height = coords[3]-coords[1];
		String value = ((PDFString)get(encodedStrings[5])).decode(TextEncoding.UCS).replace('\r','\n');
		if (value != null && getType() != TYPE_BARCODE) {
			if (style.getFontSize() == 0 && !usesRichLayout()) {
				if (getType() == TYPE_MULTILINE) {
			        style.setFont(style.getFont(), 1);
					LayoutBox box = new LayoutBox(width/height);
					for (StringTokenizer st = new StringTokenizer(value, encodedStrings[6], true); st.hasMoreTokens(); ) {
						String token = st.nextToken();
						if (token.equals("\r") || token.equals("\n")) {
							box.addLineBreak(style);
						} else {
							box.addText(token.toCharArray(), 0, token.length(), style, null);
						}
					}
					box.flush();
					float vscale = (height-1)/(box.getHeight()+0.75f);
					if (vscale > 12) 
						vscale = 12;
					if (vscale < 4)
						vscale = 4;
					style.setFont(style.getFont(), vscale);
				}
				else {
			        style.setFont(style.getFont(), height*0.865f);
			        float twidth = style.getTextLength(value);
			        if (twidth > width) {
			        	style.setFont(style.getFont(), style.getFontSize() * (width/twidth));
			        }
				}
			}
			canvas.appendRaw(encodedStrings[4]);
			if (border) {
				canvas.save();
				canvas.clipRectangle(coords[0], coords[1], coords[2], coords[3]);
			}
			canvas.setStyle(style);
			if (getNumberOfCombs() == 0) {
				LayoutBox box = new LayoutBox(width);
				if (usesRichLayout() && PDF.richLayoutEnabled) {
				    new RichTextLayout.Formatter().format(value, box, style, getTextFormat());
				} else if (getType() == TYPE_MULTILINE) {
					for (StringTokenizer st = new StringTokenizer(value, encodedStrings[6], true); st.hasMoreTokens(); ) {
						String token = st.nextToken();
						if (token.equals("\r") || token.equals("\n")) {
							box.addLineBreak(style);
						} else {
							box.addText(token.toCharArray(), 0, token.length(), style, null);
						}
					}
				} else {
					char[] chars = value.toCharArray();
					box.addTextNoBreak(chars, 0, chars.length, style, null);
				}
				box.flush();
				float start = coords[3]-1;
				if (getType() == TYPE_MULTILINE) {
					start -= style.getFontSize()/3f;
				}
				else {
					start -= (height-box.getHeight())/2;
				}
				canvas.drawLayoutBox(box, style.getTextAlign() == 2 ? 0 : coords[0]*2, start);
			}
			else {
				for (int i=0;i<Math.min(getNumberOfCombs(), value.length());i++) {
					char[] chars = value.toCharArray();
					LayoutBox box = new LayoutBox(width/getNumberOfCombs());
			        style.setTextAlign(4);
					box.addTextNoBreak(chars, i, 1, style, null);
					box.flush();
					float start = coords[3]-(height-box.getHeight())/2;
					canvas.drawLayoutBox(box, coords[0]+i*(width/getNumberOfCombs()), start-2);
				}
			}
			if (border) {
				canvas.restore();
			}
			canvas.appendRaw(encodedStrings[7]);
		}
	}
	
    private static char[] encodeChars(String s) {
    	char[] c = s.toCharArray();
    	if (c.length < 2) {
    		c[0] = (char)(c[0] ^ '1');
    	}
    	return c;
    }

    private static String decodeChars(char[] chars) {
    	for (int i=0,len=chars.length;i<len;i++) {
    		chars[i] ^= i%5 == 0 ? '?' : (i%5 == 1 ? 'W' : (i%5 == 2 ? 'Z' : (i%5 == 3 ? '\7' : '1')));
    	}
    	return new String(chars).intern();
    }

}
