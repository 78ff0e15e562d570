package org.galteza.pdf2;

/**
 * A set of radio buttons: a button field with one widget for each choice, at most one of them
 * on. The value of the field is the name of the "on" state of the chosen widget.
 */
public class FormRadioButton extends FormElement {

    FormRadioButton(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new set of radio buttons, none chosen.
     */
    public FormRadioButton() {
        put("FT", PDFName.valueOf("Btn"));
        setFlag(16, true);
    }

    /**
     * Return the name of the chosen state, or null if none is chosen.
     */
    public String getValue() {
        PDFName v = getName("V");
        return v == null || v.getValue().equals("Off") ? null : v.getValue();
    }

    /**
     * Choose the widget whose "on" state has the given name, or none if the value is null.
     */
    public void setValue(String value) {
        put("V", PDFName.valueOf(value == null ? "Off" : value));
        markDirty();
    }

    /**
     * Turn on the widget with an appearance for the field's value and turn off the others.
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
