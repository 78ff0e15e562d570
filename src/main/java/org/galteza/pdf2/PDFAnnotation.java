package org.galteza.pdf2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.galteza.util.SimpleAffineTransform;

/**
 * The base class for all annotations on a page.
 * @see PDFPage#getAnnotations
 */
public class PDFAnnotation extends PDFDictionary 
{
    private boolean rebuildRequired;

    protected PDFAnnotation(PDFDictionary pdfannotation)
    {
        super(pdfannotation, strings[38]);
    }
    
    protected PDFAnnotation(String type)
    {
        super(strings[38]);
        put(strings[1],new PDFName(type));
        initialize();
        setVisibilityFlags(true, true);
        ensureUniqueID();
        if (!type.equals(strings[41]) && !type.equals(strings[36]) && !type.equals(strings[25]) && !type.equals(strings[37]) && !type.equals(strings[40]) && !type.equals(strings[31]) && !type.equals(strings[35]) && !type.equals(strings[39]) && !type.equals(strings[42]))
            setCreationDate(Calendar.getInstance());
    }

    /**
     * Returns the type of this annotation.
     */
    public String getType()
    {
        return getName(strings[1]).getValue();
    }
    
    // Returns true if the type allows the "editable" elements of an annotation (ie subject, author, opacity etc) to be set
    private boolean isEditableType()
    {
        String type = getType();
        return !type.equals(strings[41]) && !type.equals(strings[36]) && !type.equals(strings[25]) && !type.equals(strings[37]) && !type.equals(strings[40]) && !type.equals(strings[31]) && !type.equals(strings[35]) && !type.equals(strings[39]) && !type.equals(strings[42]);
    }
    
    /**
     * Set the bounds of this annotation, in the coordinate system of its page.
     * The coordinates are transformed to PDF coordinates and stored in normalized order.
     * @see #getPage
     */
    public void setRectangle(float x1, float y1, float x2, float y2)
    {
        PDFPage page = this.getPage();
        SimpleAffineTransform transform = page == null ? null : page.getUserToPdfTransform();
        if (transform == null) transform = new SimpleAffineTransform();
        float rx1 = transform.cx(x1, y1);
        float ry1 = transform.cy(x1, y1);
        float rx2 = transform.cx(x2, y2);
        float ry2 = transform.cy(x2, y2);
        if (rx2<rx1) 
        { 
            float tmp = rx2; 
            rx2 = rx1; 
            rx1=tmp; 
        }
        if (ry2<ry1) 
        { 
            float tmp = ry2; 
            ry2 = ry1; 
            ry1=tmp; 
        }
        PDFArray rect = getArray(strings[43]);
        if (rect != null)
        {
            float ox1 = rect.getNumber(0).floatValue();
            float oy1 = rect.getNumber(1).floatValue();
            float ox2 = rect.getNumber(2).floatValue();
            float oy2 = rect.getNumber(3).floatValue();
            if (Math.abs((ox2-ox1)-(rx2-rx1))>0.1 || Math.abs((oy2-oy1)-(ry2-ry1))>0.1)
                setRebuildRequired(true);
        }
        else
        {
            setRebuildRequired(true);
        }
        put(strings[43], new PDFArray(rx1,ry1,rx2,ry2));
        if (getPage()!=null) this.prepareForOutput(getPage().getFontResources());
    }
    
