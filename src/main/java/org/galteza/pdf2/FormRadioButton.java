package org.galteza.pdf2;

/**
 * A set of radio buttons: a button field with one widget for each choice, at most one of them
 * on. The value of the field is the name of the "on" state of the chosen widget.
 */
public class FormRadioButton extends FormToggle {

    FormRadioButton(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new set of radio buttons, none chosen.
     */
    public FormRadioButton() {
        setFlag(16, true);
    }
}
