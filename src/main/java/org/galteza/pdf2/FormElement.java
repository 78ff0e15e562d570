package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The superclass of interactive form elements, such as {@link FormText}, {@link FormChoice},
 * {@link FormCheckbox} and {@link FormRadioButton}.
 */

public abstract class FormElement extends PDFDictionary {

    private PDFStyle style; // Default style for the field
    private boolean dirty; // True when the appearance has to be rebuilt.

    FormElement(PDFDictionary parent) {
        super(parent, null);
    }
    
    FormElement() {}

// Begin public methods

    /**
     * Return the {@link Form} object this FormElement is part of, or <tt>null</tt> if it 
     * is not currently associated with one.
     *
     * @return the form containing this element
     */
    
    public Form getForm() {
        return (Form)get(strings[8]);
    }
    
    /**
     * Returns the {@link WidgetAnnotation} objects which describe the appearance for this field.
     * <p>The returned List is backed by the field, so changes made to it are also reflected in the
     * PDF document. A {@link WidgetAnnotation} added to the List is associated with this field.
     * @return an active List of the widget annotations for the FormElement.
     */
    public List getAnnotations() {
        if (!isLoaded(strings[5])) {
            if (has(strings[5])) {
                put(strings[5], getArray(strings[5]));
            } else {
                put(strings[5], new PDFArray(1));
                if (has(strings[9])) {
                    ((PDFArray)get(strings[5])).add(new WidgetAnnotationVariant(this));
                }
            }
        }
        return new WidgetAnnotationList(this, this, (PDFArray)get(strings[5]));
    }

    /**
     * Return the {@link WidgetAnnotation} with specified index within the Field
     * @param i the index of the WidgetAnnotation, which must be between 0 and <code>getAnnotations().size()</code>
     * @see #getAnnotations
     */
    
    public WidgetAnnotation getAnnotation(int i) {
        return (WidgetAnnotation)getAnnotations().get(i);
    }
    
    /**
     * Return the value of the field as a String.
     *
     *@return the current value of the field, or null
     */

    public abstract String getValue();
    
    /**
     * Return the description of the FormElement.
     * @return The description for this element, or <code>null</code> if none is set.
     */

    public String getDescription() {
        return has(strings[6]) ? getString(strings[6]).decode(TextEncoding.UCS) : null;
    }
    
    /**
     * Sets the description of the FormElement.
     * @param text the new description for this element, or <code>null</code> to remove it.
     */

    public void setDescription(String text) {
        if (text == null) {
            remove(strings[6]);
        } else {
            put(strings[6],new PDFString(text, TextEncoding.UCS));
        }
    }
    
    /**
     * Set the action performed when a particular {@link Event} occurs
     * @param event the event to respond to
     * @param action the action to perform, or <code>null</code> to remove any existing action
     */

    public void setAction(Event event, PDFAction action) {
        if (!Event.isFieldEvent(event)) {
            throw new IllegalArgumentException(strings[35]+event);
        }
        PDFDictionary aa = getOrCreateDictionary(strings[7]);
        if (action == null) {
            aa.remove(Event.getKey(event));
        } else {
            aa.put(Event.getKey(event),action);
            OutputProfile op = getPDF().getBasicOutputProfile();
            op.addFeature(OutputProfile.Feature.Actions);
            op.addFeature(OutputProfile.Feature.AdditionalActions);
            op.addFeature(OutputProfile.Feature.FieldActions);
            action.updateProfile(op);
        }
    }
    
    /**
     * Return the action (if any) performed when a particular {@link Event} occurs.
     * @param event the event to monitor.
     */

    public PDFAction getAction(Event event) {
        PDFDictionary aa = getDictionary(strings[7]);
        return aa==null ? null : aa.getAction(Event.getKey(event));
    }

    /**
     * Sets if the field is ReadOnly. 
     * @param value Whether the field should be read only
     */

    public void setReadOnly(boolean value) {
        setFlag(1, value);
    }

    /**
     * Returns if the field is ReadOnly
     * See {@link #setReadOnly setReadOnly()}
     */
    