    /**
     * Record the features used by this annotation in the specified profile.
     * @param profile the <code>OutputProfile</code> that will be used to inspect the annotation
     */
    /* package */ void collectFeatures(OutputProfile profile)
    {
        String type = getType();
        PDFPage page = getPage();
        profile.addFeature(OutputProfile.Feature.Annotations);
        boolean inpage = false;
        // Is it even present in the page
        if (!type.equals(strings[35]) && !type.equals(strings[31])) {
            float[] crop = page.getBox(strings[23]);
            if (crop == null) crop = page.getBox(strings[28]);
            if (crop == null) crop = page.getBox(strings[26]);
            if (crop == null) crop = page.getBox(strings[27]);
            if (crop == null) crop = page.getBox(strings[34]);
            if (crop != null) {
                float[] box = (this instanceof AnnotationNote) ? getNormalizedRectangle() : getRectangle();
                if (box != null && box[2]>crop[0] && box[0]<crop[2] && box[3]>crop[1] && box[1]<crop[3])
                    inpage = true;
            }
        }
        if (inpage)
        {
            profile.addFeature(OutputProfile.Feature.AnnotationsInPage);
        }
        if (!this.has(""))
        {
            profile.addFeature(OutputProfile.Feature.AnnotationPrintFlagNotSet);
            if (this instanceof AnnotationText)
            {
                profile.addFeature(OutputProfile.Feature.AnnotationTextNoZoomFlagNotSet);
                profile.addFeature(OutputProfile.Feature.AnnotationTextNoRotateFlagNotSet);
            }
        }
        else
        {
            if (getFlag(1))
                profile.addFeature(OutputProfile.Feature.AnnotationInvisibleFlagSet);
            if (getFlag(2))
                profile.addFeature(OutputProfile.Feature.AnnotationHiddenFlagSet);
            if (!getFlag(3))
                profile.addFeature(OutputProfile.Feature.AnnotationPrintFlagNotSet);
            if (getFlag(6))
                profile.addFeature(OutputProfile.Feature.AnnotationNoViewFlagSet);
            if (this instanceof AnnotationText)
            {
                if (!getFlag(4))
                    profile.addFeature(OutputProfile.Feature.AnnotationTextNoZoomFlagNotSet);
                if (!getFlag(5))
                    profile.addFeature(OutputProfile.Feature.AnnotationTextNoRotateFlagNotSet);
            }
        }
        if (has(strings[19])) {
            PDFDictionary appearances = getDictionary(strings[19]);
            if (appearances.has("") || appearances.has("")) {
                profile.addFeature(OutputProfile.Feature.AnnotationWithMultipleAppearances);
            }
        }
        if (getOpacity() != 100) {
            profile.addFeature(OutputProfile.Feature.AnnotationTransparency);
        }
        if (this instanceof AnnotationFile)
        {
            profile.addFeature(OutputProfile.Feature.EmbeddedFiles);
        }
        else if (this instanceof WidgetAnnotation)
        {
            profile.addFeature(OutputProfile.Feature.InteractiveForms);
            for (int i=0;i<Event.ALL.length;i++)
            {
                PDFAction action = ((WidgetAnnotation)this).getAction(Event.ALL[i]);
                if (action != null)
                {
                    action.updateProfile(profile);
                    profile.addFeature(OutputProfile.Feature.Actions);
                    profile.addFeature(OutputProfile.Feature.InteractiveForms);
                }
                if (((WidgetAnnotation)this).has(strings[29]) && !((WidgetAnnotation)this).getDictionary(strings[29]).isEmpty())
                    profile.addFeature(OutputProfile.Feature.AdditionalActions);
            }
        }
        else if (this instanceof AnnotationLink)
        {
            PDFAction action = ((AnnotationLink)this).getAction();
            if (action != null)
            {
                profile.addFeature(OutputProfile.Feature.Actions);
                action.updateProfile(profile);
            }
        }
        else if (type.equals(strings[25])) {
            profile.addFeature(OutputProfile.Feature.AnnotationMovie);
        }
        else if (type.equals(strings[32])) {
            profile.addFeature(OutputProfile.Feature.AnnotationSound);
        }
        else if (type.equals(strings[35])) {
            PDFArray array = getArray(strings[30]);
            if (array!=null && array.size()>0) {
                profile.addFeature(OutputProfile.Feature.BadTrapNetAnnotation);
            } else {
                PDFStream stream = getDictionary(strings[19]).getStream("");
                if (stream!=null && stream.getDictionary().getName(strings[33])!=null && !stream.getDictionary().getName(strings[33]).equals(strings[24])) {
                    profile.addFeature(OutputProfile.Feature.BadTrapNetAnnotation);
                }
            }
        }
    }
    
    /**
     * Get the <code>PopupAnnotation</code> associated with this annotation, if any.
     */
    public PopupAnnotation getPopup()
    {
        return (PopupAnnotation)getDictionary(strings[36]);
    }
    
    private float[] getNormalizedRectangle()
    {
        PDFArray rect = getArray(strings[43]);
        if (rect == null) return null;
        PDFPage page = getPage();
        SimpleAffineTransform transform = page == null ? null : page.getPdfToUserTransform();
        if (transform == null) transform = new SimpleAffineTransform();
        float x1 = rect.getNumber(0).floatValue(), y1 = rect.getNumber(1).floatValue(), x2 = rect.getNumber(2).floatValue(), y2 = rect.getNumber(3).floatValue();
        float[] r = new float[] { transform.cx(x1,y1), transform.cy(x1,y1), transform.cx(x2,y2), transform.cy(x2,y2) };
        if (r[0]>r[2]) { float tmp=r[0]; r[0]=r[2]; r[2]=tmp; }
        if (r[1]>r[3]) { float tmp=r[1]; r[1]=r[3]; r[3]=tmp; }
        return r;
    }
    
    /**
     * Gets the bounds of this annotation, in the coordinate system of its page.
     * @return the bounds, or <code>null</code> if none are set
     * @see #getPage
     */
    public float[] getRectangle()
    {
        return getNormalizedRectangle();
    }
    
