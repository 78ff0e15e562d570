package org.galteza.pdf2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A form Choice widget.
 * 
 * This class is a mirror of the PDF spec for /Ch widgets. It is not a wrapper for a WidgetAnnotation,
 * and a choice is not guaranteed to have an annotation.
 *
 */

public final class FormChoice extends FormElement {

    /** Represents a combo-choice with a dropdown */
    public final static int TYPE_DROPDOWN = 1<<17;
    
    /** Represents a single select-choice with a scrollable list */
    public final static int TYPE_SCROLLABLE = 0;

    private static final String[] strings = { (String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars("")),
            (String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars("")),
            (String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars("")),(String)decodeChars(encodeChars(""))};
    
    /** Represents a multi-select choice with a scrollable list */
    public final static int TYPE_MULTISCROLLABLE = 1<<21;

    /** Represents an editable combo-choice */
    public final static int TYPE_COMBO = 6<<16;
    
    FormChoice(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new Choice field. (A Choice field is sometimes called a
     * combobox or a select box, depending on the scenario)
     */
    public FormChoice(int flags) {
        put(strings[5], new PDFName(strings[7]));
        put(strings[6], new PDFNumber(flags));
    }

    /**
     * Create a new FormChoice with associated WidgetAnnotation on the specified
     * page.
     */
    public FormChoice(int flags, PDFPage page, float left, float bottom,
            float right, float top) {
        this(flags);
        addAnnotation(page, left, bottom, right, top);
    }

    public WidgetAnnotation addAnnotation(PDFPage page, float left,
            float bottom, float right, float top) {
        WidgetAnnotation annot = new WidgetAnnotation();
        annot.setRectangle(left, bottom, right, top);
        annot.setPage(page);
        getAnnotations().add(annot);
        return annot;
    }

    /**
     * Get the type of the form field, preferably using the constants
     * provided in this class. The type of a field may be any of the
     * values:
     * <table>
     *  <tr><td>TYPE_COMBO</td><td>A combo-box. If TYPE_COMBO is set, the combo-box is editable</td></tr>
     *  <tr><td>TYPE_SCROLLABLE</td><td>A scrollable list box, and only one item may be selected</td></tr>
     *  <tr><td>TYPE_MULTISCROLLABLE</td><td>A scrollable list box where multiple items may be selected</td></tr>
     * </table>
     */
    public int getType() {
        PDFNumber n = getNumber(strings[6]);
        return n == null ? 0 : (n.intValue() & (TYPE_COMBO | TYPE_MULTISCROLLABLE | TYPE_DROPDOWN));
    }

    private boolean isSingleChoice() {
        return getType() != 0 && getType() != TYPE_MULTISCROLLABLE;
    }

    /**
     * Get the options associated with this field, as a Map with key/value pairs.
     * The keys are displayed values, and the values are exported values. For fields where
     * there is only a single array of values, the export value is the same as the
     * display value
     */
    public Map getOptions() {
        if (!has(strings[3])) {
            PDFDictionary d = getDictionary(strings[4]);
            while (d != null && !d.has(strings[3])) {
                d = d.getDictionary(strings[4]);
            }
            if (d == null) {
                put(strings[3], new PDFArray(2));
            } else {
                put(strings[3], d.get(strings[3]));
            }
        }
        PDFArray options = getArray(strings[3]);
        return new OptionMap(this, options);
    }

    PDFObject copy() {
        return (FormChoice)super.copy();
    }

    /**
     * Set whether a new selection in this field is committed immediately.
     */
    public void setImmediatelyCommitted(boolean b) {
        setFlag(27, b);
    }

    /**
     * Get whether a new selection in this field is committed immediately.
     */
    public boolean isImmediatelyCommitted() {
        return getFlag(27);
    }

    private String readValueText(String s) {
        PDFObject o = get(s);
        String value;
        if (o instanceof PDFString) {
            value = ((PDFString)o).decode(getEncoding());
        } else if (o instanceof PDFArray) {
        	TextEncoding te = getEncoding();
            PDFArray array = (PDFArray)o;
            StringBuffer sb = new StringBuffer();
            for (int i=0;i<array.size();i++) {
                sb.append(array.getString(i).decode(te));
                sb.append("\n");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length()-1);
            }
            value = sb.toString();
        } else {
            value = null;
        }
        return value;
    }
    
