package org.galteza.pdf2.viewer2;

/**
 * Runs on the Swing event thread, queued by RepaintScheduler.
 */
class RepaintPanelsTask implements Runnable {
    final RepaintScheduler scheduler;

    RepaintPanelsTask(RepaintScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Repaint every document panel of the viewer, or the manager's own panel
     * if there is no viewer
     */
    public void run() {
        if (scheduler.manager.getViewer() != null) {
            // An empty panel array repaints nothing; the manager's own panel is used only when
            // there is no viewer.
            DocumentPanel[] documentPanels = scheduler.manager.getViewer().getDocumentPanels();
            for (int i=0;i<documentPanels.length;i++) {
                documentPanels[i].repaint();
            }
        } else {
            scheduler.manager.panel.repaint();
        }
    }
}