    /**
     * Gets the PDF this annotation belongs to: the PDF of its page, or null if it is on no page.
     */
    PDF getPDF()
    {
        PDFPage page = getPage();
        return page == null ? null : page.getPDF();
    }

    /**
     * Gets the PDFPage this annotation is contained in, or null if not a page
     * annotation.
     */
    public PDFPage getPage() { return (PDFPage)getDictionary(""); }
    
    /**
     * Sets the PDFPage this annotation is contained in. This method should
     * generally only be called to remove the annotation from a page, or to move
     * it
     */
    public void setPage(PDFPage page)
    {
        if (page != this.getPage()) 
        {
            if (this.getPage()!=null) this.getPage().getAnnotations().remove(this);
            if (page != null) 
            {
                page.getAnnotations().add(this);
                prepareForOutput(page.getFontResources());
            }
        }
        setRebuildRequired(true);
    }
    
    /**
     * Set whether this annotation is visible, keeping its printable setting.
     */    
    public void setVisible(boolean vis) 
    { 
        setVisibilityFlags(vis,isPrintable()); 
    }

    /**
     * Set whether this annotation is printed, keeping its visible setting.
     */    
    public void setPrintable(boolean print) 
    { 
        setVisibilityFlags(isVisible(),print); 
    }
    
    private void setVisibilityFlags(boolean vis, boolean print)
    {
        if (vis && print) 
        {
            setFlag(2,false); // Hidden
            setFlag(3,true);  // Print
            setFlag(6,false);  // NoView
        } 
        else if (!vis && !print) 
        {
            setFlag(2,true); // Hidden
            setFlag(3,true);  // Print
            setFlag(6,false);  // NoView        
        } 
        else if (vis && !print) 
        {
            setFlag(2,false); // Hidden
            setFlag(3,false);  // Print
            setFlag(6,false);  // NoView                
        } 
        else if (!vis && print) 
        {
            setFlag(2,false); // Hidden
            setFlag(3,true);  // Print
            setFlag(6,true);  // NoView                
        }
    }
    
    /** Set whether this annotation should be read-only */
    public void setReadOnly(boolean set)
    { 
        setFlag(7, set);
    }
    
    /** Get whether this annotation should be visible, according to the "NoView" and "Hidden" flags */
    public boolean isVisible() 
    { 
        return !getFlag(2) && !getFlag(6); 
    }
    
    /** Get whether this annotation should be printed, according to the "Print" and "Hidden" flags */
    public boolean isPrintable() 
    { 
        return getFlag(3) && !getFlag(2); 
    }
    
    /** Get whether this annotation is read-only, according to the "ReadOnly" flag */
    public boolean isReadOnly() 
    { 
        return getFlag(7); 
    }
    
    /**
     * Set the modification date to now.
     */
    protected void touch()
    {
        setModifyDate(Calendar.getInstance());
    }
        
    /**
     * Get the date this annotation was last modified on, if any
     */
    public Calendar getModifyDate() { 
        PDFString date = getString("");
        return date == null ? null : PDFString.toCalendar(date.decode(TextEncoding.UCS));
    }

    /**
     * Set the last modification date of this annotation - this happens automatically
     * if any of the "trackable" properties are changed.
     */
    public void setModifyDate(Calendar cal) { put("", new PDFString(cal)); }

    /**
     * Get the original creation date of this annotation, if any.
     */
    public Calendar getCreationDate() { 
        PDFString date = getString(strings[17]);
        if (date==null) date = getString("");
        return date == null ? null : PDFString.toCalendar(date.decode(TextEncoding.UCS));
    }

    /**
     * Set the creation date of this annotation.
     */
    public void setCreationDate(Calendar cal) { put(strings[17], new PDFString(cal)); }

    /**
     * Set the subject of this annotation. Ignored for types that are not editable.
     */
    public void setSubject(String subject) 
    {
        if ("".equals(subject)) subject = null;
        if (!this.isEditableType()) 
        {
            // Do nothing
        } 
        else if (subject==null) 
        {
            if (getSubject()!=null) touch();
            remove(strings[44]);
        } 
        else 
        {
            if (!subject.equals(getSubject())) touch();
            put(strings[44], new PDFString(subject, TextEncoding.UCS));
        }
    }

    /**
     * Get the subject of this annotation
     * @see #setSubject
     */
    public String getSubject() 
    { 
        PDFString subject = getString(strings[44]);
        return subject==null ? null : subject.decode(TextEncoding.UCS); 
    }

