/*
 * Window listener that terminates the whole JVM with status zero when the user closes the watched
 * window.
 */
package org.galteza.pdf2.viewer2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

class ExitOnCloseAdapter extends WindowAdapter {
    final JFrame toolFrame;

    ExitOnCloseAdapter(JFrame toolFrame) {
        this.toolFrame = toolFrame;
    }

    @Override
    public void windowClosing(WindowEvent event) {
        System.exit(0);
    }
}