    private void setValueText(String name, String value) {
        if (value == null) {
            setSelectedIndexes(name, (int[])null);
        } else {
            int valueLength = 0;
            for (int i=0;i<value.length();i++) {
                if (value.charAt(i) == '\n')
                    valueLength++;
            }
            if (valueLength > 0 && getType() != TYPE_MULTISCROLLABLE)
                throw new IllegalArgumentException(strings[2]);
            int[] indexes = new int[valueLength+1];
            String[] values = new String[valueLength+1];
            Map options = getOptions();
            int c = 0;
            StringTokenizer st = new StringTokenizer(value, "\n");
            while (st.hasMoreTokens()) {
                values[c] = st.nextToken();
                c++;
            }
            if ("".equals(value)) {
            	values[0] = "";
            }
            for (int i=0;i<values.length;i++) {
                String exportValue = values[i];
                int idx = 0;
                for (Iterator it = options.values().iterator();it.hasNext();) {
                    if (exportValue.equals(it.next())) {
                        indexes[i] = idx;
                        break;
                    }
                    idx++;
                }
                if (idx == options.size()) {
                    idx = 0;
                    for (Iterator it = options.keySet().iterator();it.hasNext();) {
                        if (exportValue.equals(it.next())) {
                            indexes[i] = idx;
                            break;
                        }
                        idx++;
                    }
                    if (idx == options.size()) {
                        if (getType() == TYPE_COMBO) {
                            put(name, new PDFString(exportValue, getEncoding()));
                            return;
                        } else {
                            throw new IllegalArgumentException(strings[1]+exportValue+"");
                        }
                    }
                }
            }
            setSelectedIndexes(name, indexes);
        }
    }

    /**
     * Return an int[] of the indices of the selected options of the field, if
     * any of them are set. For fields with a single choice, the result will either
     * be empty, or have a single element. For fields where multiple choices are
     * allowed, the array will be in ascending order.
     */
    public int[] getSelectedIndices() {
        PDFArray array = getArray("");
        int[] result;
        String value = getValue();
        if (value == null) {
            result = new int[0];
        } else if (array == null) {
            Map options = getOptions();
            int i = 0;
            result = new int[0];
            for (Iterator it = options.values().iterator();it.hasNext();) {
                if (value.equals(it.next())) {
                    result = new int[] { i };
                    break;
                }
                i++;
            }
        } else {
            result = new int[array.size()];
            for (int i=0;i<array.size();i++)
                result[i] = array.getNumber(i).intValue();
        }
        return result;
    }

    /**
     * Set the selected options of this FormChoice by index, which are expressed in the same
     * order as they are returned from the Map obtained using {@link #getOptions}. If
     * <code>indexes</code> contains more than one value, the field is assumed to support
     * multiple-selection. If <code>null</code> or a 0-length array are passed, the 
     * selected values will be cleared, {@link #getValue} will return null and
     * {@link #getSelectedIndices} will return an empty array.
     * <p>
     * The array is sorted in place. 
     * 
     * @exception IllegalArgumentException if the array contains indexes 
     * that the widget doesn't have, or if the widget is 
     * currently single-select and the array contains multiple values. 
     */
    public void setSelectedIndices(int[] indexes) {
        setSelectedIndexes("", indexes);
    }
        
    private void setSelectedIndexes(String name, int[] indexes) {
        if (name.equals("")) {
            remove("");
        }
        if (indexes == null || indexes.length == 0) {
            remove(name);
        } else {
            if (indexes.length > 1 && getType() != TYPE_MULTISCROLLABLE)
                throw new IllegalArgumentException(strings[9]);
            TextEncoding e = getEncoding();
            PDFArray reallySelectedIndexes = new PDFArray(indexes.length);
            if (getType() == TYPE_MULTISCROLLABLE) {
                put(name, new PDFArray(indexes.length));
            }
            if (name.equals("")) {
                put("", reallySelectedIndexes);
            }
            List values = new ArrayList(getOptions().values());
            Arrays.sort(indexes);
            for (int i=0;i<indexes.length;i++) {
                if (indexes[i] >= values.size())
                    throw new IllegalArgumentException(indexes[i]+strings[10]+values.size());
                reallySelectedIndexes.add(new PDFNumber(indexes[i]));
                if (getType() == TYPE_MULTISCROLLABLE) {
                    getArray(name).add(new PDFString((String)values.get(indexes[i]), e));
                } else {
                    put(name, new PDFString((String)values.get(indexes[i]), e));
                }
            }
        }
    }

    /**
     * Set the selected option of this ChoiceField, or <code>null</code> if none is
     * selected.
     *  
     * @exception IllegalArgumentException if the value contains more than 1 item and this
     * widget is not multi-select, or if the value isn't in the list of options.
     */
    public void setValue(String value) {
        setValueText("", value);
        notifyValue(value);
        markDirty();
        if (isSingleChoice() && isModified(strings[8])) {
            String v = getValue();
            if (v != null) {
                for (Iterator it = getOptions().entrySet().iterator();it.hasNext();) {
                    Map.Entry e = (Map.Entry)it.next();
                    if (v.equals(e.getValue())) {
                        v = (String)e.getKey();
                        break;
                    }
                }
            }
            if (v == null)
                v = "";
            put(strings[8], new PDFString(v, TextEncoding.UCS));
        }
    }

    /**
     * Set the default selected value of this FormChoice, or <code>null</code> if
     * none is selected. See the documentation for {@link #setValue} for details
     * of possible exceptions.
     */
    public void setDefaultValue(String value) {
        setValueText(strings[0], value);
    }