    /**
     * Set the original PDFAnnotation that this annotation is replying to, if any
     */
    public void setInReplyTo(PDFAnnotation parent) 
    {
        if (isEditableType()) 
        {
            if (parent!=null) 
            {
                put(strings[16], parent);
                setPage(parent.getPage());
                touch();
            } 
            else 
            {
                if (getInReplyTo()!=null) touch();
                remove(strings[16]);
            }        
        }
    }

    /**
     * Get the original PDFAnnotation that this annotation is replying to, if any
     */
    public PDFAnnotation getInReplyTo() 
    {
        PDFObject p = get(strings[16]);
        return p instanceof PDFAnnotation ? (PDFAnnotation)p : null;
    }

    /**
     * Set the unique identifier for this annotation, or remove it if <code>null</code>.
     */
    public void setUniqueID(String id)
    {
        if ("".equals(id)) id = null;
        if (id==null) 
        {
            if (has(strings[48])) touch();
            remove(strings[48]);
        } 
        else 
        {
            if (!id.equals(getUniqueID())) touch();
            put(strings[48], new PDFString(id, TextEncoding.UCS));
        }
    }

    // Ensure the annotation has a unique ID
    private String ensureUniqueID()
    {
        if (getUniqueID()==null) 
        {
            char[] c = new char[23];
            for (int i=0;i<c.length;i++) 
            {
                int j = new Random().nextInt(52);
                c[i] = (char)(j<26 ? (j+65) : (j-26+97));
            }
            setUniqueID(new String(c));
        }
        return getUniqueID();
    }    

    /**
     * Get the unique identifier for this annotation, if any
     * @see #setUniqueID
     */
    public String getUniqueID()
    {
        PDFString id = getString(strings[48]);
        return id==null ? null : id.decode(TextEncoding.UCS); 
    }

    /**
     * Set the name of the author of this annotation, if any.
     * @see #setSubject(String)
     */
    public void setAuthor(String author) 
    {
        if ("".equals(author)) author = null;
        if (!this.isEditableType()) 
        {
            // Do nothing
        } 
        else if (author==null) 
        {
            if (getAuthor()!=null) touch();
            remove("");
        } 
        else 
        {
            if (!author.equals(getAuthor())) touch();
            put("", new PDFString(author, TextEncoding.UCS));
        }
    }

    /**
     * Get the name of the author of this annotation, if any
     * @see #setAuthor
     */
    public String getAuthor() 
    { 
        PDFString author = getString("");
        return author==null ? null : author.decode(TextEncoding.UCS);
    }

    /**
     * Set the contents of this annotation object
     * @see #getContents
     */
    public void setContents(String contents) 
    {
        if ("".equals(contents)) contents = null;
        if (contents==null) 
        {
            if (getContents()!=null) touch();
            remove(strings[20]);
        }
        else 
        {
            if (!contents.equals(getContents())) touch();
            put(strings[20], new PDFString(contents.replace('\n','\r'), TextEncoding.UCS));
        }
    }

    /**
     * Get the contents of this annotation object
     * @see #setContents
     */
    public String getContents() 
    {
        PDFString contents = getString(strings[20]);
        return contents==null ? null : contents.decode(TextEncoding.UCS).replace('\r','\n');
    }

    /**
     * Set the color of this annotation
     */
    public void setColor(Color color)
    {
        put("", new PDFArray(color));
        setRebuildRequired(true);
    }
    
    /**
     * Get the color used for this annotation
     * @return the color, or <code>null</code> if the annotation has no color
     */
    public Color getColor() 
    {
        Color c = null;
        if (has("")) 
        {
            PDFArray array = getArray("");
            float r = array.getNumber(0).floatValue();
            float g = array.getNumber(1).floatValue();
            float b = array.getNumber(2).floatValue();
            c = new Color(r,g,b);
        }
        return c;
    }

    /**
     * Set the opacity level of this annotation.
     * @param alpha a value between 0 (transparent) and 100 (opaque).
     */
    public void setOpacity(int alpha) 
    {
        if (alpha>100 || alpha<0) alpha=100;
        if (isEditableType() && alpha != this.getOpacity()) 
        {
            PDFObject opacity;
            if (alpha==100) 
            {
                opacity = PDFObject.NULL;
            } 
            else 
            {
                opacity = new PDFNumber(alpha/100F);
                if (getPDF()!=null) getPDF().getBasicOutputProfile().addFeature(OutputProfile.Feature.AnnotationTransparency);
            }
            put(strings[6], opacity);
            setRebuildRequired(true);
        }
    }
    
    /**
     * Set whether the appearance streams need to be rebuilt before the annotation is written.
     */
    protected void setRebuildRequired(boolean rebuildRequired)
    {
        this.rebuildRequired = rebuildRequired;
    }
    
