/*
 * Runnable that finishes a page redraw: prepares the loader's current task, clears a wait cursor,
 * optionally reports the redraw, then revalidates and repaints the panel.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Cursor;

class PageRedrawTask implements Runnable {
    final PagePanel.PageImageLoader.PageRedrawBatch batch;

    PageRedrawTask(PagePanel.PageImageLoader.PageRedrawBatch batch) {
        this.batch = batch;
    }

    /**
     * Finish the redraw, clear the wait cursor and repaint the panel
     */
    public void run() {
        batch.loader.prepareRedraw(batch.loader.currentTask);
        if (batch.loader.panel.isCursorSet() && batch.loader.panel.getCursor() ==
                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)) {
            batch.loader.panel.setCursor(null);
        }
        // The redrawn event fires only if this batch is still the loader's current task, so a
        // superseded redraw stays silent.
        if (batch.loader.notifyListeners && batch.loader.currentTask == batch) {
            batch.loader.panel.firePagePanelEvent(PagePanelEvent.createPageRedrawn(batch.loader.panel, batch.pageIndex));
        }
        batch.loader.panel.revalidate();
        batch.loader.panel.repaint();
    }
}