    /**
     * Get the currently selected value of this FormChoice, if any.
     * @return The currently selected value of this ChoiceField, or null
     * if there is none.
     */
    public String getValue() {
        return readValueText("");
    }

    /**
     * Get the default selected value of this FormChoice, if any.
     * @return The default selected value of this ChoiceField, or null
     * if there is none.
     */
    public String getDefaultValue() {
        return readValueText(strings[0]);
    }

    void initialize() {
        super.initialize();
        if (has("") && !has("")) {
            if (getOptions().size() > 0) {
                setSelectedIndices(getSelectedIndices());
                markClean();
            }
        }
    }
    
    public void rebuild() {
        getEncoding();
        List l = getAnnotations();
        for (int i=0;i<l.size();i++) {
            WidgetAnnotation annot = (WidgetAnnotation)l.get(i);
            PDFStyle style = new PDFStyle(annot.getTextStyle());
            float[] rectangle = annot.getContentRectangle();
            PDFCanvas canvas = annot.createAppearance("", (String)null);
            if (canvas != null) {
                if (!isModified(strings[8]) && isSingleChoice()) {
                    if (getAction(Event.FORMAT) != null) {
                        getForm().getScripts().runEvent(JSEvent.createFieldFormat(annot, 0, false));
                    } else {
                        String keyValue = getValue();
                        if (keyValue != null) {
                            for (Iterator it = getOptions().entrySet().iterator();it.hasNext();) {
                                Map.Entry m = (Map.Entry)it.next();
                                if (keyValue.equals(m.getValue())) {
                                    keyValue = (String)m.getKey();
                                    break;
                                }
                            }
                        }
                        if (keyValue == null)
                            keyValue = "";
                        put(strings[8], new PDFString(keyValue, TextEncoding.UCS));
                    }
                }
                renderField(style, canvas, rectangle);
                canvas.flush();
            }
            clearModified(strings[8]);
        }
    }
    

    private void renderField(PDFStyle style, PDFCanvas canvas, float[] rectangle) {
        float w = rectangle[2] - rectangle[0];
        float h = rectangle[3] - rectangle[1];
        float x = rectangle[0];
        float y = rectangle[3];
        style.setTextAlign(33);
        canvas.appendRaw(strings[11]);
        canvas.save();
        canvas.clipRectangle(rectangle[0], rectangle[1], rectangle[2], rectangle[3]);
        LayoutBox box = new LayoutBox(w);
        if (isSingleChoice()) {
            String v = ((PDFString)get(strings[8])).decode(TextEncoding.UCS);
            if (style.getFontSize() == 0) {
                style.setFont(style.getFont(), h * 0.865f);
                float tw = style.getTextLength(v+"");
                if (tw > w) {
                    style.setFont(style.getFont(), h * (w / tw));
                }
            }
            box.addTextNoBreak(v.toCharArray(), 0, v.length(), style, null);
            box.flush();
            y -= (h - box.getHeight()) / 2;
        } else {
            if (style.getFontSize() == 0)
                style.setFont(style.getFont(), h < 12 ? h : 12);
            PDFStyle inverse = new PDFStyle(style);
            inverse.setFillColor(Color.white);
            PDFStyle highlight = new PDFStyle();
            highlight.setFillColor(new Color(0, 0, 0.5f));
            List highlights = new ArrayList();
            int[] selectedIndexes = getSelectedIndices();
            int c = 0;
            for (Iterator it = getOptions().entrySet().iterator();it.hasNext();) {
                Map.Entry m = (Map.Entry)it.next();
                String s = (String)m.getKey();
                if (Arrays.binarySearch(selectedIndexes, c) >= 0) {
                    Object o = box.addText(s, inverse, null);
                    box.addLineBreak(style);
                    highlights.add(o);
                } else {
                    box.addText(s, style, null);
                    box.addLineBreak(style);
                }
                c++;
            }
            box.flush();
            if (highlights.size() > 0) {
                canvas.setStyle(highlight);
                for (int i=0;i<highlights.size();i++) {
                    LayoutBox.Box lb = (LayoutBox.Box)highlights.get(i);
                    canvas.drawRectangle(x+lb.getLeft(), y+lb.getBottom(), x+w, y+lb.getTop());
                }
            }
        }
        canvas.drawLayoutBox(box, x, y);
        canvas.restore();
        canvas.appendRaw(strings[12]);
    }
    
    //
    // The following methods decode the obfuscated static strings in
    // this class.
    //
    
    private static char[] encodeChars(String s) {
        char[] encoded = s.toCharArray();
        if (encoded.length < 2)
            encoded[0] ^= 't';
        return encoded;
    }

    private static String decodeChars(char[] chars) {
        for (int i=0,l=chars.length;i<l;i++) {
            chars[i] ^= new int[] { 21, 18, 'x', 'w', 't' }[i % 5];
        }
        return new String(chars).intern();
    }
}