    public boolean isReadOnly() {
        return getFlag(1);
    }

    /**
     * Sets if the field is Required.
     * @param value Whether the field should be required
     */
    
    public void setRequired(boolean value) {
        setFlag(2, value);
    }

    /**
     * Returns if the field is Required
     * See {@link #setRequired setRequired()}
     */
    
    public boolean isRequired() {
        return getFlag(2);
    }

    /**
     * Sets if the field is included when the form is submitted.
     * @param value Whether the field should be submitted
     */
    
    public void setSubmitted(boolean value) {
        setFlag(3, !value);
    }

    /**
     * Returns if the field is to be exported (submitted) with the form or not.
     * See {@link #setSubmitted setSubmitted()}
     */
    
    public boolean isSubmitted() {
        return !getFlag(3);
    }
    
// End public methods

    /**
     * Return the PDF of the form this element is part of, or null if it is in none.
     */
    PDF getPDF() {
        return getForm() == null ? null : getForm().getPDF();
    }

    // Return true if the entry holds its value itself, not a reference to it
    private boolean isLoaded(String key) {
        PDFObject o = getRaw(key);
        return o != null && !(o instanceof PdfIndirectReference);
    }

    /**
     * Record the features used by this element in the profile.
     */
    void updateProfile(OutputProfile profile) {
        profile.addFeature(OutputProfile.Feature.Form);
        profile.addFeature(OutputProfile.Feature.InteractiveForms);
    }

    void setForm(Form f) {
        if (f != getForm()) {
            if (getForm() != null) {
                apply(f.getResources());
            }
            put(strings[8], f);
            if (style == null) {
                markDirty();
            }
        }
    }
    
    // Write back what the annotations list holds in place of the entry: a widget merged with
    // this field goes back into the field, and the Kids made to hold it are dropped
    private void flush(String key) {
        PDFArray kids = getArray(key);
        if (kids != null && kids.size() == 1 && kids.get(0) instanceof WidgetAnnotationVariant) {
            ((WidgetAnnotationVariant)kids.get(0)).apply(null);
            remove(key);
        }
    }

    PDFObject copy() {
        flush(strings[5]);
        FormElement clone = (FormElement)super.copy();
        if (style != null) {
            style = new PDFStyle(style);
        }
        clone.markDirty();
        return clone;
    }

    // Flags are inherited from the nearest ancestor that defines them.
    void setFlag(int bit, boolean value) {
        PDFNumber ff = null;
        for (PDFDictionary dict = this; dict!=null; dict = dict.getDictionary(strings[4])) {
            if ((ff = dict.getNumber(strings[3]))!=null) {
                break;
            }
        }
        int num=ff==null?0:ff.intValue();
        put(strings[3],new PDFNumber(value ? num|(1<<(bit-1)) : num&~(1<<(bit-1))));
    }

    boolean getFlag(int bit) {
        PDFNumber ff = getNumber(strings[3]);
        if (ff == null) {
            PDFDictionary dict = getDictionary(strings[4]);
            while (dict != null) {
                if ((ff = dict.getNumber(strings[3]))!=null) {
                    break;
                }
                dict = dict.getDictionary(strings[4]);
            }
            if (ff == null) {
                ff = new PDFNumber(0);
            }
        }
        return (ff.intValue()&(1<<(bit-1))) != 0;
    }
    
    PDFStyle resolveStyle() {
        return style==null && getForm()!=null ? getForm().getTextStyle2() : style;
    }
    
    void initialize() {
        PDFArray kids = getArray(strings[5]);
        for (int i=0;kids!=null && i<kids.size();i++) {
            ((WidgetAnnotation)kids.get(i)).setField(this);
        }
        style = PDFStyle.read(this);
        markClean();
    }

