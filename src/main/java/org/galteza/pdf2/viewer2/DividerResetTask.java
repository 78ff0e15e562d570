/*
 * Queued with invokeLater by DividerListener, this sets the split pane's last divider location to
 * sidePanelMinimum, skipping when the split pane is null.
 */
package org.galteza.pdf2.viewer2;

class DividerResetTask implements Runnable
{
    final DividerListener listener;

    DividerResetTask(DividerListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        if(this.listener.panel.splitPane != null)
            this.listener.panel.splitPane.setLastDividerLocation(this.listener.panel.sidePanelMinimum);
    }
}
