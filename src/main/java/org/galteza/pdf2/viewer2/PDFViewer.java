package org.galteza.pdf2.viewer2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PropertyManager;

/**
 * The viewer: a toolbar and menus built from its {@link ViewerFeature features}, and a desktop
 * holding one {@link DocumentPanel} for each open document. Properties are read from the
 * {@link PropertyManager} set with {@link #setPropertyManager}; a feature reads its own under
 * <code>feature.</code><i>name</i><code>.</code><i>key</i>. Its texts are the UIManager strings
 * of the resource bundle org.galteza.pdf2.viewer2.resources.Text.
 */
public class PDFViewer extends JPanel {

    static {
        // The texts the viewer reads through UIManager
        UIManager.getDefaults().addResourceBundle("org.galteza.pdf2.viewer2.resources.Text");
    }

    private final List features = new ArrayList();
    private final List panels = new ArrayList();
    private final List listeners = new ArrayList();
    private final List documentWidgets = new ArrayList();
    private final JDesktopPane desktop;
    private final JToolBar toolBar;
    private final JMenuBar menuBar;
    private PropertyManager propertyManager;
    private DocumentPanel activePanel;
    private boolean initialized;

    /**
     * Create a viewer with the given features. Features that are not enabled by default are
     * left out.
     */
    public PDFViewer(List features) {
        super(new BorderLayout());
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        menuBar = new JMenuBar();
        desktop = new JDesktopPane();
        desktop.setBackground(Color.GRAY);
        JPanel top = new JPanel(new BorderLayout());
        top.add(menuBar, BorderLayout.NORTH);
        top.add(toolBar, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        add(desktop, BorderLayout.CENTER);
        setPreferredSize(new Dimension(800, 600));
        for (Iterator i=features.iterator();i.hasNext();) {
            ViewerFeature feature = (ViewerFeature)i.next();
            if (feature.isEnabledByDefault()) {
                this.features.add(feature);
            }
        }
        for (Iterator i=this.features.iterator();i.hasNext();) {
            ViewerFeature feature = (ViewerFeature)i.next();
            if (feature instanceof ViewerWidget) {
                addWidget((ViewerWidget)feature);
            }
        }
        enableDocumentWidgets(false);
    }

    /**
     * Initialize the features when the viewer is first shown, so that they read their
     * properties from the property manager set by then.
     */
    public void addNotify() {
        super.addNotify();
        if (!initialized) {
            initialized = true;
            for (Iterator i=features.iterator();i.hasNext();) {
                ((ViewerFeature)i.next()).initialize(this);
            }
        }
    }

    private void addWidget(ViewerWidget widget) {
        ActionListener listener = widget.createActionListener();
        if (widget.getButtonIcon() != null) {
            JButton button = new JButton();
            if (listener instanceof Action) {
                button.setAction((Action)listener);
            } else {
                button.addActionListener(listener);
            }
            URL url = ViewerWidget.class.getResource(widget.getButtonIcon());
            if (url != null) {
                button.setIcon(new ImageIcon(url));
            } else {
                button.setText(widget.getName());
            }
            button.setToolTipText(UIManager.getString(widget.getButtonToolTip()));
            toolBar.add(button);
            if (widget.isDocumentRequired()) {
                documentWidgets.add(button);
            }
        }
        if (widget.getMenuPath() != null) {
            StringTokenizer st = new StringTokenizer(widget.getMenuPath(), "\t");
            JMenu menu = null;
            String name = st.nextToken();
            while (st.hasMoreTokens()) {
                menu = findMenu(menu, name);
                name = st.nextToken();
            }
            JMenuItem item = new JMenuItem();
            if (listener instanceof Action) {
                item.setAction((Action)listener);
            } else {
                item.addActionListener(listener);
            }
            item.setText(name);
            if (widget.getMenuKey() != 0) {
                item.setAccelerator(KeyStroke.getKeyStroke(Character.toUpperCase(widget.getMenuKey()), InputEvent.CTRL_DOWN_MASK));
            }
            if (menu == null) {
                menuBar.add(item);
            } else {
                menu.add(item);
            }
            if (widget.isDocumentRequired()) {
                documentWidgets.add(item);
            }
        }
    }

    /**
     * Enable or disable the buttons and menu items of the widgets that need a document, and
     * their actions.
     */
    private void enableDocumentWidgets(boolean on) {
        for (Iterator i=documentWidgets.iterator();i.hasNext();) {
            AbstractButton button = (AbstractButton)i.next();
            if (button.getAction() != null) {
                button.getAction().setEnabled(on);
            }
            button.setEnabled(on);
        }
    }

    private JMenu findMenu(JMenu parent, String name) {
        int n = parent == null ? menuBar.getMenuCount() : parent.getItemCount();
        for (int i=0;i<n;i++) {
            Object o = parent == null ? menuBar.getMenu(i) : parent.getItem(i);
            if (o instanceof JMenu && ((JMenu)o).getText().equals(name)) {
                return (JMenu)o;
            }
        }
        JMenu menu = new JMenu(name);
        if (parent == null) {
            menuBar.add(menu);
        } else {
            parent.add(menu);
        }
        return menu;
    }

    /**
     * Create a viewer with every feature, in a frame of its own that ends the program when it is
     * closed, and show it.
     */
    public static PDFViewer newPDFViewer() {
        JFrame frame = new JFrame("PDF Viewer");
        PDFViewer viewer = new PDFViewer(new ArrayList(ViewerFeature.getAllFeatures()));
        frame.setContentPane(viewer);
        frame.addWindowListener(new ExitOnCloseAdapter(frame));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return viewer;
    }

    /**
     * Open a document in a new DocumentPanel and make it the active one.
     * @param pdf the document
     * @param name the name to show as its title, such as its file name
     */
    public void loadPDF(PDF pdf, String name) {
        final DocumentPanel panel = new DocumentPanel(this);
        panels.add(panel);
        fireDocumentPanelEvent(new DocumentPanelEvent("created", panel));
        JInternalFrame frame = new JInternalFrame(name == null ? "" : name, true, true, true, true);
        frame.setContentPane(panel);
        frame.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                setActiveDocumentPanel(panel);
            }
            public void internalFrameClosed(InternalFrameEvent e) {
                closeDocumentPanel(panel);
            }
        });
        frame.setBounds(0, 0, Math.max(400, desktop.getWidth()), Math.max(300, desktop.getHeight()));
        pdf.setJSCoreMethods(new JSManager(this, panel));
        panel.setPDF(pdf, name);
        desktop.add(frame);
        frame.setVisible(true);
        fireDocumentPanelEvent(new DocumentPanelEvent("loaded", panel));
        try {
            frame.setMaximum(true);
            frame.setSelected(true);
        } catch (PropertyVetoException e) { }
        setActiveDocumentPanel(panel);
    }

    void setActiveDocumentPanel(DocumentPanel panel) {
        if (panel != activePanel) {
            if (activePanel != null) {
                fireDocumentPanelEvent(new DocumentPanelEvent("deactivated", activePanel));
            }
            activePanel = panel;
            enableDocumentWidgets(panel != null);
            if (panel != null) {
                fireDocumentPanelEvent(new DocumentPanelEvent("activated", panel));
            }
        }
    }

    void closeDocumentPanel(DocumentPanel panel) {
        fireDocumentPanelEvent(new DocumentPanelEvent("closing", panel));
        panels.remove(panel);
        if (panel == activePanel) {
            setActiveDocumentPanel(panels.isEmpty() ? null : (DocumentPanel)panels.get(panels.size()-1));
        }
    }

    /**
     * Turn the viewer on or off. While it is off its toolbar and menus are disabled, and the
     * active document panel is reported as deactivated.
     */
    public void activate(boolean on) {
        toolBar.setEnabled(on);
        for (int i=0;i<toolBar.getComponentCount();i++) {
            toolBar.getComponent(i).setEnabled(on);
        }
        for (int i=0;i<menuBar.getMenuCount();i++) {
            menuBar.getMenu(i).setEnabled(on);
        }
        enableDocumentWidgets(on && activePanel != null);
        if (activePanel != null) {
            fireDocumentPanelEvent(new DocumentPanelEvent(on ? "activated" : "deactivated", activePanel));
        }
    }

    /**
     * Return the first feature that is an instance of the given class, or null.
     */
    public ViewerFeature getFeature(Class c) {
        for (Iterator i=features.iterator();i.hasNext();) {
            ViewerFeature feature = (ViewerFeature)i.next();
            if (c.isInstance(feature)) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Return the feature with the given name, or null.
     */
    public ViewerFeature getFeature(String name) {
        for (Iterator i=features.iterator();i.hasNext();) {
            ViewerFeature feature = (ViewerFeature)i.next();
            if (feature.getName().equals(name)) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Return the features of this viewer.
     */
    public ViewerFeature[] getFeatures() {
        return (ViewerFeature[])features.toArray(new ViewerFeature[features.size()]);
    }

    /**
     * Return the document panel the user is working in, or null if none is open.
     */
    public DocumentPanel getActiveDocumentPanel() {
        return activePanel;
    }

    /**
     * Return every open document panel.
     */
    public DocumentPanel[] getDocumentPanels() {
        return (DocumentPanel[])panels.toArray(new DocumentPanel[panels.size()]);
    }

    public void addDocumentPanelListener(DocumentPanelListener listener) {
        listeners.add(listener);
    }

    void fireDocumentPanelEvent(DocumentPanelEvent event) {
        DocumentPanelListener[] l = (DocumentPanelListener[])listeners.toArray(new DocumentPanelListener[listeners.size()]);
        for (int i=0;i<l.length;i++) {
            l[i].documentUpdated(event);
        }
    }

    /**
     * Set where the viewer reads its properties from.
     */
    public void setPropertyManager(PropertyManager propertyManager) {
        this.propertyManager = propertyManager;
    }

    /**
     * Return the named property, or null if it is not set or there is no property manager.
     */
    public String getProperty(String name) {
        return propertyManager == null ? null : propertyManager.getProperty(name);
    }
}
