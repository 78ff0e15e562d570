package org.galteza.pdf2.viewer2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

import org.galteza.pdf2.PDF;

/**
 * The panel showing one document in a {@link PDFViewer}: side panels on the left, the
 * {@link DocumentViewport} on the right. Its action map holds "firstPage", "lastPage",
 * "nextPage", "previousPage" (bound to Home, End, Page Down and Page Up), "viewerOn",
 * "viewerOff", and "undo" and "redo" (Ctrl-Z and Ctrl-Y) for the changes made to annotations.
 */
public class DocumentPanel extends JPanel {

    final PDFViewer viewer;
    final JSplitPane splitPane;
    final JTabbedPane sidePanelTabs;
    final int sidePanelMinimum = 50;
    boolean sidePanelShown;
    int lastDividerLocation = 200;
    final UndoManager undoManager = new UndoManager();
    private final DocumentViewport viewport;
    private final Map properties = new HashMap();
    private final LinearizedSupport linearizedSupport;
    private PDF pdf;
    private String title;
    private boolean dirty;
    private float zoom = 1f;

    /**
     * Create a panel for the given viewer, which may be null.
     */
    public DocumentPanel(PDFViewer viewer) {
        super(new BorderLayout());
        this.viewer = viewer;
        linearizedSupport = new LinearizedSupport(this);
        viewport = new MultiPageDocumentViewport();
        sidePanelTabs = new JTabbedPane();
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidePanelTabs, viewport);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(0);
        splitPane.addPropertyChangeListener(new DividerListener(this));
        add(splitPane, BorderLayout.CENTER);

        ActionMap actions = getActionMap();
        InputMap keys = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        actions.put("firstPage", new FirstPageAction("firstPage", this));
        actions.put("lastPage", new LastPageAction("lastPage", this));
        actions.put("nextPage", new NextPageAction("nextPage", this));
        actions.put("previousPage", new PreviousPageAction("previousPage", this));
        actions.put("viewerOn", new ViewerOnAction("viewerOn", this));
        actions.put("viewerOff", new ViewerOffAction("viewerOff", this));
        keys.put(KeyStroke.getKeyStroke("HOME"), "firstPage");
        keys.put(KeyStroke.getKeyStroke("END"), "lastPage");
        keys.put(KeyStroke.getKeyStroke("PAGE_DOWN"), "nextPage");
        keys.put(KeyStroke.getKeyStroke("PAGE_UP"), "previousPage");
        // The split pane binds Home and End for itself: let them through to the page actions
        splitPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("HOME"), "none");
        splitPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("END"), "none");
        actions.put("undo", new AbstractAction("undo") {
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canUndo()) {
                    undoManager.undo();
                }
            }
        });
        actions.put("redo", new AbstractAction("redo") {
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canRedo()) {
                    undoManager.redo();
                }
            }
        });
        keys.put(KeyStroke.getKeyStroke("ctrl Z"), "undo");
        keys.put(KeyStroke.getKeyStroke("ctrl Y"), "redo");

        // Reopen the side panels at the size they had last time, or remember it for when they are opened
        String size = (String)getPanelProperty(this, "sidePanelSize");
        if (size != null) {
            lastDividerLocation = Math.max(sidePanelMinimum, Integer.parseInt(size));
        }
        if (size != null && Integer.parseInt(size) >= sidePanelMinimum) {
            SwingUtilities.invokeLater(new DividerSetTask(this, lastDividerLocation));
        } else {
            SwingUtilities.invokeLater(new DividerRestoreTask(this));
        }
    }

    /**
     * Show the given document in this panel, starting at its first page.
     * @param pdf the document
     * @param title the title of the panel, such as the file name
     */
    public void setPDF(PDF pdf, String title) {
        this.pdf = pdf;
        this.title = title;
        this.dirty = false;
        viewport.setDocumentPanel(this);
        if (pdf != null && pdf.getNumberOfPages() > 0) {
            viewport.setPage(pdf.getPage(0));
        }
        SwingUtilities.invokeLater(new FormRebuildTask(this));
        SwingUtilities.invokeLater(new TitleUpdateTask(this));
    }

    /**
     * Return the document shown in this panel, or null.
     */
    public PDF getPDF() {
        return pdf;
    }

    /**
     * Return the viewer this panel belongs to, or null.
     */
    public PDFViewer getViewer() {
        return viewer;
    }

    public DocumentViewport getViewport() {
        return viewport;
    }

    /**
     * Show the page at the given index, from 0.
     */
    public void setPageNumber(int index) {
        viewport.setPage(pdf.getPage(index));
        if (viewer != null) {
            viewer.fireDocumentPanelEvent(new DocumentPanelEvent("pageChanged", this));
        }
    }

    /**
     * Return the index, from 0, of the page shown, or -1 if there is none.
     */
    public int getPageNumber() {
        return viewport.getRenderingPage() == null ? -1 : viewport.indexOf(viewport.getRenderingPage());
    }

    /**
     * Return the zoom: 1 shows pages at their size, 72 pixels to the inch.
     */
    public float getZoom() {
        return zoom;
    }

    /**
     * Set the zoom, and show the pages again at it, staying on the same page.
     */
    public void setZoom(float zoom) {
        int page = getPageNumber();
        this.zoom = zoom;
        viewport.setDocumentPanel(this);
        if (page >= 0) {
            viewport.setPage(pdf.getPage(page));
        }
    }

    /**
     * Return the title of the window showing this panel.
     */
    public String getWindowTitle() {
        return title;
    }

    public LinearizedSupport getLinearizedSupport() {
        return linearizedSupport;
    }

    /**
     * Whether the document has changes that are not saved.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Mark the document as changed since it was saved, or not.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        SwingUtilities.invokeLater(new TitleUpdateTask(this));
    }

    /**
     * Whether the named action, such as "Save", is allowed on this document. It is, unless
     * the property <code>permission.</code><i>name</i> is "false".
     */
    public boolean hasPermission(String name) {
        return !"false".equals(getPanelProperty(this, "permission." + name));
    }

    /**
     * Return the side panel in the selected tab, or null if there is none.
     */
    public SidePanel getSelectedSidePanel() {
        return (SidePanel)sidePanelTabs.getSelectedComponent();
    }

    /**
     * Set a property of this panel.
     */
    public void setPanelProperty(String name, Object value) {
        properties.put(name, value);
    }

    /**
     * Return a property of the panel, or if the panel has not set it, the viewer's property of
     * that name; null if neither is set.
     */
    public static Object getPanelProperty(DocumentPanel panel, String name) {
        Object value = panel.properties.get(name);
        if (value == null && panel.viewer != null) {
            value = panel.viewer.getProperty(name);
        }
        return value;
    }
}
