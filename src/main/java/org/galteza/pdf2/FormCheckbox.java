package org.galteza.pdf2;

/**
 * A checkbox form field: a button field that is either on, holding the name of its "on" state
 * as its value, or off.
 */
public class FormCheckbox extends FormToggle {

    FormCheckbox(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new checkbox, off.
     */
    public FormCheckbox() {
    }
}
