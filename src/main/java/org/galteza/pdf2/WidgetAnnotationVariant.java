package org.galteza.pdf2;

/**
 * The widget of a form field whose field and widget dictionaries are merged into one. The
 * widget's entries are read from the field, and written back into it when the field is applied.
 */
class WidgetAnnotationVariant extends WidgetAnnotation {

    /**
     * The entries of a merged dictionary that belong to the widget rather than the field.
     */
    private static final String[] WIDGETKEYS = {
        "Type", "Subtype", "Rect", "Contents", "P", "NM", "M", "F", "AP", "AS", "Border", "C",
        "StructParent", "OC", "H", "MK", "A", "BS"
    };

    private final FormElement field;

    WidgetAnnotationVariant(FormElement field) {
        super(field);
        this.field = field;
        for (String key : field.keySet()) {
            if (!isWidgetKey(key)) {
                remove(key);
            }
        }
        setField(field);
    }

    private static boolean isWidgetKey(String key) {
        for (String k : WIDGETKEYS) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the widget's entries from the field's dictionary, so the field no longer serves as
     * its own widget.
     */
    void detach() {
        for (String key : WIDGETKEYS) {
            field.remove(key);
        }
    }

    /**
     * Return a widget annotation of its own holding this widget's entries, and detach this one
     * from the field.
     */
    WidgetAnnotation toAnnotation() {
        WidgetAnnotation w = new WidgetAnnotation(this);
        detach();
        w.setField(field);
        return w;
    }

    /**
     * Write this widget's entries back into the field's dictionary.
     */
    void apply(FontResources resources) {
        for (String key : WIDGETKEYS) {
            PDFObject o = getRaw(key);
            if (o != null) {
                field.put(key, o);
            }
        }
    }
}
