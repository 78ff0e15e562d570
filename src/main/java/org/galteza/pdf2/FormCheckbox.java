package org.galteza.pdf2;

/**
 * A checkbox form field: a button field that is either on, holding the name of its "on" state
 * as its value, or off.
 */
public class FormCheckbox extends FormElement {

    FormCheckbox(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new checkbox, off.
     */
    public FormCheckbox() {
        put("FT", PDFName.valueOf("Btn"));
    }

    /**
     * Return the name of the checked state, or null if the box is not checked.
     */
    public String getValue() {
        PDFName v = getName("V");
        return v == null || v.getValue().equals("Off") ? null : v.getValue();
    }

    /**
     * Check the box, setting its value to the name of the checked state, or clear it if the
     * value is null.
     */
    public void setValue(String value) {
        put("V", PDFName.valueOf(value == null ? "Off" : value));
        markDirty();
    }

    /**
     * Set each widget's appearance state to the value of the field when the widget has an
     * appearance for it, and to "Off" otherwise.
     */
    public void rebuild() {
        String value = getValue();
        for (Object o : getAnnotations()) {
            WidgetAnnotation w = (WidgetAnnotation)o;
            PDFDictionary ap = w.getDictionary("AP");
            PDFDictionary n = ap == null ? null : ap.getDictionary("N");
            w.put("AS", PDFName.valueOf(value != null && n != null && n.has(value) ? value : "Off"));
        }
    }
}
