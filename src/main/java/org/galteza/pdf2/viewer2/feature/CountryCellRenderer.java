/*
 * Renders each list item, taken as a country code, as the localized text that UIManager holds
 * under "iso3166." plus that value.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class CountryCellRenderer extends DefaultListCellRenderer {
    CountryCellRenderer(final ManageIdentities identity) {
        super();
    }
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        // If UIManager has no such key the lookup gives null, and the cell then shows empty text
        // rather than the raw code.
        return super.getListCellRendererComponent(list, javax.swing.UIManager.getString("iso3166."+value), index, isSelected, cellHasFocus);
    }
}
