/*
 * When run, rebuilds the form of the panel's current PDF, skipping when no PDF is loaded.
 */
package org.galteza.pdf2.viewer2;

import org.galteza.pdf2.PDF;

class FormRebuildTask implements Runnable
{
    final DocumentPanel panel;

    FormRebuildTask(DocumentPanel panel)
    {
        this.panel = panel;
    }

    public void run()
    {
        PDF pdf = panel.getPDF();
        if(pdf != null)
            pdf.getForm().rebuild();
    }
}
