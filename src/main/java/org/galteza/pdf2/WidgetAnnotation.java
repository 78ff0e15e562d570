package org.galteza.pdf2;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * <p>An annotation that displays a {@link FormElement} field on a page.
 * <p>The appearance of the annotation is determined by its
 * {@link #setBackgroundStyle background style}, its {@link #setTextStyle text style}
 * and the value of the field, as returned by {@link #getValue} and set by
 * {@link #setValue}.
 */
public class WidgetAnnotation extends PDFAnnotation {

	private PDFStyle bs,ts;
	
	WidgetAnnotation(PDFDictionary base) {
		super(base);
	}

	WidgetAnnotation() {
		super(strings[23]);
		setPrintable(true);
		setVisible(true);
	}

	PDFObject copy() {
		WidgetAnnotation wa = (WidgetAnnotation)super.copy();
		if (ts!=null)
			wa.ts = new PDFStyle(ts);
		if (bs!=null)
			wa.bs = new PDFStyle(bs);
		return wa;
	}
	
	void setField(FormElement form) {
		if (form!=get(strings[0])) {
			if (form==null)
				remove(strings[0]);
			else
				put(strings[0],form);
		}
	}

	/**
	 * Return the {@link org.galteza.pdf2.FormElement} this widget
	 * is attached to.
	 */
	public FormElement getField() {
		return (FormElement)get(strings[0]);
	}

	private String value;

	/**
     * Return the value this form field will take in the PDF, or <code>null</code> if
     * none is set. For a {@link org.galteza.pdf2.FormButton} this is the text stored
     * in the appearance dictionary of this annotation.
     */
	public String getValue() {
		if (value==null) {
            try {
                if (getField() instanceof FormButton) {
                    return getAppearanceDict().getString(strings[10]).decode(TextEncoding.UCS);
                } else {
                    PDFDictionary.DictionaryIterator it = getDictionary(strings[3]).getDictionary("").iterator();
                    while(it.next()) {
                        value = it.getKey();
                        if (!value.equals(strings[22])) {
                            break;
                        }
                        value = null;
                    } 
                }
            } catch (Exception ex) { }
		}
		return value;
	}
	
    /**
     * For a {@link org.galteza.pdf2.FormToggle}, return the text value of the corresponding
     * annotation, or <code>null</code> if none is set.
     * @return the value
     */
	public String getTextValue() {
        if (textValue==null) {
            try {
                if (getField() instanceof FormToggle && getField().has( strings[17] )) {
                    List anns = getField().getAnnotations();
                    for (int i=0;i<anns.size();i++) {
                        if (anns.get(i)==this) {
                            textValue = getField().getArray(strings[17]).getString(i)
                                          .decode(TextEncoding.UCS);
                        }
                    }
                }
            } catch (Exception ex) {
                // Do nothing, return null
            }
        }
        return textValue;
    }
	
	private String textValue;
	
	/**
     * Set the value this form field will take in the PDF. For a
     * {@link org.galteza.pdf2.FormToggle} the value may not be <code>null</code>.
     * @throws IllegalArgumentException if the field is a FormToggle and the value is <code>null</code>
	 */
	public void setValue(String val) {
		FormElement field = getField();
		if (field instanceof FormToggle) {
			if (val==null)
				throw new IllegalArgumentException( strings[20]);
			if (!val.equals(value)) {
				value = val;
				getField().markDirty();
			}
		} else if (field instanceof FormButton) {
			if ((val==null && value!=null) || (val!=null && !val.equals(value))) {
				value = val;
				getField().markDirty();				
			}
		}
	}

    /**
     * For a {@link org.galteza.pdf2.FormToggle} field, set the text value of the
     * corresponding annotation.
     */
	public void setTextValue(String val) {
		if (getField() instanceof FormToggle) {
			if ((val==null && textValue!=null) || (val!=null && !val.equals(textValue))) {
				textValue = val;
				getField().markDirty();				
			}
		}
	}
	
	/**
	 * Return the {@link org.galteza.pdf2.PDFStyle} of the border
	 * around the field, and the background fill colour. If no style has been set
	 * on this annotation, the background style of the form is used.
	 */
	public PDFStyle getBackgroundStyle() {
		if (bs==null) {
			if (getField()==null)
				return null;
			PDFStyle ts = getField().getForm().getBackgroundStyle();
			if (getField() instanceof FormSignature) {
                ts = new PDFStyle(ts);
                ts.setFillColor((Color)null); // signature fields are transparent
			}
			return ts;
		}
		return bs;
	}

	/**
	 * Return the {@link org.galteza.pdf2.PDFStyle} describing
	 * how text in this field should be drawn. If none has been set on this
	 * annotation, the style of the field is used.
	 */
	public PDFStyle getTextStyle() {
		return this.ts==null ? getField().resolveStyle() : this.ts;
	}
	
	/**
	 * Set the style used to draw the background and border of the field.
	 */
	public void setBackgroundStyle(PDFStyle style) {
		this.bs = style;
		getField().markDirty();
	}

	/**
	 * Set the style used to draw the text in this field, or <code>null</code>
	 * to use the style of the field.
	 * @see #getTextStyle
	 * @throws IllegalArgumentException if the style has no font or fill colour, or if
	 * its font can't be used for this field
	 */
	public void setTextStyle(PDFStyle style) {
		if (style!=null) {
			if (style.getFont()==null)
				throw new IllegalArgumentException( strings[14]);
			if (getField() instanceof FormToggle && !style.getFont().getTypeName().equals( strings[12]))
				throw new IllegalArgumentException( strings[11]);
			if (style.getFillColor()==null)
				throw new IllegalArgumentException( strings[13]);
			this.ts = new PDFStyle(style);
			this.ts.setFont(Form.cacheFont(style.getFont()), style.getFontSize());
		} else {
			this.ts = null;
		}
		getField().markDirty();
	}
	
	/**
	 * Set the image to be displayed in this button form field.
	 * If this field is not an instance of {@link FormButton} 
	 * {@link IllegalStateException} will be thrown
	 */
	public void setButtonImage(PDFImage img) {
		if (!(getField() instanceof FormButton))
			throw new IllegalStateException( strings[19]);
		PDFCanvas post = new PDFCanvas(img.getWidth(), img.getHeight());
		post.drawImage(img, 0, 0, post.getWidth(), post.getHeight());
		setButtonImage(post, 'A', false, 0.5, 0.5);
	}
	
	/**
	 * Set the image to be displayed in this button form field, with its position,
	 * scaling and alignment. The alignment values are limited to the range 0 to 1.
	 */
	public void setButtonImage(PDFCanvas post, char position, boolean scaleToFit, double alignX, double alignY) {
		PDFDictionary mk = getAppearanceDict();
		if (post==null)
			mk.remove("");
		else
			mk.put("", post);
		PDFDictionary imagefit = mk.getOrCreateDictionary( strings[16]);
		if (scaleToFit)
			imagefit.put("", new PDFName(""));
		else
			imagefit.remove("");
		if (position=='B' || position=='S' || position=='N')
			imagefit.put( strings[15], new PDFName(""+position));
		else
			imagefit.remove( strings[15]);
		alignX = Math.max(0, Math.min(1, alignX));
		alignY = Math.max(0, Math.min(1, alignY));
		if (alignX==0.5 && alignY==0.5) {
			imagefit.remove("");
		} else {
			PDFArray align = new PDFArray(2);
			align.add(new PDFNumber(alignX));
			align.add(new PDFNumber(alignY));
			imagefit.put("", align);
		}
		getField().markDirty();
	}

	/**
	 * Return the image to be displayed in this button form field,
	 * as an instance of {@link PDFCanvas} so it can be manipulated if required.
	 */
	public PDFCanvas getButtonImage() {
		PDFObject post = getAppearanceDict().getRaw("");
		if (post instanceof PDFImage) {
			PDFImage img = (PDFImage)post;
			PDFCanvas pc = new PDFCanvas(img.getWidth(), img.getHeight(), 1.0F);
			pc.drawImage(img, 0, 0, pc.getWidth(), pc.getHeight());
			return pc;
		} else {
			return (PDFCanvas)post;
		}
	}
	
	/**
	 * Specify the action to be performed when the given event occurs on this widget,
	 * or <code>null</code> to remove it.
	 * @throws IllegalArgumentException if the event can't be used with a widget and the action is not <code>null</code>
	 */
	public void setAction(Event eventType, PDFAction action) {
		if (!Event.isWidgetEvent(eventType) && action!=null)
			throw new IllegalArgumentException( strings[21]+eventType);
		if (eventType==Event.MOUSEUP && getField() instanceof FormButton) {
			if (action==null)
				remove("");
			else
				put("", action);
		} else {
			PDFDictionary aa = getOrCreateDictionary( strings[18]);
			if (action==null)
				aa.remove(Event.getKey(eventType));
			else {
				aa.put(Event.getKey(eventType), action);
				if (getPDF()!=null)
					getPDF().getBasicOutputProfile().addFeature(OutputProfile.Feature.AdditionalActions);
			}
		}
	
		if (action!=null && getPDF()!=null) {
			OutputProfile profile = getPDF().getBasicOutputProfile();
			action.getType();
			profile.addFeature(OutputProfile.Feature.Actions);
			profile.addFeature(OutputProfile.Feature.WidgetActions);
			action.updateProfile(profile);
		}
	}
	
	/**
	 * Return the action associated with this widget for the given event, or null.
	 */
	public PDFAction getAction(Event eventType) {
		if (!Event.isWidgetEvent(eventType)) 
			return null;
		if (eventType==Event.MOUSEUP && getField() instanceof FormButton) {
			return getAction("");
		} else {
			PDFDictionary aa = (PDFDictionary)get( strings[18]);
			if (aa==null)
				return null;
			return aa.getAction(Event.getKey(eventType));
		}
	}
		
	/**
	 * Return the content area of this annotation, given the margin used
	 * for the border, if any.
	 */
	float[] getContentRectangle() {
		float margin = getBackgroundStyle().getLineWeighting();
		if (getField() instanceof FormButton)
			margin *= 2;
		if (isBeveledOrInset())
			margin*=2;
		float[] rec = getRectangle();
		rec[2] -= rec[0]+margin;
		rec[3] -= rec[1]+margin;
		rec[0] = margin;
		rec[1] = margin;
		int rot = getRotation();
		if (rot==90 || rot==270) { // swap them
			float t = rec[0];rec[0]=rec[1];rec[1]=t;
			t = rec[2];rec[2]=rec[3];rec[3]=t;
		}
		return rec;		
	}

	/**
	 * Return true if the border style of this field needs twice the
	 * line weighting as a margin.
	 */
	boolean isBeveledOrInset() {
		int borderStyle = getBackgroundStyle().getFormStyle();
		return (borderStyle==2 || borderStyle==1);
	}

	/**
	 * Return the rotation (ignoring any page orientation) of this field, in degrees
	 */
	int getRotation() {
		return getBackgroundStyle().getFormFieldOrientation();
	}
	
	/**
	 * Return the appearance dictionary of this annotation. If it isn't set, try to move
	 * it here from the nested entries, and if that fails create an empty one.
	 */
	PDFDictionary getAppearanceDict() {
		PDFDictionary apdict = getDictionary( strings[7]);
		if (apdict==null) {
			try {
				apdict = getDictionary( strings[3]).getStream("").getDictionary().getDictionary( strings[7]);
				getDictionary( strings[3]).getStream("").getDictionary().remove( strings[7]);
				put( strings[7], apdict);
			} catch (Exception e) { }
		}
		if (apdict==null && !(this instanceof WidgetAnnotationVariant)) {
			try {
				apdict = getDictionary( strings[3]).getDictionary("").getStream(getValue()).getDictionary().getDictionary( strings[7]);
				getDictionary( strings[3]).getDictionary("").getStream(getValue()).getDictionary().remove( strings[7]);
				put( strings[7], apdict);
			} catch (Exception e) {}
			if (apdict==null) {
				try {
					apdict = getDictionary( strings[3]).getStream("").getDictionary().getDictionary( strings[7]);
					getDictionary( strings[3]).getStream("").getDictionary().remove( strings[7]);
					put( strings[7], apdict);
				} catch (Exception e) {}
			}
		}
		if (apdict==null) {
			apdict = new PDFDictionary();
			put( strings[7], apdict);
		}
		return apdict;
	}
	
	/**
	 * Create the PDFCanvas representing this annotation's appearance and
	 * store it in the annotation.
	 */
	PDFCanvas createAppearance(String on,String off) {
		getBackgroundStyle().getFormStyle();
		PDFDictionary rawap = getOrCreateDictionary( strings[3]);
		if (off!=null) {
			rawap = rawap.getOrCreateDictionary(on);
			on = off;
		}
		float[] rec = getArray( strings[2]).toFloatArray((float[])null);
		
		PDFDictionary resources = new PDFDictionary();
		resources.putAll(getField().getForm().getDictionary( strings[1]));

		if (resources.has( strings[4])) {
			// Use a direct copy of this entry
			resources.put( strings[4], resources.get( strings[4]).copy());
		}
		PDFCanvas ap = new PDFCanvas(rec[2]-rec[0], rec[3]-rec[1], resources, true);
		boolean isButton = getField() instanceof FormButton;
		PDFStyle borderStyle = getBackgroundStyle();
		boolean exceptions = isButton && on.equals("") && borderStyle.getFormStyle()!=7;
		boolean selected = getField() instanceof FormRadioButton && borderStyle.getFormRadioButtonStyle()=='\u25CF';
		int numberOfCombs = getField() instanceof FormText ? ((FormText)getField()).getNumberOfCombs() : 0;
		drawFormField(ap, selected, exceptions, borderStyle, numberOfCombs);
    	getPDF().getResources().addResource(rawap.put(on, ap), ap);
    	return ap;
	}
	
	boolean acceptEntry(Map.Entry entry) {
		return !entry.getKey().equals("") && super.acceptEntry(entry);
	}
	
	void loadStyleFromDictionary() {
		boolean isdirty = getField().isDirty();
		this.ts = PDFStyle.readStyle(this);
		this.bs = new PDFStyle();
		PDFDictionary apdict = (PDFDictionary)get( strings[7]);
		if (apdict!=null) {
			if (apdict.has( strings[10])) {
				if (getField() instanceof FormToggle) {
					String glyph = apdict.getString( strings[10]).decode(TextEncoding.ZAP);
					this.bs.setFormCheckboxStyle(glyph.charAt(0));
					this.bs.setFormRadioButtonStyle(glyph.charAt(0));
				} else if (getField() instanceof FormButton) {
					setValue(apdict.getString( strings[10]).decode(TextEncoding.UCS));
				}
			}
			int orthint = apdict.has("") ? apdict.getNumber("").intValue() : 0;
			int poorthint = getPage()!=null ? getPage().getPageOrientation() : 0;
			this.bs.setFormFieldOrientation(orthint-poorthint);
			if (apdict.has( strings[5])) {
				PDFArray bg = apdict.getArray( strings[5]);
				if (bg.size()==3)
					this.bs.setFillColor(new Color(bg.getNumber(0).floatValue(), bg.getNumber(1).floatValue(), bg.getNumber(2).floatValue()));
				else if (bg.size()==1) // Greyscale is actually allowed
					this.bs.setFillColor(new Color(bg.getNumber(0).floatValue(), bg.getNumber(0).floatValue(), bg.getNumber(0).floatValue()));
			}
			if (apdict.has( strings[6])) {
				PDFArray bc = apdict.getArray( strings[6]);
				if (bc.size()==3)
					this.bs.setLineColor(new Color(bc.getNumber(0).floatValue(), bc.getNumber(1).floatValue(), bc.getNumber(2).floatValue()));
				else if (bc.size()==1) // Greyscale is actually allowed
					this.bs.setLineColor(new Color(bc.getNumber(0).floatValue(), bc.getNumber(0).floatValue(), bc.getNumber(0).floatValue()));
			}
			if (apdict.has( strings[9])) {
				int ti = apdict.getNumber( strings[9]).intValue();
				int[] ds = new int[]{36, 36, 68, 20, 34, 33, 36};
				if (ti>=0 && ti<ds.length) {
					this.ts = (this.ts==null) ? new PDFStyle() : new PDFStyle(this.ts);
					this.ts.setTextAlign(ds[ti]);
				}
			}
		}
		char bstyle = 'I';
		if (has(""))
			bstyle = getName("").getValue().charAt(0);
		if (bstyle=='I') {
			this.bs.setFormStyle(4);
		} else if (bstyle=='O') {
			this.bs.setFormStyle(5);
		} else if (bstyle=='N') {
			this.bs.setFormStyle(0);
		} else if (bstyle=='P' || bstyle=='T') {
			this.bs.setFormStyle(7); 
		}
		PDFDictionary bdict = (PDFDictionary)get( strings[8]);
		if (bdict!=null) {
			if (bdict.has(""))
				this.bs.setLineWeighting(bdict.getNumber("").floatValue());
			if (bdict.has("")) {
				Object s = bdict.getRaw("");
				if (s instanceof PDFString)
					s = ((PDFString)s).decode(TextEncoding.PDF_2);
				if (s.equals(""))
					this.bs.setFormStyle(2);
				else if (s.equals(""))
					this.bs.setFormStyle(1);
				else if (s.equals(""))
					this.bs.setFormStyle(3);
				else if (s.equals("")) {
					this.bs.setFormStyle(6);
					float[] d;
					if (bdict.has("")) {
						PDFArray ds = bdict.getArray("");
						d = new float[ds.size()];
						for (int i=0;i<d.length;i++)
							d[i] = ds.getNumber(i).floatValue();
					} else {
						d = new float[]{3};
					}
					this.bs.setLineDash(d, 0);
				}
			}
		}
		if (!isdirty)
			getField().markClean();
	}
	
	void prepareForOutput(FontResources fontres) {
		getOrCreateDictionary( strings[3]);
		PDFStyle.writeStyle(this, this.ts);
		PDFStyle bstyle = getBackgroundStyle();
		PDFDictionary mk = getOrCreateDictionary( strings[7]);
		// Write colours
		if (bstyle.getFillColor()!=null)
			mk.put( strings[5], new PDFArray((Color)bstyle.getFillColor()));
		else
			mk.remove( strings[5]);

		if (bstyle.getLineColor()!=null && bstyle.getLineColor() instanceof Color)
			mk.put( strings[6], new PDFArray((Color)bstyle.getLineColor()));
		else
			mk.remove( strings[6]);
		int orth = (getRotation()+getPage().getPageOrientation())%360;
		if (orth==0)
			mk.remove("");
		else
			mk.put("", new PDFNumber(orth));
		if (getField() instanceof FormRadioButton) {
			mk.put( strings[10], new PDFString(""+(bstyle.getFormRadioButtonStyle()), TextEncoding.ZAP));
		} else if (getField() instanceof FormCheckbox) {
			mk.put( strings[10], new PDFString(""+(bstyle.getFormCheckboxStyle()), TextEncoding.ZAP));
		} else if (getField() instanceof FormButton && getValue()!=null) {
			if (getTextStyle().getFont() != null) {
				mk.put( strings[10], new PDFString(getValue(), TextEncoding.UCS));
			}
		}
		
		// Borders
		PDFDictionary bs = (PDFDictionary)get( strings[8]);
		if (bs==null)
			bs = new PDFDictionary();
		if (bstyle.getLineWeighting()!=1)
			bs.put("", new PDFNumber(bstyle.getLineWeighting()));
		else 
			bs.remove("");
		if (bstyle.getFormStyle()!=6 && bstyle.getLineDashPattern()==null) {
			if (bstyle.getFormStyle()==2) {
				bs.remove("");
				bs.put("", new PDFName(""));
				put("", new PDFName(""));
			} else if (bstyle.getFormStyle()==1) {
				bs.remove("");
				bs.put("", new PDFName(""));
				put("", new PDFName(""));
			} else if (bstyle.getFormStyle()==3) {
				bs.remove("");
				bs.put("", new PDFName(""));
				put("", new PDFName(""));
			} else if (bstyle.getFormStyle()==5) {
				bs.remove("");
				bs.remove("");
				put("", new PDFName(""));
			} else if (bstyle.getFormStyle()==4) {
				bs.remove("");
				bs.remove("");
				bs.remove("");
			} else if (bstyle.getFormStyle()==7) {
				bs.remove("");
				bs.remove("");
				put("", new PDFName(""));
			} else {
				bs.remove("");
				bs.remove("");
				put("", new PDFName(""));
			}
		} else {
			float[] dash = bstyle.getLineDashPattern();
			if (dash==null)
				dash = new float[]{3};
			bs.put("", new PDFArray(dash));
			bs.put("", new PDFName(""));
			bs.put("", new PDFName(""));
		}
		
		if (mk.isEmpty()) {
			if (getField()!=null && getField().getForm()!=null && getField().getForm().hasXFA()) {
				// Keep an empty entry rather than removing it
				put( strings[7], new PDFDictionary());
			} else {
				remove( strings[7]);
			}
		}

		if (!bs.isEmpty() && bs!=get( strings[8]))
			put( strings[8], bs);
	}

	private static char[] toCharArray(String ps)
	{
	    char[] psa = ps.toCharArray();
	    
	    if( psa.length < 2 )
	    {
		psa[ 0 ] ^= 60;
	    } // end of if
	    
	    return psa;
	} // end of toCharArray()
	
	private static String decodeString( char[] psa )
	{
	    char[] psaRet = psa;
	    
	    for( int i = 0, j = psaRet.length; i < j; i++ )
	    {
		int iMask = 60;
		
		switch( i % 5 )
		{
		case 0:
		    iMask = 82;
		    break;
		case 1:
		    iMask = 39;
		    break;
		case 2:
		    iMask = 2;
		    break;
		case 3:
		    iMask = 11;
		    break;
		} // end of switch()
		
		psaRet[ i ] = (char)( psaRet[ i ] ^ iMask );
	    } // end of for()
	    
	    return new String(psaRet).intern();
	}
	private static final String strings[]={decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray("")),
decodeString(toCharArray(""))};
}
