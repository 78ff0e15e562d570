package org.galteza.pdf2;

/**
 * An event that can trigger a {@link PDFAction}: an event of the document, a page, a widget
 * annotation or a form field. Each event is stored in the PDF under a key of its own.
 */
public final class Event {

    private static final int DOCUMENT = 1, PAGE = 2, WIDGET = 4, FIELD = 8;

    /** The document is opened */
    public static final Event OPEN = new Event("Open", null, DOCUMENT);
    /** The document is about to close */
    public static final Event CLOSE = new Event("Close", "WC", DOCUMENT);
    /** The document is about to be saved */
    public static final Event WILLSAVE = new Event("WillSave", "WS", DOCUMENT);
    /** The document has been saved */
    public static final Event DIDSAVE = new Event("DidSave", "DS", DOCUMENT);
    /** The document is about to be printed */
    public static final Event WILLPRINT = new Event("WillPrint", "WP", DOCUMENT);
    /** The document has been printed */
    public static final Event DIDPRINT = new Event("DidPrint", "DP", DOCUMENT);
    /** A page is opened */
    public static final Event PAGEOPEN = new Event("PageOpen", "O", PAGE);
    /** A page is closed */
    public static final Event PAGECLOSE = new Event("PageClose", "C", PAGE);
    /** The mouse enters the annotation */
    public static final Event MOUSEOVER = new Event("MouseOver", "E", WIDGET);
    /** The mouse leaves the annotation */
    public static final Event MOUSEOUT = new Event("MouseOut", "X", WIDGET);
    /** A mouse button is pressed in the annotation */
    public static final Event MOUSEDOWN = new Event("MouseDown", "D", WIDGET);
    /** A mouse button is released in the annotation */
    public static final Event MOUSEUP = new Event("MouseUp", "U", WIDGET);
    /** The annotation gets the focus */
    public static final Event FOCUS = new Event("Focus", "Fo", WIDGET);
    /** The annotation loses the focus */
    public static final Event BLUR = new Event("Blur", "Bl", WIDGET);
    /** The page holding the annotation is opened */
    public static final Event PAGEOPENWIDGET = new Event("PageOpenWidget", "PO", WIDGET);
    /** The page holding the annotation is closed */
    public static final Event PAGECLOSEWIDGET = new Event("PageCloseWidget", "PC", WIDGET);
    /** The page holding the annotation becomes visible */
    public static final Event PAGEVISIBLE = new Event("PageVisible", "PV", WIDGET);
    /** The page holding the annotation is no longer visible */
    public static final Event PAGEINVISIBLE = new Event("PageInvisible", "PI", WIDGET);
    /** A key is pressed in the field, or its selection changes */
    public static final Event KEYPRESS = new Event("KeyPress", "K", FIELD);
    /** The value of the field is about to be formatted for display */
    public static final Event FORMAT = new Event("Format", "F", FIELD);
    /** The value of the field has changed and is to be validated */
    public static final Event CHANGE = new Event("Change", "V", FIELD);
    /** The value of another field has changed, so this field is recalculated */
    public static final Event OTHERCHANGE = new Event("OtherChange", "C", FIELD);

    /** Every event */
    public static final Event[] ALL = {
        OPEN, CLOSE, WILLSAVE, DIDSAVE, WILLPRINT, DIDPRINT, PAGEOPEN, PAGECLOSE,
        MOUSEOVER, MOUSEOUT, MOUSEDOWN, MOUSEUP, FOCUS, BLUR, PAGEOPENWIDGET, PAGECLOSEWIDGET,
        PAGEVISIBLE, PAGEINVISIBLE, KEYPRESS, FORMAT, CHANGE, OTHERCHANGE
    };

    private final String name, key;
    private final int kind;

    private Event(String name, String key, int kind) {
        this.name = name;
        this.key = key;
        this.kind = kind;
    }

    /**
     * Return the key the action for this event is stored under in an additional-actions
     * dictionary, or null for {@link #OPEN}, which is stored as the document's OpenAction.
     */
    static String getKey(Event event) {
        return event.key;
    }

    /**
     * Return true if the event can be set on a form field.
     */
    static boolean isFieldEvent(Event event) {
        return event.kind == FIELD;
    }

    /**
     * Return true if the event can be set on a widget annotation.
     */
    static boolean isWidgetEvent(Event event) {
        return event.kind == WIDGET;
    }

    public String toString() {
        return name;
    }
}
