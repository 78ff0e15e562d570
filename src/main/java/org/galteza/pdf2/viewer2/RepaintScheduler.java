/*
 * Privileged action that queues a RepaintPanelsTask on the Swing event thread and returns null at
 * once, without waiting for the repaint.
 */
package org.galteza.pdf2.viewer2;

import java.security.PrivilegedAction;

import javax.swing.SwingUtilities;

class RepaintScheduler implements PrivilegedAction<Void> {

    final JSManager manager;

    RepaintScheduler(JSManager manager) {
        this.manager = manager;
    }

    public Void run() {
        SwingUtilities.invokeLater(
             new RepaintPanelsTask(
                     this));

        return null;
    }
}
