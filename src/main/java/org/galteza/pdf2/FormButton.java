package org.galteza.pdf2;

import java.util.List;

/**
 * A Clickable button in an Acroform
 */
public final class FormButton extends FormElement {

    private static final String[] stringTable = {
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), 
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), 
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), 
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), 
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), 
        decodeChars(encodeChars("")), decodeChars(encodeChars("")), 
        decodeChars(encodeChars("")), decodeChars(encodeChars(""))
    };
    
    FormButton(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Construct a new bare button. This button has no Annotations on it until
     * {@link #addAnnotation} is called.
     */
    public FormButton() {
        put(stringTable[5], new PDFName(stringTable[7]));
        put(stringTable[6], new PDFNumber(65536));
    }

    /**
     * Construct a new <code>FormButton</code> with one annotation on the specified page.
     */
    public FormButton(PDFPage page, float l, float b, float r, float t) {
        this();
        addAnnotation(page, l,b,r,t);
    }

    /**
     * Add a new annotation to the FormButton at the given rectangle on the specified page.
     */
    public WidgetAnnotation addAnnotation(PDFPage page, float l, float b, float r, float t) {
        WidgetAnnotation wa = new WidgetAnnotation();
        wa.setRectangle(l, b, r, t);
        wa.setPage(page);
        getAnnotations().add(wa);
        return wa;
    }
    
    /**
     * Return <code>null</code>, as FormButtons have no value.
     */
    public String getValue() {
        return null;
    }

    /**
     * Rebuild the appearance streams of each annotation of this button.
     */
    public void rebuild() {
        List widgets = getAnnotations();
        for (int i=0;i<widgets.size();i++) {
            WidgetAnnotation widget = (WidgetAnnotation)widgets.get(i);
            PDFDictionary appearance = widget.getAppearanceDict();
            PDFStyle style = new PDFStyle(widget.getTextStyle());
            FontEncoding bm = null;
            if (style.getFont()!=null)
                bm = style.getFont().getEncoding();

            float[] r = widget.getContentRectangle();

            // Track whether any appearance was drawn with an icon or with text
            String value=widget.getValue();
            boolean hasIcon=false,hasText=false;
            String capt=null;
            PDFStream icon=null;

            icon = appearance.getStream("");
            PDFCanvas canvas = widget.createAppearance("", (String)null);
            if (canvas!=null) {
                drawValue(canvas, style, r, appearance, icon, value);
                hasIcon |= icon!=null;
                hasText |= value!=null;
                canvas.flush();
            }

            if (appearance.has(stringTable[2]))
                value = appearance.getString(stringTable[2]).decode((TextEncoding)bm);

            if (appearance.has(stringTable[3]))
                icon = appearance.getStream(stringTable[3]);

            if (value!=null || icon!=null) {
                canvas = widget.createAppearance("", (String)null);
                if (canvas!=null) {
                    drawValue(canvas, style, new float[] {r[0]+1f,r[1]-1f,r[2]+1f,r[3]-1f}, appearance, icon, value);
                    hasIcon |= icon!=null;
                    hasText |= value!=null;
                    canvas.flush();
                }
            }

            if (appearance.has(stringTable[0]))
                capt = appearance.getString(stringTable[0]).decode((TextEncoding)bm);

            icon = appearance.has(stringTable[1]) ? appearance.getStream(stringTable[1]) : null;

            if (capt!=null || icon!=null) {
                canvas = widget.createAppearance("", (String)null);
                if (canvas!=null) {
                    drawValue(canvas, style, r, appearance, icon, capt);
                    hasIcon |= icon!=null;
                    hasText |= capt!=null;
                    canvas.flush();
                }
            }

            int tp_code = chooseLayoutMode(hasText, hasIcon, style);
            if (tp_code==0) 
                appearance.remove(stringTable[4]);
            else 
                appearance.put(stringTable[4], new PDFNumber(tp_code));
        }
    }

    // Draw the icon and/or the text onto the canvas within the given rectangle
    private void drawValue(PDFCanvas canvas, PDFStyle style, float[] r, PDFDictionary appearance, PDFStream icon, String text) {
        float w = r[2]-r[0];
        float h = r[3]-r[1];
        float l = 0f;
        float origsize = style.getFontSize();

        // Work out the text length first, if there is any text
        if (text!=null) {
            if (style.getFontSize()==0f) { // No font size, so size it to fit, on a copy
                style = new PDFStyle(style);
                style.setFont(style.getFont(), 0.865f*h);
                l = style.getTextLength(text);
                if (l>w) {
                    style.setFont(style.getFont(), w*style.getFontSize()/l);
                    l = w;
                }
            } else {
                l = style.getTextLength(text);
            }
        }

        int layout = chooseLayoutMode(text!=null, icon!=null, style);

        // Clip area to draw in, if appropriate.
        if (text!=null || icon!=null) {
            canvas.save();
            canvas.clipRectangle(r[0], r[1], r[2], r[3]);
        }

        // Next draw the icon, if appropriate
        if (layout!=0) {
            float afr_x=w, afr_y=h, afr_dx = r[0], afr_dy = r[1]; // Available for resize, and offsets to apply to create final rectangle
            float fr_w, fr_h; // Size of the icon before scaling
            float sf_x=1f, sf_y=1f; // Scale factor in X and Y
            if (icon.getDictionary().has(stringTable[11])) {
                fr_w = icon.getDictionary().getNumber(stringTable[11]).floatValue();
                fr_h = icon.getDictionary().getNumber(stringTable[8]).floatValue();
            } else {
                PDFArray bx_rt = icon.getDictionary().getArray(stringTable[9]);
                PDFArray matrix = icon.getDictionary().getArray(stringTable[12]);
                if (matrix!=null) {
                    float[] bx = PDFArray.toRectangle(bx_rt, matrix);
                    fr_w = Math.abs(bx[2]-bx[0]);
                    fr_h = Math.abs(bx[3]-bx[1]);
                } else {
                    fr_w = bx_rt.getNumber(2).floatValue()-bx_rt.getNumber(0).floatValue();
                    fr_h = bx_rt.getNumber(3).floatValue()-bx_rt.getNumber(1).floatValue();
                }
            }
            if (layout==5) {
                afr_x-=l;
                afr_dx+=l;
            } else if (layout==4) {
                afr_x-=l;
            } else if (layout==2) {
                afr_y-=origsize;
                afr_dy+=origsize;
            } else if (layout==3) {
                afr_y-=origsize;
            }
            sf_x = afr_x/fr_w;
            sf_y = afr_y/fr_h;
            // Consider scaling mode next
            float fb_x = 0.5f;
            float fb_y = 0.5f;
            Object scaling_required = "";
            Object preserve_ar = "";
            if (appearance.has(stringTable[10])) {
                PDFDictionary scale = appearance.getDictionary(stringTable[10]);
                if (scale.has(stringTable[13]))
                    scaling_required = scale.get(stringTable[13]);
                if (scale.has(""))
                    preserve_ar = scale.get("");
                if (scale.has("")) {
                    try {
                        PDFArray fb = scale.getArray("");
                        fb_x = fb.getNumber(0).floatValue();
                        fb_y = fb.getNumber(1).floatValue();
                    } catch(Exception e) { }
                }
            }
            if (preserve_ar.equals("")) { // keep the aspect ratio
                sf_x = sf_y = Math.min(sf_x, sf_y);
            }
            if (scaling_required.equals("")) { // Don't scale
                sf_x = sf_y = 1f;
            } else if (scaling_required.equals("")) { // only decrease scale
                sf_x = Math.min(1f, sf_x);
                sf_y = Math.min(1f, sf_y);
            } else if (scaling_required.equals("")) { // Only *increase* scale
                sf_x = Math.max(1f, sf_x);
                sf_y = Math.max(1f, sf_y);
            } // default case leaves the scales as set. Finally, draw image to the right location
            float isize_x = fr_w*sf_x;
            float isize_y = fr_h*sf_y;
            float out_x = afr_dx + (afr_x-isize_x)*fb_x;
            float out_y = afr_dy + (afr_y-isize_y)*fb_y;
            canvas.drawStream(icon, out_x, out_y, out_x+isize_x, out_y+isize_y);
        }

        if (layout!=1) {
            if (layout==0 || layout==6)
                style.setTextAlign(36);
            canvas.setStyle(style);
            LayoutBox lb = new LayoutBox(w+1f);
            char[] text_ch;
            if (text==null)
                text_ch = new char[] {  };
            else
                text_ch = text.toCharArray();
            lb.addTextNoBreak(text_ch,0,text_ch.length, style, null);
            lb.flush();
            float adj = h-lb.getHeight();
            int talign = style.getTextAlign() & 0x70;
            canvas.drawLayoutBox(lb, r[0], r[3]-adj*(talign==64?1f:talign==32?0.5f:0f));
        }
        if (text!=null || icon!=null) {
            canvas.restore();
        }
    }

    // Choose how icon and text are laid out: 0 for text only, 1 for icon only, otherwise by text alignment
    private static int chooseLayoutMode(boolean text, boolean icon, PDFStyle style) {
        if (text && icon) {
            int al = style.getTextAlign();
            if (al==33)
                return 5;
            else if (al==34)
                return 4;
            else if (al==20)
                return 3;
            else if (al==68)
                return 2;
            else
                return 6;
        } else {
            if (icon)
                return 1;
        }
        return 0;
    }

    private static char[] encodeChars(String s) {
        char[] ch = s.toCharArray();
        if (ch.length<2) ch[0]^=0x1a;
        return ch;
    }
    private static String decodeChars(char[] ch) {
        for (int i=0,l;(l=ch.length)>i;i++) 
            ch[i] ^= (new int[] { 0x0000006c, 0x00000077, 0x00000017, 0x00000066, 0x0000001a })[i%5];
        return new String(ch).intern();
    }

}