    /**
     * Returns true if the appearance streams need to be rebuilt before the annotation is written.
     */
    /* package */ boolean isRebuildRequired()
    {
        return rebuildRequired;
    }
    
    /**
     * Rebuild the appearance streams of this annotation to match its current state.
     */
    public void rebuild()
    {
        updateAppearances();
    }

    /**
     * Update the appearance streams for this annotation
     */
    /* package */ void updateAppearances()
    {
        if (this.has(strings[19])) 
        {
            boolean trans = strings[18].equals(getType()) || this.getOpacity()!=100;
            PDFDictionary ap = this.getDictionary(strings[19]);
            for (String s: ap.keySet()) 
            {
                PDFObject o=ap.get(s);
                if (o instanceof PDFStream) {
                    PDFStream stream = transformAppearance((PDFStream)o, trans);
                    if (stream != o) ap.put(s, stream);
                } else if (o instanceof PDFDictionary) {
                    PDFDictionary apa=(PDFDictionary)o;
                    for (String s2 : apa.keySet()) {
                        PDFObject o2 = apa.get(s2);
                        if (o2 instanceof PDFStream) {
                            PDFStream stream = transformAppearance((PDFStream)o2, trans);
                            if (stream != o2) apa.put(s2, stream);
                        }
                    }
                }
            }
        }
        rebuildRequired = false;
    }

    // Wrap an appearance stream in one applying this annotation's opacity,
    // or unwrap a previously wrapped stream when no opacity is needed
    private PDFStream transformAppearance(PDFStream stream, boolean trans)
    {
        PDFDictionary PDFAnnotationgroup = stream.getDictionary().getDictionary(strings[4]);
        boolean ptf = PDFAnnotationgroup!=null 
            && PDFAnnotationgroup.getDictionary(strings[13])!=null 
            && PDFAnnotationgroup.getDictionary(strings[7])!=null 
            && PDFAnnotationgroup.getDictionary(strings[13]).has(strings[0]) 
            && PDFAnnotationgroup.getDictionary(strings[7]).has(strings[2]);
        if (trans) 
        {
            PDFNumber alpha = new PDFNumber(this.getOpacity()/100f);
            if (ptf) 
            {
                PDFDictionary ph = PDFAnnotationgroup.getDictionary(strings[7]).getDictionary(strings[2]);
                ph.put(strings[11], alpha);
                ph.put(strings[6], alpha);
            } 
            else
            {
                // Wrap the stream in a new one that applies the opacity
                PDFStream trans14 = new PDFStream();
                byte[] b = PDFObject.decodeHex(strings[10]);
                trans14.setData(b);
                trans14.getDictionary().put(strings[12], new PDFName(strings[13]));
                trans14.getDictionary().put(strings[1], new PDFName(strings[8]));
                trans14.getDictionary().put(strings[3], new PDFNumber(1));
                if (stream.getDictionary().has(strings[9]))
                    trans14.getDictionary().put(strings[9], stream.getDictionary().get(strings[9]));
                if (stream.getDictionary().has(strings[14]))
                    trans14.getDictionary().put(strings[14], stream.getDictionary().get(strings[14]));
                try {
                    stream.getDictionary().remove(strings[14]);
                } catch (UnsupportedOperationException e) {} // Ignored if the stream dictionary can't be modified
                PDFDictionary group = trans14.getDictionary().getOrCreateDictionary(strings[4]);
                group.getOrCreateDictionary(strings[13]).put(strings[0], stream);
                PDFDictionary pdictionary = new PDFDictionary();
                pdictionary.put(strings[11], alpha);
                pdictionary.put(strings[6], alpha);
                pdictionary.put(strings[5], PDFBoolean.FALSE);
                group.getOrCreateDictionary(strings[7]).put(strings[2], pdictionary);
                stream = trans14;
            }
        } 
        else 
        {
            if (ptf) 
            {
                PDFStream oldstream = PDFAnnotationgroup.getDictionary(strings[13]).getStream(strings[0]);
                if (stream.getDictionary().has(strings[14]))
                    oldstream.getDictionary().put(strings[14], stream.getDictionary().get(strings[14]));
                stream = oldstream;
            }
        }
        return stream;
    }    

    /**
     * Get the percentage opacity of this annotation.
     * @return a value between 0 (transparent) and 100 (opaque).
     */
    public int getOpacity()
    {
        if (has(strings[6]))
            return (int)(getNumber(strings[6]).floatValue()*100F);
        else
            return 100;
    }

