/*
 * Prints the key strokes bound in the three Swing input maps of the keyboard focus owner and of
 * each of its ancestors to standard output, one line per component.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;

final class DumpInputMapAction extends AbstractAction
{

    DumpInputMapAction(String string)
    {
        super(string);
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        // With no focus owner the loop never runs and nothing is printed.
        Component component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        while(component != null)
        {
            // Only JComponents have input maps, so other AWT containers print just their class
            // name.
            if(component instanceof JComponent)
            {
                JComponent jComponent = (JComponent)component;
                InputMap inputMap = jComponent.getInputMap(JComponent.WHEN_FOCUSED);
                InputMap inputMap1 = jComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                InputMap inputMap2 = jComponent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
                // allKeys, which includes parent map bindings, can return null when nothing is
                // bound, and that case prints [] instead. The labels f, a and w mark the focused,
                // ancestor and in-window maps.
                String string = inputMap.allKeys() == null ? "[]" : Arrays.asList(inputMap.allKeys()).toString();
                String string1 = inputMap1.allKeys() == null ? "[]" : Arrays.asList(inputMap1.allKeys()).toString();
                String string2 = inputMap2.allKeys() == null ? "[]" : Arrays.asList(inputMap2.allKeys()).toString();
                System.out.println("InputMap: c=" + jComponent.getClass().getName() + " f=" + string + " a=" + string1 + " w=" + string2);
            }
            else
                System.out.println("InputMap: c=" + component.getClass().getName());
            // The walk ends when getParent returns null above the top-level container.
            component = component.getParent();
        }
    }
}
