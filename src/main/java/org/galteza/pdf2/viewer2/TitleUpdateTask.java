/*
 * Sets the title of the internal frame holding the panel from the panel's window title. It appends
 * the load percentage while loading and a star when the panel is dirty, unless panel properties
 * turn these off.
 */
package org.galteza.pdf2.viewer2;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

class TitleUpdateTask implements Runnable
{
    final DocumentPanel panel;

    TitleUpdateTask(DocumentPanel panel)
    {
        this.panel = panel;
    }

    public void run()
    {
        JInternalFrame internalFrame = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, this.panel);
        // Panels that are not inside a JInternalFrame are left alone.
        if(internalFrame != null)
        {
            String string = this.panel.getWindowTitle();
            // Load progress is a 0–1 fraction: 0.456 rounds to 46, giving a title such as Doc
            // (46%) *.
            int i = Math.round(this.panel.getLinearizedSupport().getLoadProgress()*100.0f);
            if(i < 100 && DocumentPanel.getPanelProperty(this.panel, "noProgressInTitle") == null)
                string += " ("+i+"%)";
            if(this.panel.isDirty() && DocumentPanel.getPanelProperty(this.panel, "noDirtyInTitle") == null)
                string += " *";
            internalFrame.setTitle(string);
        }
    }
}
