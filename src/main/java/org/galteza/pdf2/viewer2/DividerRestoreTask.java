/*
 * Sets the split pane's last divider location to the panel's stored lastDividerLocation, doing
 * nothing when the panel has no split pane.
 */
package org.galteza.pdf2.viewer2;

class DividerRestoreTask implements Runnable
{
    final DocumentPanel panel;

    DividerRestoreTask(DocumentPanel panel)
    {
        this.panel = panel;
    }

    public void run()
    {
        if(this.panel.splitPane != null)
            this.panel.splitPane.setLastDividerLocation(this.panel.lastDividerLocation);
    }
}