    void apply(FontResources resources) {
        String name = has("") ? getString("").decode(TextEncoding.UCS) : null;
        if (name == null) {
            PDF.warning(strings[15],strings[14]);
            clear();
        } else {
            List<WidgetAnnotation> wigs = getAnnotations();
            List<PDFPage> pages = getPDF().getPages();
            for (int i=0;i<wigs.size();i++) {
                PDFPage page = wigs.get(i).getPage();
                if (page == null) {
                    PDF.warning(strings[17], strings[13] + (i+1) + "" + wigs.size() + strings[19] + name + strings[12]);
                    wigs.remove(i--);
                } else if (!pages.contains(page)) {
                    PDF.warning(strings[16], strings[13] + (i+1) + "" + wigs.size() + strings[19] + name + strings[18]);
                    wigs.remove(i--);
                }
            }
            if (dirty) {
                rebuild();
                dirty = false;
                if (wigs.size() > 0 && wigs.get(0) instanceof WidgetAnnotationVariant) {
                    ((WidgetAnnotationVariant)wigs.get(0)).apply(resources);
                }
            }
            PDFStyle.write(this, style);
        }
    }

    /**
     * Mark the style, value, and geometry of this element is dirty, meaning rebuild()
     * needs to be called.
     */

    final void markDirty() {
        dirty = true;
    }

    /**
     * Mark this element as clean.
     */

    final void markClean() {
        dirty = false;
    }


    /**
     * Return true if the form element structure is dirty, eg. setter methods have changed
     * values and {@link #rebuild} has to be called
     */

    final boolean isDirty() {
        return dirty;
    }

    /**
     * Rebuild the widget appearance to match the FormElement's current geometry, state or value.
     */

    public abstract void rebuild();

    /**
     * Return the TextEncoding used for the text in this form element.
     */

    protected final TextEncoding getEncoding() {
        PDFStyle style = resolveStyle();
        if (style!=null && style.getFont()!=null && (style.getFont().getEncodingName().equals(strings[2]) || style.getFont().getEncodingName().equals(strings[1]))) {
            return style.getFont().getTextEncoding();
        } else {
            return TextEncoding.UCS;
        }
    }

    boolean acceptEntry(Map.Entry e) {
        return !e.getKey().equals("") && super.acceptEntry(e);
    }
    
    /**
     * Remove the FormElement from the PDF, drawing the appearance of its
     * WidgetAnnotation(s) onto their pages.
     */

    public void flatten() {
        List widgets = getAnnotations();
        for (int k=0;k<widgets.size();k++) {
            PDFPage page = ((WidgetAnnotation)widgets.get(k)).getPage();
            if (page != null) {
                page.getContent();
            }
        }
        apply(getPDF().getResources());
        for (int k=0;k<widgets.size();k++) {
            WidgetAnnotation wig = (WidgetAnnotation)widgets.get(k);
            PDFStream form = null;
            if (wig.isVisible() && wig.has(strings[30])) {
                if (wig.getDictionary(strings[30]).getRaw("") instanceof PDFDictionary) {
                    PDFName as = wig.getName(strings[21]);
                    form = wig.getDictionary(strings[30]).getDictionary("").getStream(as!=null ? as.getValue() : strings[0]);
                } else {
                    form = wig.getDictionary(strings[30]).getStream("");
                }
            }
            PDFPage page = wig.getPage();
            if (form != null && page != null) {
                float[] rect = wig.getRectangle();
                int rot = wig.getRotation();
                float w = rect[2] - rect[0];
                float h = rect[3] - rect[1];
                if (rot == 90 || rot==270) {
                    float t = w; w=h; h=t;
                }
                form.getDictionary().put(strings[22], new PDFName(strings[20]));
                form.getDictionary().put(strings[26],new PDFName(strings[8]));
                if (mergeDictionary(page.getDictionary(strings[28]), form.getDictionary().getDictionary(strings[28]), false)) {
                    mergeDictionary(page.getDictionary(strings[28]), form.getDictionary().getDictionary(strings[28]), true);
                    page.getContent().write(strings[31]);
                    page.getContent().write(strings[25]+new PDFNumber(rect[0])+" "+new PDFNumber(rect[1])+strings[24]);
                    if (rot==90) {
                        page.getContent().write(strings[29]+new PDFNumber(h)+strings[33]);
                    } else if (rot==270) {
                        page.getContent().write(strings[34]+new PDFNumber(w)+strings[24]);
                    } else if (rot == 180) {
                        page.getContent().write(strings[23]+new PDFNumber(w)+" "+new PDFNumber(h)+strings[24]);
                    }
                    try {
                        InputStream in = form.getInputStream();
                        PDFObject.copy(in, page.getContent().getStream().getOutputStream());
                        in.close();
                    } catch (IOException e) {
                        throw PDFObject.wrapException(e);
                    }
                    page.getContent().write(strings[27]);
                } else { // Create a new XObject instead, since we've got resource clashes.
                    if (rot == 90) {
                        form.getDictionary().put(strings[32], new PDFArray(new float[] {0, 1, -1, 0, h, 0}));
                    } else if (rot == 270) {
                        form.getDictionary().put(strings[32], new PDFArray(new float[] {0, -1, 1, 0, 0, w}));
                    } else if (rot == 180) {
                        form.getDictionary().put(strings[32], new PDFArray(new float[] {-1, 0, 0, -1, w, h}));
                    } else {
                        form.getDictionary().remove(strings[32]);
                    }
                    page.getContent().drawForm(form, rect[0], rect[1], rect[2], rect[3]);
                }
                page.getAnnotations().remove(wig);
            }
            widgets.remove(k--);
        }
    }
    