    /**
     * Prepare the annotation for output: rebuild the appearances if required,
     * drop a reply link to another page and make sure a rectangle is set
     */
    /* package */ void prepareForOutput(FontResources fonts)
    {
        if (isRebuildRequired()) updateAppearances();
        PDFAnnotation in = getInReplyTo();
        if (in != null && in.getPage() != this.getPage())
        {
            setInReplyTo(null);
        }
        if (getRectangle() == null)
        {
            PDF.warning(strings[51], strings[52]+getPage().getPageNumber()+strings[49]);
            // A popup annotation takes the bounds of the annotation it refers to
            if (this instanceof PopupAnnotation)
            {
                float[] rect = ((PDFAnnotation)get(strings[50])).getRectangle();
                setRectangle(rect[0], rect[1], rect[2], rect[3]);
            }
            else
            {
                setRectangle(0,0,0,0);
            }
        }
    }
    
    /**
     * Set a boolean flag
     */
    protected final void setFlag(int bitNumber, boolean flag)
    {
        PDFNumber flags = this.getNumber("");
        int f = flags==null ? 0 : flags.intValue();
        int v = 1<<(bitNumber-1);
        if (flag) f |= v;
        else f &= ~v;
        PDFNumber PDFNumber = new PDFNumber(f);
        put("", PDFNumber);
        if (has(strings[36]))
            getDictionary(strings[36]).put("", PDFNumber);
    }

    /**
     * Get a boolean flag
     */
    protected final boolean getFlag(int bitNumber)
    {        
        PDFNumber flags = this.getNumber("");
        int f = flags==null ? 0 : flags.intValue();
        int v = 1<<(bitNumber-1);
        return (f&v)!=0;
    }

    /**
     * Add a hidden, non-printing Note (an AnnotationNote annotation) that reviews this annotation.
     * @param user the email address or name of the reviewer
     * @param status the review status, stored as the status of the note
     * @return the new note, or <code>null</code> if this annotation type can't be reviewed
     * @see AnnotationNote#getStatus
     */
    public AnnotationNote addReview(String user, String status)
    {
        if (isEditableType()) 
        {
            if (user == null) throw new IllegalArgumentException(strings[46]);
            AnnotationNote note = new AnnotationNote();
            note.setType(strings[45], getColor()==null ? Color.yellow : getColor());
            note.setPrintable(false);
            note.setVisible(false);
            note.setSubject(this.getSubject());
            note.setContents(status+strings[47]+user);
            note.setInReplyTo(this);
            note.setAuthor(user);
            note.setStatus(status);
            float[] rect = this.getRectangle();
            note.setRectangle(rect[0],rect[1],rect[2],rect[3]);
            if (note.getPage() != this.getPage()) this.getPage().getAnnotations().add(note);
            return note;
        } 
        else 
        {
            return null;
        }
    }
    
