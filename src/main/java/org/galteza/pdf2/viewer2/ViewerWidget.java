package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A feature the user activates with a button on the toolbar or an item in the menus.
 */
public abstract class ViewerWidget extends ViewerFeature {

    private PDFViewer viewer;
    private String buttonGroup, buttonIcon, buttonToolTip;
    private String menuPath;
    private char menuKey;

    public ViewerWidget(String name) {
        super(name);
    }

    /**
     * Give the widget a toolbar button.
     * @param group the name of the toolbar group the button goes in
     * @param icon the path of the icon image, relative to this class
     * @param tooltip the UIManager key of the tooltip text
     */
    public void setButton(String group, String icon, String tooltip) {
        this.buttonGroup = group;
        this.buttonIcon = icon;
        this.buttonToolTip = tooltip;
    }

    /**
     * Give the widget a menu item.
     * @param path the menu names and the item name, separated by tabs, such as "File\tSave"
     * @param key the key that, with Ctrl, activates the item, or 0 for none
     */
    public void setMenu(String path, char key) {
        this.menuPath = path;
        this.menuKey = key;
    }

    String getButtonIcon() {
        return buttonIcon;
    }

    String getButtonToolTip() {
        return buttonToolTip;
    }

    String getMenuPath() {
        return menuPath;
    }

    char getMenuKey() {
        return menuKey;
    }

    public void initialize(PDFViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Return the viewer this widget was added to.
     */
    public PDFViewer getViewer() {
        return viewer;
    }

    /**
     * Whether the widget acts on a document, and so can only be used while one is open.
     * The default is true.
     */
    public boolean isDocumentRequired() {
        return true;
    }

    /**
     * Return the listener the button and menu item call. The default calls
     * {@link #action(ViewerEvent)}.
     */
    public ActionListener createActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                action(new ViewerEvent(e, getViewer()));
            }
        };
    }

    /**
     * Carry out the widget's action.
     */
    public abstract void action(ViewerEvent event);
}
