/*
 * Keeps a DocumentPanel's side panel state in step with its split pane divider. Each divider move
 * at or above sidePanelMinimum marks the side panel shown. Smaller moves collapse the divider to
 * the split pane minimum and mark the side panel hidden. In both cases the selected SidePanel tab
 * is told of the change, and the resulting location is saved as the sidePanelSize property.
 */
package org.galteza.pdf2.viewer2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

class DividerListener implements PropertyChangeListener
{
    final DocumentPanel panel;

    DividerListener(DocumentPanel panel)
    {
        this.panel = panel;
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        // Other split pane properties return early, so the Integer cast below only ever sees
        // divider locations.
        if(!event.getPropertyName().equals("dividerLocation"))
            return;
        int i = ((Integer)event.getNewValue()).intValue();
        if(i >= this.panel.sidePanelMinimum)
        {
            if(!this.panel.sidePanelShown)
            {
                this.panel.sidePanelShown = true;
                if(this.panel.sidePanelTabs != null)
                {
                    SidePanel sidePanel = (SidePanel)this.panel.sidePanelTabs.getSelectedComponent();
                    if(sidePanel != null)
                        sidePanel.panelVisible();
                }
                // The side panel name is saved only on the hidden-to-shown transition.
                if(this.panel.getSelectedSidePanel() != null)
                    this.panel.setPanelProperty("sidePanelName", this.panel.getSelectedSidePanel().getName());
            }
        }
        else
        {
            // Below the minimum size the side panel is collapsed
            i = this.panel.splitPane.getMinimumDividerLocation();
            this.panel.splitPane.setDividerLocation(i);
            SwingUtilities.invokeLater(new DividerResetTask(this));
            if(this.panel.sidePanelShown)
            {
                this.panel.sidePanelShown = false;
                if(this.panel.sidePanelTabs != null)
                {
                    SidePanel sidePanel = (SidePanel)this.panel.sidePanelTabs.getSelectedComponent();
                    if(sidePanel != null)
                        sidePanel.panelHidden();
                }
            }
        }
        // In the collapsed branch i holds the minimum divider location, so that value is saved,
        // not the dragged one.
        this.panel.setPanelProperty("sidePanelSize", Integer.toString(i));
    }
}
