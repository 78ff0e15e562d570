/*
 * Runnable fetching one page from the viewport's page viewer, skipped when the batch is no longer
 * visible or no viewer is set.
 */
package org.galteza.pdf2.viewer2;

class PageLoadTask implements Runnable {
    final MultiPageDocumentViewport.PageLoader.PageLoadBatch batch;

    PageLoadTask(MultiPageDocumentViewport.PageLoader.PageLoadBatch batch) {
        this.batch = batch;
    }

    public void run() {
        // If we're still visible, fetch the page
        if (batch.visible && batch.loader.viewport.pageViewer!=null) {
            batch.loader.viewport.pageViewer.getPage(batch.pageIndex);
        }
    }
}