    private boolean mergeDictionary(PDFDictionary toDict, PDFDictionary fromDict, boolean apply) {
        PDFDictionary.DictionaryIterator fromiter = fromDict.entries();
        while (fromiter.next()) {
            String typename = fromiter.getKey();
            if (!typename.equals(strings[11])) {
                if (!toDict.has(typename)) {
                    if (apply) {
                        PDFDictionary objs = new PDFDictionary();
                        PDFDictionary.DictionaryIterator fromobjs = fromiter.getDictionary().entries();
                        while (fromobjs.next()) {
                            objs.put(fromobjs.getKey(), fromobjs.getObjectOrRef());
                        }
                        toDict.put(typename, objs);
                    }
                } else {
                    PDFDictionary toobjs = toDict.getDictionary(typename);
                    PDFDictionary.DictionaryIterator fromobjs = fromDict.getDictionary(typename).entries();
                    while (fromobjs.next()) {
                        String objname = fromobjs.getKey();
                        PDFObject obj = fromobjs.getObject();
                        if (!toobjs.has(objname)) {
                            if (apply) toobjs.put(objname, obj);
                        } else if (toobjs.getRaw(objname) != obj) {
                            if (!typename.equals(strings[10])) {
                               return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    
    void notifyValue(String value) {
        if (getForm() != null && getForm().getXFADocument() != null) {
            getForm().getXFADocument().setFieldValue(getForm().getName(this), value);
        }
    }

    void applyValue(String value) {
        String curvalue = getValue();
        if (value == null) {
            value = "";
        }
        if (curvalue == null) {
            curvalue = (this instanceof FormCheckbox) ? "" : "";
        }
        if (!value.equals(curvalue)) {
            if (this instanceof FormRadioButton) {
                ((FormRadioButton)this).setValue(value);
            } else if (this instanceof FormCheckbox) {
                // These values uncheck the box.
                if (value.equals("") || value.equals(strings[0])) {
                    ((FormCheckbox)this).setValue(null);
                } else {
                    ((FormCheckbox)this).setValue(value);
                }
            } else if (this instanceof FormText) {
                ((FormText)this).setValue(value);
            } else if (this instanceof FormChoice) {
                ((FormChoice)this).setValue(value);
            }
        }
    }

    // Strings are stored obfuscated and decoded when the class is loaded.
    private final static java.lang.String[] strings = {
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
        decodeChars(encodeChars(""))
    };

    private static char[] encodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x54;
        }
        return chars;
    }

    private static String decodeChars(char[] chars) {
        for (int i=0;i<chars.length;i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