    /** Get all annotations marked as "in reply to" this annotation */
    public List getReplies()
    {
        List<PDFAnnotation> list = new ArrayList<PDFAnnotation>();
        List l = this.getPage().getAnnotations();
        for (int i=0;i<l.size();i++) 
        {
            PDFAnnotation a = (PDFAnnotation)l.get(i);
            if (a.getInReplyTo() == this) 
            {
                if (a instanceof AnnotationNote) 
                {
                    if (((AnnotationNote)a).getStatus()==null) list.add(a);
                } 
                else 
                {
                    list.add(a);
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    /** Get all annotations marked as "in reply to" anywhere in this annotation's entire review tree */
    public List getReviews()
    {
        List l = this.getPage().getAnnotations();
        List<PDFAnnotation> list = new ArrayList<PDFAnnotation>();
        list.add(this);

        PDFAnnotation test;
        boolean adding = true;
        while (adding) 
        {
            adding=false;
            for (int i=0;i<l.size();i++) {
                test = (PDFAnnotation)l.get(i);
                PDFAnnotation p = test.getInReplyTo();
                if (p!=null && test instanceof AnnotationNote && ((AnnotationNote)test).getStatus() != null) {
                    for (int j=0;j<list.size();j++) {
                        if (list.get(j) == p && !list.contains(test)) {
                            list.add(test);
                            adding=true;
                            break;
                        }
                    }
                }
            }
        }
        list.remove(0);
        return Collections.unmodifiableList(list);
    }
    
    /* package */ int getRotation() 
    {
        PDFNumber tmp = getNumber(strings[15]);
        return tmp==null ? 0 : tmp.intValue();
    }
    
    /* package */ void drawFormField(PDFCanvas canvas, boolean round, boolean over, PDFStyle style, int bits) 
    {
        float half;
        Color tmp;

        float w = canvas.getWidth();
        float h = canvas.getHeight();        
        int rot = (style.getFormFieldOrientation()+this.getPage().getPageOrientation())%360;
        float rad = Math.min(w,h)/2;
        
        // Border line width
        float two = style.getLineWeighting();
        
        if (rot==90 || rot==270) 
        {
            float t = w;
            w = h;
            h = t;
        }
        if (rot==90) 
        {
            canvas.getDictionary().put(strings[14], new PDFArray(0,1,-1,0,h,0));
        } 
        else if (rot==270) 
        {
            canvas.getDictionary().put(strings[14], new PDFArray(0,-1,1,0,0,w));
        } 
        else if (rot==180) 
        {
            canvas.getDictionary().put(strings[14], new PDFArray(-1,0,0,-1,w,h));
        } 
        else 
        {
            canvas.getDictionary().put(strings[14], new PDFArray(1,0,0,1,0,0));
        }
        canvas.getDictionary().put(strings[9], new PDFArray(0,0,w,h));
        
        PDFStyle pdstyle = new PDFStyle();
        pdstyle.setLineColor(null);
        
        int formstyle = style.getFormStyle();
        
        // Fill
        if (style.getFillColor()!=null) 
        {
            if (!over || formstyle==2 || formstyle==1) 
            {
                pdstyle.setFillColor(style.getFillColor());
            } 
            else 
            {
                pdstyle.setFillColor(((Color)style.getFillColor()).darker());
            }
            canvas.setStyle(pdstyle);
            if (round) 
            {
                canvas.drawCircle(w/2,h/2,rad);
            } 
            else 
            {
                canvas.drawRectangle(0,0,w,h);
            }
        }
        
        // Draw the 3D border for form styles 1 and 2
        if (formstyle==1 || formstyle==2) 
        {
            half = two+two;
            
            // Points of the two filled shapes forming the 3D border
            float[] xs1 = new float[]{two,two,w-two,w-two-two,half,half};
            float[] ys1 = new float[]{two,h-two,h-two,h-two-two,h-two-two,half};
            float[] xs2 = new float[]{w-two,w-two,two,half,w-two-two,w-two-two};
            float[] ys2 = new float[]{h-two,two,two,half,half,h-two-two};
            
            if (formstyle==1) 
            {
                tmp = over ? Color.white : Color.gray;
                Color c2 = over ? Color.black : new Color(192,192,192);
                
                // Draw the lightly-colored areas
                pdstyle.setFillColor(tmp);
                canvas.setStyle(pdstyle);
                if (round) 
                {
                    pdstyle.setLineColor(pdstyle.getFillColor());
                    pdstyle.setFillColor(null);
                    canvas.drawCircleArc(w/2,h/2,rad-two*1.5f,225f,45f);
                } 
                else 
                {
                    canvas.drawPolygon(xs1,ys1);
                }
                
                // Draw the darker areas, possibly in inverse state
                pdstyle.setFillColor(c2);
                canvas.setStyle(pdstyle);
                if (round) 
                {
                    pdstyle.setLineColor(pdstyle.getFillColor());
                    pdstyle.setFillColor(null);
                    canvas.drawCircleArc(w/2,h/2,rad-two*1.5f,45f,225f);
                } 
                else 
                {
                    canvas.drawPolygon(xs2,ys2);
                }
            } 
            else 
            {
                tmp = Color.white;
                Color c2 = (Color)style.getFillColor(); if (c2==null) c2 = Color.gray;
                c2 = c2.darker();

                if (over) {
                    Color t = tmp;
                    tmp = c2;
                    c2 = t;
                }
                
                // Draw the lightly-colored areas
                pdstyle.setFillColor(tmp);
                canvas.setStyle(pdstyle);
                if (round) 
                {
                    pdstyle.setLineColor(pdstyle.getFillColor());
                    pdstyle.setFillColor(null);
                    canvas.drawCircleArc(w/2,h/2,rad-two*1.5f,225f,45f);
                } 
                else 
                {
                    canvas.drawPolygon(xs1,ys1);
                }
                pdstyle.setFillColor(c2);
                canvas.setStyle(pdstyle);
                if (round) 
                {
                    pdstyle.setLineColor(pdstyle.getFillColor());
                    pdstyle.setFillColor(null);
                    canvas.drawCircleArc(w/2,h/2,rad-two*1.5f,45f,225f);
                } 
                else 
                {
                    canvas.drawPolygon(xs2,ys2);
                }
            }
        }

        // Draw border and gridlines if any
        if (style.getLineColor()!=null) 
        {
            pdstyle.setFillColor(null);
            pdstyle.setLineColor(style.getLineColor());
            pdstyle.setLineDash(style.getLineDashPattern(), style.getLineDashPhase());
            pdstyle.setLineWeighting(style.getLineWeighting());
            canvas.setStyle(pdstyle);
            half = style.getLineWeighting()/2;
            if (round) 
            {
                canvas.drawCircle(w/2,h/2,rad-half);
            } 
            else 
            {
                if (formstyle==3) 
                {
                    canvas.drawLine(half,half,w-half,half);
                } 
                else 
                {
                    canvas.drawRectangle(half,half,w-half,h-half);
                    if (formstyle!=2 && formstyle!=1 && bits>0) 
                    {
                        for (float xv=half; xv<w-half; xv+=((w-half-half)/bits)) 
                        {
                            canvas.drawLine(xv,half,xv,h-half);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns true if this annotation has an appearance defined for the specified state.
     * @param state the appearance state to check
     */
    public boolean hasAppearanceState(String state) 
    {
         PDFDictionary ap = getDictionary(strings[19]);
         PDFStream appstream = null;
         if (ap!=null) 
         {
             PDFObject as = ap.get(state);
             if (as instanceof PDFStream || as == null) 
             {
                 appstream = (PDFStream)as;
             } 
             else 
             {
                 PDFName name = getName(strings[22]);
                 if (name==null) name = new PDFName(strings[21]);
                 appstream = ((PDFDictionary)as).getStream(name.getValue());
             }
         }
         return appstream != null;
    }
    
    // Strings are stored XOR-mangled and decoded when the class is loaded
    
    private static char[] toCharArray(String s) 
    {
        char[] c = s.toCharArray();
        if (c.length<2) c[0] ^= '\110';
        return c;
    }
    
    private static String decodeString(char[] c) 
    {
        for (int i=0,j=c.length;i<j;i++) 
        {
            int k;
            switch(i%5) {
                case 1: k='\116'; break;
                case 2: k='\003'; break;
                case 3: k='\064'; break;
                case 4: k='\110'; break;
                default: k='\073'; break;
            }
            c[i]^=k;
        }
        return new String(c).intern();
    }

    private static final String[] strings = 
    {
        /*0:*/ decodeString(toCharArray("")), 
        /*1:*/ decodeString(toCharArray("")),
        /*2:*/ decodeString(toCharArray("")),
        /*3:*/ decodeString(toCharArray("")),
        /*4:*/ decodeString(toCharArray("")),
        /*5:*/ decodeString(toCharArray("")),
        /*6:*/ decodeString(toCharArray("")),
        /*7:*/ decodeString(toCharArray("")),
        /*8:*/ decodeString(toCharArray("")),
        /*9:*/ decodeString(toCharArray("")),
        /*10:*/ decodeString(toCharArray("")),
        /*11:*/ decodeString(toCharArray("")),
        /*12:*/ decodeString(toCharArray("")),
        /*13:*/ decodeString(toCharArray("")),
        /*14:*/ decodeString(toCharArray("")),
        /*15:*/ decodeString(toCharArray("")),
        /*16:*/ decodeString(toCharArray("")),
        /*17:*/ decodeString(toCharArray("")),
        /*18:*/ decodeString(toCharArray("")),
        /*19:*/ decodeString(toCharArray("")),
        /*20:*/ decodeString(toCharArray("")),
        /*21:*/ decodeString(toCharArray("")),
        /*22:*/ decodeString(toCharArray("")),
        /*23:*/ decodeString(toCharArray("")),
        /*24:*/ decodeString(toCharArray("")),
        /*25:*/ decodeString(toCharArray("")),
        /*26:*/ decodeString(toCharArray("")),
        /*27:*/ decodeString(toCharArray("")),
        /*28:*/ decodeString(toCharArray("")),
        /*29:*/ decodeString(toCharArray("")),
        /*30:*/ decodeString(toCharArray("")),
        /*31:*/ decodeString(toCharArray("")),
        /*32:*/ decodeString(toCharArray("")),
        /*33:*/ decodeString(toCharArray("")),
        /*34:*/ decodeString(toCharArray("")),
        /*35:*/ decodeString(toCharArray("")),
        /*36:*/ decodeString(toCharArray("")),
        /*37:*/ decodeString(toCharArray("")),
        /*38:*/ decodeString(toCharArray("")),
        /*39:*/ decodeString(toCharArray("")),
        /*40:*/ decodeString(toCharArray("")),
        /*41:*/ decodeString(toCharArray("")),
        /*42:*/ decodeString(toCharArray("")),
        /*43:*/ decodeString(toCharArray("")),
        /*44:*/ decodeString(toCharArray("")),
        /*45:*/ decodeString(toCharArray("")),
        /*46:*/ decodeString(toCharArray("")),
        /*47:*/ decodeString(toCharArray("")),
        /*48:*/ decodeString(toCharArray("")),
        /*49:*/ decodeString(toCharArray("")),
        /*50:*/ decodeString(toCharArray("")),
        /*51:*/ decodeString(toCharArray("")),
        /*52:*/ decodeString(toCharArray("")),
    };
    
}
