package org.galteza.pdf2.viewer2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitOnCloseAdapter extends WindowAdapter {
    final PDFTool.ToolFrame toolFrame;

    ExitOnCloseAdapter(PDFTool.ToolFrame toolFrame) {
        this.toolFrame = toolFrame;
    }

    @Override
    public void windowClosing(WindowEvent event) {
        // Closing the frame ends the whole JVM; toolFrame is not consulted.
        System.exit(0);
    }
}
