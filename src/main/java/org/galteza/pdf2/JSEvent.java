package org.galteza.pdf2;

/**
 * An event passed to a JavaScript handler: scripts see it as <i>event</i>, with the
 * properties <i>type</i>, <i>name</i>, <i>target</i>, <i>value</i>, <i>change</i>,
 * <i>rc</i>, <i>willCommit</i>, <i>commitKey</i>, <i>selStart</i> and <i>selEnd</i>.
 */
public class JSEvent {

    final String type, name;
    final Event event;
    final Object target;
    String value, change = "";
    boolean rc = true, willCommit;
    int commitKey, selStart, selEnd;

    /**
     * @param type the kind of event, such as "Field"
     * @param name the name of the event, such as "Format"
     * @param event the event whose action holds the script to run, or null
     * @param target the object the event is for
     * @param value the value of the target
     */
    JSEvent(String type, String name, Event event, Object target, String value) {
        this.type = type;
        this.name = name;
        this.event = event;
        this.target = target;
        this.value = value;
    }

    /**
     * Create the event that formats the value of the field of a widget for display.
     * @param annot the widget whose field is formatted
     * @param commitKey how the value was committed: 0 none, 1 mouse, 2 enter, 3 tab
     * @param willCommit whether the value is being committed
     */
    static JSEvent createFieldFormat(WidgetAnnotation annot, int commitKey, boolean willCommit) {
        JSEvent e = new JSEvent("Field", "Format", Event.FORMAT, annot, annot.getField().getValue());
        e.commitKey = commitKey;
        e.willCommit = willCommit;
        return e;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Return the event whose action holds the script to run, or null.
     */
    Event getEvent() {
        return event;
    }

    public Object getTarget() {
        return target;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Return the text a keystroke inserts in place of the selection.
     */
    public String getChange() {
        return change;
    }

    /**
     * Set whether the event is accepted.
     */
    public void setRc(boolean rc) {
        this.rc = rc;
    }

    public boolean getWillCommit() {
        return willCommit;
    }

    public int getSelStart() {
        return selStart;
    }

    public int getSelEnd() {
        return selEnd;
    }
}
