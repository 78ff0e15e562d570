package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.WeakHashMap;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An AcroForm document, representing all the form elements within a PDF.
 * Elements are added with {@link #addElement(String,FormElement)} and can be
 * looked up with {@link #getElement} or {@link #getElements}.
 */
public final class Form extends PDFDictionary {
    private PDFStyle textStyle,backgroundStyle;
    private static WeakHashMap fontCache = new WeakHashMap(); // used by cacheFont
    private static final PDFFont standardFonts[] = new PDFFont[14]; // indexed by StandardFont.getFontIndex(), used by cacheFont for StandardFonts
    private XFADocument xfaDocument;
    private PDF pdf;

    Form(PDFDictionary parent) {
        super(parent,null);
        makeIndirect();
        initDefaults();
        setModified(false);
    }

    Form() {
        makeIndirect();
        initDefaults();
    }

    /**
     * Return the objects of the form's document that are prepared before it is written.
     */
    FontResources getResources() {
        return getPDF().getResources();
    }

    /**
     * Set the PDF this form belongs to.
     */
    void setPDF(PDF pdf) {
        this.pdf = pdf;
    }

    // Return an entry kept apart from the dictionary, or the entry of the dictionary if there is none
    private PDFObject getValue(String key) {
        PDFObject o = getInternal(key);
        return o != null ? o : get(key);
    }

    // Return true if an entry is kept apart from the dictionary for the key
    private boolean isInherited(String key) {
        return getInternal(key) != null;
    }

    final PDFDictionary getElementDictionary() {
        return (PDFDictionary)getValue(s[3]);
    }

    private void initDefaults() {
        putInternal(s[3], new PDFDictionary());
        PDFStyle dstyle = new PDFStyle();
        dstyle.setLineColor(DefaultColors.FOREGROUND);
        dstyle.setFillColor(DefaultColors.BACKGROUND);
        dstyle.setFormRadioButtonStyle('\u25cf');
        dstyle.setFormCheckboxStyle('\u2714');
        setBackgroundStyle(dstyle);
        dstyle = new PDFStyle();
        dstyle.setFont(new StandardFont(4),0);
        dstyle.setFillColor(DefaultColors.FOREGROUND);
        setTextStyle(dstyle);
        putInternal(s[2],new PDFDictionary());
    }
    
    /**
     * Get the PDF this form belongs to
     */
    public PDF getPDF() {
        return pdf;
    }

    /**
     * Return true if the form has XFA data that its text fields take their values from.
     */
    boolean hasData() {
        return getXFADocument() != null;
    }

    /**
     * Return the XFA data of the form, read by field name: the bound value, and the barcode of a
     * barcode field.
     */
    XFADocument getData() {
        return getXFADocument();
    }

    /**
     * Get the engine that runs the JavaScript of the PDF this form belongs to.
     */
    JSEngine getScripts() {
        return getPDF().getJSManager();
    }

    /**
     * Get a map of form element names to their FormElement objects. Any changes
     * to the map (adding or removing elements) reflect the change in the actual
     * Form.
     */
    public Map<String,FormElement> getElements() {
        return new ElementMap(this,this,getElementDictionary());
    }

    /**
     * Rebuild the appearance of every element of the form.
     */
    public void rebuild() {
        for (FormElement e : getElements().values()) {
            e.rebuild();
        }
    }

    /**
     * Add a named FormElement object to the form field list. If an element with
     * this name already exists it will be replaced.
     * @param key the field name.
     * @param e the FormElement object for this name.
     */
    public void addElement(String key, FormElement e) {
        getElements().put(key,e);
    }

    /**
     * Get the FormElement for a given field name. If no field has that name,
     * the element whose description matches is returned, unless more than one
     * element matches, in which case null is returned.
     * @param key the field name to look up
     */
    public FormElement getElement(String key) {
        FormElement e = null;
        boolean duptest = false;
        e = (FormElement)getElementDictionary().getDictionary(key);
        if(e==null) {
            for(DictionaryIterator i=getElementDictionary().entries();i.next();) {
                FormElement e2 = (FormElement)i.getObject();
                if(key.equals(e2.getDescription())) {
                    if(e!=null) { duptest=true; }
                    e = e2;
                }                
            }
        }
        if(duptest) { e=null; } // we found it - but can't guarantee we've found the right one
        return e;
    }

    /**
     * @see Map#remove
     */
    public FormElement removeElement(String key) {
        return getElements().remove(key);
    }

    /**
     * Rename a form element.
     * @param fromName the current name of the field
     * @param toName the new name of the field
     */
    public void renameElement(String fromName, String toName) {
        getPDF().assertModifiable(s[50]);
        getPDF().assertModifiable(s[49]);
        getElementDictionary().rename(fromName,toName);
    }

    /**
     * Provide new names for all the elements in the form, by adding a prefix and
     * a suffix to the existing names. This can be used to make elements unique, or to give a bunch of
     * elements a common prefix.
     * @param prefix the prefix for the field names
     * @param suffix the suffix for the field names
     */
    public void renameAllElements(String prefix, String suffix) {
        if(prefix==null) { prefix=""; } 
        if(suffix==null) { suffix=""; }
        PDFDictionary dict = getElementDictionary();
        for(String key : dict.keySet()) {
            dict.rename(key,prefix+key+suffix);
        }
    }

    /** Remove all the elements from the Form.
     */
    public void clear() {
        getElementDictionary().clear();
        getPDF().getBasicOutputProfile().clearFeature(OutputProfile.Feature.Form);
        getPDF().getBasicOutputProfile().clearFeature(OutputProfile.Feature.DigitallySigned);
    }

    /**
     * For a FormElement that was obtained from this Form, return the fully qualified name
     * of the FormElement in the form, including all the names of any parent fields, or
     * null if the element is not in this form.
     * @param e the FormElement
     */
    public String getName(FormElement e) {
        for(DictionaryIterator i = getElementDictionary().entries();i.next();) {
            if(i.getObject()==e) return i.getKey();
        }
        return null;
    }

    /** 
     * Set the style used to draw the background of form elements.
     * @param style The style to use.
     * @exception IllegalArgumentException if the fill color is non-null and not a supported colour.
     */
    public void setBackgroundStyle(PDFStyle style) {
        if(style.getFillColor()!=null && (!PDFStyle.isSupportedColor(style.getFillColor()))) {
            throw new IllegalArgumentException(s[21]);
        }
        backgroundStyle=style;
    }
    
    /** 
     * Set the default style used to draw text in form elements.
     * @exception IllegalArgumentException if the fill color is null or not a supported colour,
     * or if the style has no font.
     */    
    public void setTextStyle(PDFStyle style) {
        if(style.getFillColor()==null || (!PDFStyle.isSupportedColor(style.getFillColor()))) {
            throw new IllegalArgumentException(s[0]);
        }
        if(style.getFont()==null) {
            throw new IllegalArgumentException(s[1]);
        }
        textStyle = new PDFStyle(style);
        textStyle.setFont(cacheFont(style.getFont()),style.getFontSize());
    }

    PDFStyle getBackgroundStyle() {
        return backgroundStyle;
    }
    
    PDFStyle getTextStyle2() { return textStyle; }

    // Returns the shared cached copy of the given font
    static final synchronized PDFFont cacheFont(PDFFont font) {
        PDFFont cached = font;
        if(font instanceof StandardFont) {
            int cid = ((StandardFont)font).getFontIndex();
            cached = standardFonts[cid];
            if(cached==null) {
                cached = standardFonts[cid] = font.getUnderlyingFont();
            }
        } else {
            cached = (PDFFont)fontCache.get(font);
            if(cached==null) {
                cached = font.getUnderlyingFont();
                if(cached!=font) {
                    fontCache.put(font,cached);
                }
            }
        }
        return cached;
    }
    
    PDFObject copy() {
        Form f = (Form)super.copy();
        if(textStyle!=null) {
            textStyle = new PDFStyle(textStyle);
        }
        return f;
    }
    
    void collectFonts() { 
        for(Iterator i = getElements().values().iterator();i.hasNext();) {
            PDFDictionary fdr = getOrCreateDictionary(s[28]).getOrCreateDictionary(s[48]);
            FormElement e = (FormElement)i.next();
            PDFFont font = e.resolveStyle().getFont();
            if(font!=null) {
                getPDF().getResources().addResource(fdr.put(font.getPostScriptName(),font),font);
            }
            List annotations = e.getAnnotations();
            for(int j=0;j<annotations.size();j++) {
                font = e.getAnnotation(j).getTextStyle().getFont();
                if(font!=null) {
                    getPDF().getResources().addResource(fdr.put(font.getPostScriptName(),font),font);
                }
            }
            PDFDictionary edr = e.getDictionary(s[28]);
            if(edr!=null && edr!=getDictionary(s[28])) {
                edr.remove(s[2]);
            }
        }
    }
    
    void prerender(FontResources fr) {
        PDFDictionary dict = getElementDictionary();
        if(dict.size()==0 && !hasXFA()) {
            remove(s[23]);
            remove(s[26]);
            remove(s[30]);
            remove(s[28]);
        } else {
            TextEncoding encoding = (hasXFA() || isXFAInherited()) ? TextEncoding.UCSALWAYS : TextEncoding.UCS;
            // Switch to UCSALWAYS if any field name encodes to the same bytes under both encodings
            for(DictionaryIterator i = dict.entries();encoding==TextEncoding.UCS && i.next();) {
                String key = i.getKey();
                if(Arrays.equals(new PDFString(key,TextEncoding.UCS).getBytes(),new PDFString(key,TextEncoding.UCSALWAYS).getBytes())) {
                    encoding=TextEncoding.UCSALWAYS;
                }
            }
            int sigflags = 0;
            PDFStyle.writeFormStyle(this,textStyle);
            if(has(s[23])==false) {
                put(s[23],new PDFArray(dict.size()));
            }
            for(DictionaryIterator i = dict.entries();i.next();) {
                String name = i.getKey();
                FormElement e = (FormElement)i.getObject();
                PDFArray fields = getArray(s[23]);
                PDFDictionary parent = null;
                int dotpos;
                while((dotpos=name.indexOf('.'))>0) {
                    PDFDictionary pe = null;
                    String pname = name.substring(0,dotpos);
                    for(int j=0;pe==null && j<fields.size();j++) {
                        pe = fields.getDictionary(j);
                        if(! pe.getString("").decode(encoding).equals(pname)) {
                            pe = null;
                        }
                    }
                    if(pe==null) {
                        pe = new PDFDictionary();
                        pe.makeIndirect();
                        PDFString ps = new PDFString(pname,encoding);
                        ps.setUnicode(encoding==TextEncoding.UCSALWAYS);
                        pe.put("",ps);
                        pe.put(s[27],new PDFArray(4));
                        fields.add(pe);
                    }
                    if(parent!=null && pe.getDictionary(s[25])!=parent) {                    
                        pe.put(s[25],parent);
                    }
                    name = name.substring(dotpos+1);
                    parent = pe;
                    fields = pe.getArray(s[27]);
                }
                if(e.getDictionary(s[25])!=parent) {
                    e.put(s[25],parent);
                }
                if(!e.has("") || !(e.getString("").decode(encoding).equals(name))) {
                    PDFString ps = new PDFString(name,encoding);
                    ps.setUnicode(encoding==TextEncoding.UCSALWAYS);
                    e.put("",ps);
                }
                if(!fields.contains(e)) {
                    fields.add(e);
                }
                if(e instanceof FormSignature) { 
                    if(sigflags==0) { sigflags=1; }
                    if(((FormSignature)e).getState()==1) {
                        sigflags=3;
                    }
                }
            }
            put(s[26],new PDFNumber(sigflags));
            
            if(has(s[28])==false) {
                put(s[28],new PDFDictionary());
            }
            
            // Collect every element that has an OTHERCHANGE action
            PDFArray calcorder = new PDFArray(4);
            for(FormElement e: getElements().values()) {
                if(e.getAction(Event.OTHERCHANGE)!=null) {
                    calcorder.add(e);
                }                
            }
            if(calcorder.size()>0) {
                put(s[29],calcorder);
            } else {
                remove(s[29]);
            }
        }
        if(xfaDocument!=null) {
            PDFArray xfa = getArray(s[17]);
            for(int i=0;i<xfa.size();i+=2) {
                if( xfa.getString(i).decode(TextEncoding.PDF_2).equals(s[9]) ) {
                    xfa.set(i+1, xfaDocument.toStream());
                }
            }
        }
    }

    FormSignature getSignedSignature() {
        for(DictionaryIterator i = getElementDictionary().entries();i.next();) {
            FormElement e = (FormElement)i.getObject();
            if(e instanceof FormSignature && ((FormSignature)e).getState()==1) {
                return (FormSignature)e;
            }
        }
        return null;
    }
    
    boolean hasUnsignedSignature() {
        for(DictionaryIterator i = getElementDictionary().entries();i.next();) {
            FormElement e = (FormElement)i.getObject();
            if(e instanceof FormSignature && ((FormSignature)e).getState()==0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flatten this Form object. Fonts used by the form are subset where possible,
     * every FormElement is flattened, and the elements are removed from the form.
     */
    public void flatten() {
        if(!has(s[28])) {
            collectFonts();
        }
        subsetFonts();
        for(DictionaryIterator i = getElementDictionary().entries();i.next();) {
            FormElement e = (FormElement)i.getObject();
            e.put("", new PDFString(s[38],TextEncoding.UCS));
            e.flatten();
            e.remove("");
            i.remove();
        }
        getPDF().getBasicOutputProfile().clearFeature(OutputProfile.Feature.Form);
        getPDF().getBasicOutputProfile().clearFeature(OutputProfile.Feature.DigitallySigned);
    }

    /**
     * Returns true if this form is an XFA Form
     */
    boolean hasXFA() {
        return has(s[17]);
    }

    private boolean isXFAInherited() {
        return isInherited(s[17]);
    }

    /**
     * If this Form is an XFA, get the XFADocument for it.
     * @return the XFADocument for the form, if possible
     */
    XFADocument getXFADocument() {
        if(xfaDocument==null && hasXFA()) {
            if(PDF.xfaSupported) {
                try {
                    xfaDocument = new XFADocument(this);
                } catch(Exception e) {
                    PDF.warningException(s[5], s[6], e);
                }            
            } else {
                PDF.warning(s[5], s[4]);
            }
        }
        return xfaDocument;
    }

    /**
     * Remove the XFA document from this object.
     */
    public void removeXFA() {
        if(hasXFA()) {
            putInternal(s[17],remove(s[17]));
            xfaDocument=null;
        }
    }

    /**
     * Returns an individual XFA element, or null if it does not exist.
     * To get the entire XFA, pass in null
     * @param name the part of the XFA being requested, or null to get a merged copy of all the elements in the order they appear
     */
    public InputStream getXFAElement(String name) {
        InputStream in = null;
        PDFArray xfa = getArray(s[17]);
        if(xfa!=null) {
            if(name==null) {
                Vector v = new Vector(xfa.size()/2);
                for(int i=1;i<xfa.size();i+=2) {
                   v.add(open(xfa.getStream(i)));
                }
                in = new SequenceInputStream(v.elements());
            } else {
                for(int i=0;in==null && i<xfa.size();i+=2) {
                    if(xfa.getString(i).decode(TextEncoding.PDF_2).equals(name)) {
                        in = open(xfa.getStream(i+1));
                        if(i!=0 && i!=xfa.size()-2 && xfa.size()>1) {
                            // Prepend the "<?...>" declaration from the first packet, if it has one
                            try {
                                InputStream title = xfa.getStream(1).getInputStream();
                                if(title!=null && title.read()=='<' && title.read()=='?') {
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    out.write('<');
                                    out.write('?');
                                    int c;
                                    while((c=title.read())!='>' && c>=0) {
                                        out.write(c);
                                    }
                                    if(c=='>') {
                                        out.write(c);
                                        out.write('\n');
                                        in = new SequenceInputStream(new ByteArrayInputStream(out.toByteArray()),in);
                                    }
                                }
                                if(title!=null) title.close();
                            } catch(IOException e) {}
                        }
                    }
                }
            }
        }
        return in;
    }
        
    // The decoded data of a stream of the XFA
    private static InputStream open(PDFStream stream) {
        try {
            return stream.getInputStream();
        } catch(IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    /**
     * Convenience method that updates just the data section of the XFA with 
     * new data. The data must be valid XML, supplied as a string.
     * @param data the new data to be placed in the datasets element of the XFA
     * @exception IllegalStateException if this Form does not have an XFA
     */
    public void setXFADatasets(String data) throws SAXException {
        if(hasXFA()) {
            try {
                getXFADocument().setDatasets(new InputSource(new StringReader(data)));
            } catch(Exception e) {
                throw PDFObject.wrapException(e);
            }
        } else {
            throw new IllegalStateException(s[11]);
        }        
    }

    /**
     * Replace an element in the XFA with a new one. The XML is written using the
     * character encoding found in the first part of the XFA.
     * @param name the part of the XFA being set
     * @param xml the XML to insert
     * @exception IllegalArgumentException if no part of the XFA has that name, or the encoding is not supported
     * @exception IllegalStateException if this Form does not have an XFA
     */
    public void setXFAElement(String name, String xml) throws SAXException {
        if(hasXFA()) {
            if(name.equals(s[9])) {
                setXFADatasets(xml);
            } else {
                if(xml.startsWith(s[10])) {
                    xml = xml.substring(xml.indexOf(s[19])+2).trim();
                }
                PDFArray xfa = getArray(s[17]);
                boolean found = false;
                for(int i=0;i<xfa.size();i+=2) {
                    if( xfa.getString(i).decode(TextEncoding.PDF_2).equals(name) ) {
                        PDFStream title = new PDFStream();
                        String enc = s[14];
                        try {
                            Reader r = new InputStreamReader(xfa.getStream(1).getInputStream(),s[16]);
                            StringWriter sw = new StringWriter();
                            int c;
                            while((c=r.read())>=0) {
                                sw.write(c);
                            }
                            sw.close();
                            r.close();
                            enc = sw.toString();
                            if(enc.indexOf(s[20])<0 && enc.indexOf(s[13])<0) {
                                enc = s[14];
                            } else {
                                enc = enc.substring(enc.indexOf(s[18])+10);
                                enc = enc.substring(0,enc.indexOf(""));
                            }
                        } catch(Exception e) {}
                        try {
                            PDFStreamWriter sw = new PDFStreamWriter(title);
                            Writer w = new OutputStreamWriter(sw.getOutputStream(),enc);
                            w.write(xml);
                            w.close();
                            sw.finish();
                        } catch(UnsupportedEncodingException e) {
                            throw new IllegalArgumentException(s[7]+enc+s[12]);
                        } catch(CharConversionException e) {
                            throw PDFObject.wrapException(s[8]+enc+"",e);
                        } catch(IOException e) {
                            throw PDFObject.wrapException(e);
                        }
                        xfa.set(i+1, title);
                        found = true;
                    }
                }
                if(!found) {
                    throw new IllegalArgumentException(s[15]+name+""); 
                }
            }            
        } else {
            throw new IllegalStateException(s[11]);
        }        
    }
    
    void normalizeElements() {
        PDFArray a = getArray(s[23]);
        for(int i=0;a!=null&&i<a.size();i++) {
            if(a.get(i) instanceof PDFDictionary) {
                PDFDictionary e = a.getDictionary(i);
                if(e.has(s[25])) {
                    PDF.warning(s[22], s[24]+describe(e));
                    a.set(i, PDFObject.NULL);
                }
            }
        }
        registerElements(getElementDictionary(), getArray(s[23]), "", 0);
        PDFStyle style = PDFStyle.readFormStyle(this);
        if(style!=null) {
            textStyle = style;
        }
    }

    // Name an object in a warning: the number it was read under, or else its type
    private String describe(PDFObject o) {
        ObjectLocator.ParseLocation loc = getPDF().getObjectLocator().getLocation(o);
        return loc!=null ? loc.toString() : o.getClass().getSimpleName();
    }

    // Walks an array of field dictionaries recursively and registers each
    // form element found under its full name
    private void registerElements(PDFDictionary elements, PDFArray kids, String name, int depth) {
        for(int i=0;kids!=null && i<kids.size(); i++) {
            if(kids.get(i) instanceof PDFDictionary) {
                PDFDictionary kid = kids.getDictionary(i);
                String kidname = name;
                if(kid.has("")) kidname += ""+kid.getString("").decode(TextEncoding.UCS);
                if(kid instanceof FormElement) {
                    if(kidname.length()<2) {
                        PDF.warning(s[32], s[36]);
                        kids.set(i,PDFObject.NULL);
                    } else {
                        elements.put(kidname.substring(1),kid);
                        ((FormElement)kid).setForm(this);
                        ((FormElement)kid).initialize();
                        List annotations = ((FormElement)kid).getAnnotations();
                        for(int j=0;j<annotations.size();j++) {
                            if(annotations.get(j) instanceof WidgetAnnotation) {
                                ((WidgetAnnotation)annotations.get(j)).loadStyleFromDictionary();
                            }
                        }
                    }
                } else if(kid instanceof WidgetAnnotation) {
                    if(kid.getDictionary(s[25]) instanceof FormElement) {
                        if(kidname.length()<2) {
                            PDF.warning(s[37], s[35]);
                            kids.set(i,PDFObject.NULL);
                        } else {
                            elements.put(kidname.substring(1),kid.getDictionary(s[25]));
                        }
                    } else {
                        PDF.warning(s[34], s[33]+kid+s[31]+kidname);
                    }
                    ((WidgetAnnotation)kid).loadStyleFromDictionary();
                } else if(kid.has(s[27])) {
                    registerElements(elements, kid.getArray(s[27]), kidname, depth+2);
                }
            }
        }
    }
    
    // Collect the embedded fonts of text and choice fields, drop any that the
    // pages also use, and replace the rest with new OpenTypeFont copies wherever
    // the form refers to them. OpenTypeFonts that are not yet subset are marked for subsetting.
    void subsetFonts() {
        Map fonts = new HashMap();
        DictionaryIterator fields = getElementDictionary().entries();
        while(fields.next()) {
            FormElement o = (FormElement)fields.getObject();
            if(o instanceof FormText || o instanceof FormChoice) {
                List annots = o.getAnnotations();
                for(int i=0;i<annots.size();i++) {
                    PDFFont f = ((WidgetAnnotation)annots.get(i)).getTextStyle().getFont();
                    if(f instanceof NonSubsettableFont && (f.has(s[44]) && f.getArray(s[44]).getDictionary(0).getDictionary(s[40]).has(s[46]) || f.has(s[40]) && f.getDictionary(s[40]).has(s[46]))) {
                        fonts.put(f, null);
                    } else if(f instanceof OpenTypeFont && !((OpenTypeFont)f).isSubset()) { 
                        ((OpenTypeFont)f).setSubset(true);
                        o.markDirty();
                    }
                }
            }
        }
        Stack stack = new Stack();
        Set seen = new HashSet();
        stack.addAll(getPDF().getPages());        
        while(!stack.isEmpty() && !fonts.isEmpty()) {
            PDFObject o = (PDFObject)stack.pop();
            seen.add(o);
            PDFDictionary inner = ((o instanceof PDFDictionary) ? (PDFDictionary)o : ((PDFStream)o).getDictionary()).getDictionary(s[47]);
            PDFDictionary dict = inner!=null ? inner.getDictionary(s[48]) : null;
            if(dict!=null) {
                for(DictionaryIterator j = dict.entries();j.next();) {
                    fonts.remove(j.getObject());
                }
            }
            if(!fonts.isEmpty()) {
                PDFDictionary nested = inner!=null ? inner.getDictionary(s[45]) : null;
                if(nested!=null) {
                    for(DictionaryIterator j = nested.entries();j.next();) {
                        o = j.getObject();
                        if(!seen.contains(o)) {
                            stack.add(o);
                        }
                    }
                }
            }
        }
        
        if(!fonts.isEmpty()) {
            for(Iterator i = fonts.entrySet().iterator();i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                PDFFont f = (PDFFont)entry.getKey();
                PDFStream fontfile = f.has(s[43]) ? f.getArray(s[44]).getDictionary(0).getDictionary(s[40]).getStream(s[46]) : f.getDictionary(s[40]).getStream(s[46]);
                InputStream fontin = null;
                try {
                    fontin = fontfile.getInputStream();
                    entry.setValue(new OpenTypeFont(fontin,f.has(s[43]) ? 2 : 1));
                } catch(Exception e) {
                    // fonts that cannot be loaded are left unchanged
                } finally {
                    if(fontin!=null) try { fontin.close(); } catch(Exception e) {};
                }
            }
            PDFDictionary dict = has(s[28])?getDictionary(s[28]).getDictionary(s[48]):null;
            if(dict!=null) {
                for(DictionaryIterator j = dict.entries();j.next();) {
                    PDFFont newf = (PDFFont)fonts.get(j.getObject());
                    if(newf!=null) {
                        j.setValue(newf);
                    }
                }
            }
            for(DictionaryIterator j = getElementDictionary().entries();j.next();) {
                FormElement e = (FormElement)j.getObject();
                List annots = e.getAnnotations();
                for(int i=0;i<annots.size();i++) {
                    WidgetAnnotation a = (WidgetAnnotation)annots.get(i);
                    PDFStyle style = a.getTextStyle();
                    PDFFont newf = style==null ? null : (PDFFont)fonts.get(style.getFont());
                    if(newf!=null) {
                        style.setFont(newf,style.getFontSize());
                        e.markDirty();
                    }
                    if(a.has(s[41])) {
                        PDFStream ap;
                        if(a.getDictionary(s[41]).getRaw("") instanceof PDFDictionary) {
                            PDFName va = a.getName(s[39]);
                            ap = a.getDictionary(s[41]).getDictionary("").getStream(va!=null ? va.getValue() : s[42]);
                        } else {
                            ap = a.getDictionary(s[41]).getStream("");
                        }
                        dict = ap!=null && ap.getDictionary().has(s[47]) ? ap.getDictionary().getDictionary(s[47]).getDictionary(s[48]) : null;
                        if(dict!=null) {
                            for(DictionaryIterator k = dict.entries();k.next();) {
                                newf = (PDFFont)fonts.get(k.getObject());
                                if(newf!=null) {
                                    k.setValue(newf);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        if(c.length<2) {
            c[0] ^= 0x0f;    
        }
        return c;
    }

    private static String decodeString(char[] c) {
        for(int i=0,k=c.length;i<k;i++) {
            int d;
            switch(i%5) {
                case 0: d = 0x19; break;
                case 1: d = 0x7e; break;
                case 2: d = 0x5b; break;
                case 3: d = 0x22; break;
                default: d = 0x0f;  break;
            }
            c[i] ^= d;    
        }
        return new String(c).intern();
    }

    private static final String[] s = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

}
