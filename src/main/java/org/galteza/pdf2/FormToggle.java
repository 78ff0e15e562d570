package org.galteza.pdf2;

/**
 * A button field that is either off or on, holding the name of its "on" state as its value:
 * a checkbox or a set of radio buttons.
 */
abstract class FormToggle extends FormElement {

    FormToggle(PDFDictionary dict) {
        super(dict);
    }

    FormToggle() {
        put("FT", PDFName.valueOf("Btn"));
    }

    /**
     * Return the name of the "on" state, or null if the field is off.
     */
    public String getValue() {
        PDFName v = getName("V");
        return v == null || v.getValue().equals("Off") ? null : v.getValue();
    }

    /**
     * Turn the field on, setting its value to the name of the "on" state, or off if the value
     * is null.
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
