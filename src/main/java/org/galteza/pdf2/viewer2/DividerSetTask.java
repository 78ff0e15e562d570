/*
 * When run, moves the panel's split pane divider to the location given at construction.
 */
package org.galteza.pdf2.viewer2;

class DividerSetTask implements Runnable
{
    final int size;
    final DocumentPanel panel;

    DividerSetTask(DocumentPanel panel, int size)
    {
        this.panel = panel;
        this.size = size;
    }

    public void run()
    {
        this.panel.splitPane.setDividerLocation(this.size);
    }
}
