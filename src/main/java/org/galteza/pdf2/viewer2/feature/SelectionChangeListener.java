/*
 * Rebuilds the lower half of the split pane whenever the alias list's selection changes, using a
 * panel made by ManageIdentities from the list and the management flag.
 */
package org.galteza.pdf2.viewer2.feature;

import javax.swing.event.ListSelectionListener;

class SelectionChangeListener implements ListSelectionListener {
    final ManageIdentities identity;
    final javax.swing.JSplitPane pane;
    final javax.swing.JComponent root;
    final org.galteza.pdf2.viewer2.util.KeyStoreAliasList list;
    final boolean management;
    SelectionChangeListener(final ManageIdentities identity, final javax.swing.JSplitPane pane, final javax.swing.JComponent root, final org.galteza.pdf2.viewer2.util.KeyStoreAliasList list, final boolean management) {
        super();
        this.identity = identity;
        this.pane = pane;
        this.root = root;
        this.list = list;
        this.management = management;
    }
    public void valueChanged(final javax.swing.event.ListSelectionEvent e) {
        // Runs for every selection event, adjusting or not, and each run replaces the bottom
        // component with a newly built panel.
        pane.setBottomComponent(identity.makeIdentityPanel(root, list, management));
    }
}
