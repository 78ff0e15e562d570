/*
 * GridBag constraints for a component at the given row that spans all remaining rows and columns
 * and takes extra space in both directions.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.GridBagConstraints;

class FillerRowConstraints extends GridBagConstraints {
    final int row;
    FillerRowConstraints(final ManageIdentities identity, final int row) {
        super();
        this.row = row;
        this.gridy = row;
        this.gridheight = GridBagConstraints.REMAINDER;
        this.gridwidth  = GridBagConstraints.REMAINDER;
        this.weightx = 1.0;
        this.weighty = 1.0;
    }
}
