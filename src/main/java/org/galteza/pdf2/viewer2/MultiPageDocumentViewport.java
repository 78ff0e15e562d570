package org.galteza.pdf2.viewer2;

import java.awt.BorderLayout;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;

/**
 * A viewport showing every page of the document, one below the other, in a scroll pane.
 */
public class MultiPageDocumentViewport extends DocumentViewport {

    /**
     * The document whose pages are shown, or null until one is set.
     */
    PDF pageViewer;
    private final JPanel column;
    private final JScrollPane scrollPane;
    private final PageLoader pageLoader;
    private PagePanel[] pagePanels = new PagePanel[0];
    private PDFPage page;

    public MultiPageDocumentViewport() {
        super();
        setLayout(new BorderLayout());
        column = new JPanel();
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        scrollPane = new JScrollPane(column);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        // The scroll pane binds Page Up and Page Down for itself: let them through to the
        // DocumentPanel's page actions
        scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("PAGE_UP"), "none");
        scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("PAGE_DOWN"), "none");
        // and so do its scroll bars, when focused, for Home, End, Page Up and Page Down
        for (String key : new String[] { "HOME", "END", "PAGE_UP", "PAGE_DOWN" }) {
            scrollPane.getVerticalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), "none");
            scrollPane.getHorizontalScrollBar().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), "none");
        }
        add(scrollPane, BorderLayout.CENTER);
        pageLoader = new PageLoader(this);
    }

    public void setDocumentPanel(DocumentPanel panel) {
        super.setDocumentPanel(panel);
        pageViewer = panel.getPDF();
        page = null;
        column.removeAll();
        int n = pageViewer == null ? 0 : pageViewer.getNumberOfPages();
        pagePanels = new PagePanel[n];
        for (int i=0;i<n;i++) {
            pagePanels[i] = new PagePanel(panel, pageViewer.getPage(i), i);
            column.add(pagePanels[i]);
        }
        column.revalidate();
    }

    public PDFPage getRenderingPage() {
        return page;
    }

    /**
     * Scroll to the given page, and have it loaded.
     */
    public void setPage(PDFPage page) {
        int i = indexOf(page);
        if (i >= 0) {
            this.page = page;
            column.scrollRectToVisible(pagePanels[i].getBounds());
            pageLoader.load(i);
        }
    }

    /**
     * Fetches pages from the document in the background, the most recently asked for first;
     * a page that is no longer wanted by the time its turn comes is skipped.
     */
    static class PageLoader {
        final MultiPageDocumentViewport viewport;
        private final Executor executor;
        private PageLoadBatch last;

        PageLoader(MultiPageDocumentViewport viewport) {
            this.viewport = viewport;
            this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "PageLoader");
                    t.setDaemon(true);
                    return t;
                }
            });
        }

        /**
         * Queue the page at the given index to be fetched; a page queued before and not yet
         * fetched is dropped.
         */
        synchronized void load(int pageIndex) {
            if (last != null) {
                last.visible = false;
            }
            last = new PageLoadBatch(this, pageIndex);
            executor.execute(new PageLoadTask(last));
        }

        /**
         * One request to fetch a page.
         */
        static class PageLoadBatch {
            final PageLoader loader;
            final int pageIndex;
            volatile boolean visible = true;

            PageLoadBatch(PageLoader loader, int pageIndex) {
                this.loader = loader;
                this.pageIndex = pageIndex;
            }
        }
    }
}
