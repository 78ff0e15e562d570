/*
 * Builds a Swing desktop window in which each opened PDF gets its own internal frame holding a
 * page viewport, thumbnail and page tabs, and page navigation controls. The toolbar button and the
 * menu item both call openFile, which asks the file chooser when no file is given and then queues
 * openDocument on the event thread. openDocument reads the file, prompting for a password if the
 * reader demands one, wraps it in a PDF and adds a maximized DocumentFrame to the desktop.
 * Activating or closing a frame calls updateMenuState, which records the selected frame as
 * activeFrame and enables print, zoom, settings and tile only while one exists. main queues
 * LaunchRunnable, which reads the command line, builds the top-level window and opens an optional
 * file.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileFilter;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PasswordException;

/**
 * <p>Just a simple PDF Viewer. It allows multiple documents
 * to be viewed on screen. It uses PDFViewport and
 * PDFScrollPane to view the document.
 */

public class PDFViewer extends JPanel {
    /**
     * Holds one DocumentFrame per open document; its selected frame is what updateMenuState treats
     * as active.
     */
    private JDesktopPane desktop;
    /**
     * Disabled until a document frame is selected; its action listener turns the chosen entry into
     * a dpi value for the active frame.
     */
    private JComboBox zoomBox;
    /**
     * printButton starts disabled and is enabled by updateMenuState only while a frame is
     * selected, because its listener calls activeFrame.print() directly.
     */
    private JButton openButton, printButton;
    private JToolBar toolBar;
    private JMenu fileMenu, windowMenu, settingsMenu;
    /**
     * tileItem and settingsItem start disabled for the same reason as printButton: their actions
     * need a selected frame.
     */
    private JMenuItem openItem, tileItem, settingsItem;
    private JMenuBar menuBar;
    private JPanel toolPanel;

    // the frame count
    private int frameCount = 0;

    // the current active document frame
    private DocumentFrame activeFrame;

    // the viewer frame
    private JFrame frame;

    // the current or selected PDF
    private PDF document;

    // the current dpi
    private float dpi;

    // starting directory for the file chooser
    File lastDirectory;

    // the file chooser for the application
    JFileChooser fileChooser;

    // the constructor
    PDFViewer(JFrame frame) {
        // The frame must be stored before buildUi runs, because buildUi installs the menu bar on
        // it.
        super();
        this.frame = frame;
        // set L&F
        try {
            // Any failure to switch look and feel is swallowed, so the viewer still starts with
            // the default one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
        } // get system L&F
        buildUi(); // build the UI
    }

    private void buildUi() {
        // 72 dpi is the base resolution; the zoom listener scales it by the chosen percentage.
        dpi = 72f;

        setPreferredSize(new Dimension(500, 500));

        // tool bar related
        toolPanel = new JPanel();
        toolPanel.setBorder(BorderFactory.createEtchedBorder());
        toolBar = new JToolBar();
        toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        toolBar.setBorder(BorderFactory.createEmptyBorder());

        // The button texts and tooltips come from the class's strings table by index, so
        // reordering that table changes every label.
        openButton = new JButton(PDFViewer.strings[12]);
        openButton.setToolTipText(PDFViewer.strings[4]);

        printButton = new JButton(PDFViewer.strings[7]);
        printButton.setToolTipText(PDFViewer.strings[20]);
        printButton.setEnabled(false);

        // menu related
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openItem = new JMenuItem();

        windowMenu = new JMenu();
        tileItem = new JMenuItem();
        tileItem.setEnabled(false);

        settingsMenu = new JMenu();
        settingsItem = new JMenuItem();
        settingsItem.setEnabled(false);

        // panel related
        setLayout(new BorderLayout());

        toolPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // tool bar for the app
        openButton.setPreferredSize(new Dimension(62, 32));
        // Passing null makes openFile show the file chooser rather than open a given file.
        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openFile(null);
            }
        });
        toolBar.add(openButton);

        printButton.setPreferredSize(new Dimension(62, 32));
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Relies on updateMenuState keeping this button disabled whenever activeFrame is
                // null.
                activeFrame.print();
            }
        });
        toolBar.add(printButton);

        // Fourteen zoom entries; their order matters because setSelectedIndex(4) below picks the
        // fifth as the initial choice.
        String[] arr = {PDFViewer.strings[27],
                PDFViewer.strings[19],
                PDFViewer.strings[21],
                PDFViewer.strings[3],
                PDFViewer.strings[10],
                PDFViewer.strings[24],
                PDFViewer.strings[5],
                PDFViewer.strings[2],
                PDFViewer.strings[8],
                PDFViewer.strings[17],
                PDFViewer.strings[11],
                PDFViewer.strings[16],
                PDFViewer.strings[9],
                PDFViewer.strings[14]};
        zoomBox = new JComboBox(arr);
        // When the system property at strings[30], lowercased, starts with strings[13], the combo
        // box font is shrunk to 10 point plain so the entries fit its 68-pixel width.
        if (System.getProperty(PDFViewer.strings[30]).toLowerCase().startsWith(PDFViewer.strings[13])) {
            zoomBox.setFont(zoomBox.getFont().deriveFont(Font.PLAIN, 10f));
        }
        zoomBox.setEnabled(false);
        zoomBox.setSelectedIndex(4);
        zoomBox.setPreferredSize(new Dimension(68, 32));
        zoomBox.setEditable(false);
        zoomBox.setToolTipText(PDFViewer.strings[25]);
        zoomBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                JComboBox jcb = (JComboBox) ae.getSource();
                if (jcb.getSelectedItem() == null)
                    return;
                // The entry is copied into a StringBuffer so a character can be removed before
                // Float.parseFloat reads the number.
                StringBuffer sb = new StringBuffer((String) jcb.getSelectedItem());
                sb.deleteCharAt(sb.lastIndexOf(""));
                float percent = Float.parseFloat(sb.toString());
                // multiply by (72 / 100)
                dpi = (72f / 100f) * percent;
                // The frame keeps the entry text so that updateMenuState can restore this zoom
                // choice when the frame is selected again.
                activeFrame.setPercent((String) jcb.getSelectedItem());
                activeFrame.setDPI(dpi);
            }
        });
        toolBar.add(zoomBox);
        toolPanel.add(toolBar);
        // The tool panel and the desktop are placed with BorderLayout constraint strings taken
        // from the strings table.
        add(toolPanel, PDFViewer.strings[22]);

        // desktop
        desktop = new JDesktopPane();
        // Gray matches the background that DocumentFrame sets on itself.
        desktop.setBackground(Color.GRAY);
        add(desktop, PDFViewer.strings[26]);

        // menu bar
        menuBar.setDoubleBuffered(true);
        fileMenu.setText(PDFViewer.strings[6]);
        openItem.setText(PDFViewer.strings[15]);
        openItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openFile(null);
            }
        });
        fileMenu.add(openItem);
        menuBar.add(fileMenu);

        settingsMenu.setText(PDFViewer.strings[23]);
        settingsItem.setText(PDFViewer.strings[18]);
        settingsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The settings dialog works on the active frame's viewport, so this item is
                // enabled only while a frame is selected.
                PDFViewport vp = activeFrame.getViewPort();
                new ViewportDialog(frame, vp, true);
            }
        });
        settingsMenu.add(settingsItem);
        menuBar.add(settingsMenu);

        windowMenu.setText(PDFViewer.strings[29]);
        tileItem.setText(PDFViewer.strings[28]);
        tileItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tileFrames();
            }
        });
        windowMenu.add(tileItem);
        menuBar.add(windowMenu);

        // The menu bar goes on the outer JFrame passed to the constructor, not on this panel.
        frame.setJMenuBar(menuBar);
        setVisible(true);

        // load & initialize a file chooser
        new Thread() {
            public void run() {
                fileChooser = new JFileChooser(lastDirectory);
                fileChooser.setFileFilter(new PdfFileFilter(PDFViewer.this));
            }

        }.start();
    }

    /**
     * method that kick starts the application
     *
     * @param args the command line params if any
     */
    public static void main(String[] args) {
        // All UI construction is queued onto the Swing event thread through LaunchRunnable.
        SwingUtilities.invokeLater(new LaunchRunnable(args));
    }

    /**
     * Opens a PDF document
     *
     * @param file the file to open
     */
    private void openDocument(File file) {
        try {
            PDFReader reader = null;
            try {
                // A PasswordException from the reader sends control to a password dialog instead
                // of failing the open.
                reader = new PDFReader(file);
            }
            catch (PasswordException e) {
                PasswordDialog pd = new PasswordDialog(frame, file);
                repaint();
                // If the dialog does not report a valid password, the method returns without
                // creating a frame or touching the menu state.
                if (!pd.isValidPswd())
                    return;
                reader = pd.getReader();
            }
            // The viewer's document field always holds the most recently opened PDF.
            document = new PDF(reader);
            DocumentFrame df = new DocumentFrame(this);
            df.setFrameIcon(PDFViewer.createImageIcon(PDFViewer.strings[1]));
            // New frames cascade by 30 pixels across and 20 down per step; frameCount wraps after
            // 10, so the eleventh frame starts back at 0,0.
            df.setBounds(frameCount * 30, frameCount * 20, 400, 200);
            frameCount = ((frameCount + 1) % 10);
            df.addInternalFrameListener(df.new DocumentFrameListener());

            // Every existing frame is un-maximized first so that only the new frame ends up
            // maximized.
            JInternalFrame[] ifArr = desktop.getAllFrames();
            for (int i = 0; i < ifArr.length; i++)
                ifArr[i].setMaximum(false);

            // The frame must be added to the desktop and shown before setMaximum, and the document
            // is set last, after the frame has its final size.
            desktop.add(df);
            df.show();
            df.setMaximum(true);
            df.setTitle(file.getName());
            df.setDocument(document);

        }
        catch (Exception e) {
            // Refreshes the controls from whatever frame is still selected before showing the
            // error, so the buttons match the desktop after a failed open.
            updateMenuState();
            ErrorDialog.showError(e, PDFViewer.strings[0], frame);
        }
    }

    /**
     * update menus and zoombox
     */
    private void updateMenuState() {
        // getSelectedFrame may return null when no frame is open or selected, and every enabled
        // flag below follows that null check.
        activeFrame = (DocumentFrame) desktop.getSelectedFrame();
        tileItem.setEnabled(activeFrame != null);
        settingsItem.setEnabled(activeFrame != null);
        if (activeFrame != null)
            zoomBox.setSelectedItem(activeFrame.getPercent());
        zoomBox.setEnabled(activeFrame != null);
        printButton.setEnabled(activeFrame != null);
    }

    final void openFile(File file) {
        // open an pdf file
        boolean ok = true;
        // With a null argument the chooser decides the file; cancelling it leaves ok false and
        // nothing is opened.
        if (file == null) {
            int option = fileChooser.showOpenDialog(frame);
            if (option == JFileChooser.APPROVE_OPTION) {
                repaint();
                // open the pdf file
                file = fileChooser.getSelectedFile();
            }
            else {
                ok = false;
            }
        }
        if (ok) {
            final File file1 = file;
            // Opening is queued on the event thread rather than run inline, so it happens after
            // the chooser dialog has closed and the window has repainted.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    openDocument(file1);
                }
            });
        }
    }

    /**
     * method to tile the frames
     */
    private void tileFrames() {
        try {
            // Each frame is restored from maximized or iconified state and then placed 20 pixels
            // further right and down than the previous one.
            JInternalFrame[] ifArr = desktop.getAllFrames();
            JInternalFrame activeFrame = desktop.getSelectedFrame();
            int x = 0, y = 0;
            // Walks the array from its end, so with three frames the last entry is placed at 0,0,
            // the middle at 20,20 and the first at 40,40, each 400 by 200.
            for (int i = ifArr.length - 1; i >= 0; i--) {
                ifArr[i].setMaximum(false);
                ifArr[i].setIcon(false);
                ifArr[i].setBounds(x, y, 400, 200);
                x += 20;
                y += 20;
            }
            // Reselects the frame that was active before tiling, since changing frame states can
            // alter the selection.
            if (activeFrame != null)
                desktop.setSelectedFrame(activeFrame);
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns an ImageIcon, or null if the path was invalid.
     *
     * @param path the path
     * @return the image
     */
    protected static ImageIcon createImageIcon(String path) {
        // The class named by strings[32] is loaded once and cached in resourceClass; icon paths
        // are then resolved relative to that class.
        Class c = resourceClass != null ? resourceClass : (resourceClass = loadClass(PDFViewer.strings[32]));
        URL imgURL = c.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        }
        else {
            // A missing resource is reported on standard error and null is returned, so callers
            // must handle a null icon.
            System.err.println(PDFViewer.strings[31] + path);
            return null;
        }
    }

    /**
     * Cached on the first createImageIcon call and reused for every later lookup.
     */
    static Class resourceClass;

    static Class loadClass(String name) {
        try {
            // A missing class becomes NoClassDefFoundError, an unchecked error, so createImageIcon
            // does not need to declare ClassNotFoundException.
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // starts the application from the command line arguments
    static class LaunchRunnable implements Runnable {
        private final String[] args;

        LaunchRunnable(String[] args) {
            this.args = args;
        }

        public void run() {
            File file = null;
            // With no arguments the viewer starts with an empty desktop.
            if (args.length > 0) {
                try {
                    // More than three arguments, or a first argument equal to strings[0], prints
                    // the message at strings[3] and stops before any window is built.
                    if (args.length > 3 || args[0].equals(PDFViewer.LaunchRunnable.strings[0])) {
                        System.err.println(PDFViewer.LaunchRunnable.strings[3]);
                        return;
                    }
                    else if (args.length == 1 || args.length == 3) {
                        // With one or three arguments the last one is the file path; with two
                        // arguments no file is taken.
                        String filePath = args[args.length - 1];
                        File pdfFile = new File(filePath);
                        // A path that is not a readable regular file is reported on standard error
                        // and the viewer still starts without a file.
                        if (!pdfFile.isFile() || !pdfFile.canRead()) {
                            System.err.println(PDFViewer.LaunchRunnable.strings[4] + filePath + "");
                            pdfFile = null;
                        }
                        else {
                            file = pdfFile;
                        }
                    }
                    // If the first argument equals strings[1], the second argument is passed to
                    // PDF.setLicenseKey; with only one argument args[1] throws and the catch below
                    // ends the launch.
                    if (args[0].equals(PDFViewer.LaunchRunnable.strings[1])) {
                        PDF.setLicenseKey(args[1]);
                    }

                }
                catch (Exception e) {
                    System.err.println(PDFViewer.LaunchRunnable.strings[3]);
                    return;
                }
            }
            JFrame frame = new JFrame(PDFViewer.LaunchRunnable.strings[6]);
            // getImage is called on the result of createImageIcon directly, so the icon resource
            // must be found here.
            frame.setIconImage(PDFViewer.createImageIcon(PDFViewer.LaunchRunnable.strings[2]).getImage());
            PDFViewer pdfViewer = new PDFViewer(frame);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    System.exit(0);
                }
            });
            // The viewer panel's constructor has already installed its menu bar on this frame.
            frame.getContentPane().add(PDFViewer.LaunchRunnable.strings[5], pdfViewer);
            frame.pack();
            Dimension scr_size = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension frm_size = frame.getSize();
            // Centers the window and keeps its corner on screen, for example a 1920-wide screen
            // and a 500-wide frame give x = 710.
            frame.setLocation(Math.max(0, (scr_size.width - frm_size.width) / 2),
                    Math.max(0, (scr_size.height - frm_size.height) / 2));
            frame.setVisible(true);
            // The file is opened only after the window is visible, through the same openFile path
            // the toolbar uses.
            if (file != null)
                pdfViewer.openFile(file);
        }

        /**
         * Built once when the nested class is initialized, by passing each literal through
         * decodeChars and then decodeString; the code refers to the entries only by index.
         */
        private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars(""))
                , decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")
                )};

        /**
         * For an array of fewer than two characters the first character gets an extra XOR with 4
         * before decodeString runs.
         */
        private static char[] decodeChars(String s) {
            char[] c = s.toCharArray();
            if (c.length < 2) {
                c[0] ^= 4;
            }
            return c;
        }

        private static String decodeString(char[] c) {
            for (int i = 0, len = c.length; i < len; i++) {
                // Each character is XORed with a key chosen by its position modulo 5, cycling 52,
                // 96, 25, 65, 4; position 7, for example, uses 7 % 5 = 2 and so key 25.
                c[i] ^= (char) (i % 5 == 0 ? 52 : i % 5 == 1 ? 96 : i % 5 == 2 ? 25 : i % 5 == 3 ? 65 : 4);
            }
            // intern returns the pooled instance, so equal results share one String object.
            return new String(c).intern();
        }
    }

    // internal frame for a pdf document
    static class DocumentFrame extends JInternalFrame implements PDFViewport.ViewportObserver {
        private JSplitPane splitPane;
        private JTabbedPane tabs;
        private JPanel toolPanel;
        private JButton firstButton, lastButton, previousButton, nextButton;
        JFormattedTextField pageField;
        private PDFScrollPane scrollPane;
        PDFViewport viewport;
        private ThumbnailView thumbnails;
        PageView pageView;
        PDF document;
        int pageIndex;
        private String percent;
        private final PDFViewer viewer;

        public DocumentFrame(PDFViewer viewer) {
            // The flags make the frame resizable, closable, maximizable and iconifiable.
            super("", true, true, true, true);
            this.viewer = viewer;
            // Each new frame starts with the zoom text at strings[2] until the zoom box assigns
            // another.
            percent = PDFViewer.DocumentFrame.strings[2];
            pageIndex = 0;
            setBackground(Color.GRAY);

            scrollPane = new PDFScrollPane();
            viewport = scrollPane.getViewport();

            toolPanel = new JPanel();
            toolPanel.setBorder(BorderFactory.createEtchedBorder());

            firstButton = new JButton(PDFViewer.DocumentFrame.strings[7]);
            previousButton = new JButton("");
            nextButton = new JButton("");
            lastButton = new JButton(PDFViewer.DocumentFrame.strings[6]);

            tabs = new JTabbedPane(JTabbedPane.LEFT);
            thumbnails = new ThumbnailView(viewport);
            thumbnails.setOpaque(true);
            tabs.addTab(PDFViewer.DocumentFrame.strings[3], null, thumbnails, PDFViewer.DocumentFrame.strings[3]);
            // pageView and this frame both observe the viewport, so page changes made anywhere
            // reach both.
            pageView = new PageView(viewport);
            tabs.addTab(PDFViewer.DocumentFrame.strings[0], null, pageView, PDFViewer.DocumentFrame.strings[0]);
            tabs.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    JTabbedPane tabbedPane = (JTabbedPane) event.getSource();
                    int idx = tabbedPane.getSelectedIndex();
                    // The page tab receives the document only when it is first selected, which
                    // avoids loading it for frames that never open that tab.
                    if (idx == 1) {
                        pageView.setDocument(document);
                    }
                }

            });
            tabs.setSelectedIndex(0);

            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, scrollPane);
            splitPane.setOneTouchExpandable(true);
            // A divider at 0 starts the thumbnail tabs collapsed; the one-touch arrows let the
            // user expand them.
            splitPane.setDividerLocation(0);
            splitPane.setDividerSize(10);
            splitPane.setResizeWeight(0.0);

            getContentPane().add(splitPane, PDFViewer.DocumentFrame.strings[5]);

            firstButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pageIndex = 0;
                    viewport.setPageNumber(pageIndex);
                }

            });
            toolPanel.add(firstButton);

            previousButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Previous and next do not check bounds themselves; updatePageControls
                    // disables them on the first and last page.
                    pageIndex--;
                    viewport.setPageNumber(pageIndex);
                }

            });
            toolPanel.add(previousButton);

            pageField = new JFormattedTextField();
            pageField.setPreferredSize(new Dimension(70, 21));
            pageField.setHorizontalAlignment(JFormattedTextField.CENTER);
            pageField.setEditable(true);
            pageField.addKeyListener(new PageFieldKeyListener(this));
            pageField.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent fe) {
                    pageField.selectAll();
                }
            });
            toolPanel.add(pageField);

            nextButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pageIndex++;
                    viewport.setPageNumber(pageIndex);
                }

            });
            toolPanel.add(nextButton);

            lastButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Page indexes are zero based, so a 12-page document jumps to index 11.
                    pageIndex = document.getNumberOfPages() - 1;
                    viewport.setPageNumber(pageIndex);
                }

            });
            toolPanel.add(lastButton);

            toolPanel.setVisible(false);

            getContentPane().add(toolPanel, PDFViewer.DocumentFrame.strings[1]);

            // title is still the empty string passed to super, and openDocument later replaces
            // this with the file name.
            setTitle(PDFViewer.DocumentFrame.strings[4] + title + "");

            splitPane.setVisible(true);
            toolPanel.setVisible(true);

            viewport.addObserver(pageView);
            viewport.addObserver(this);
        }

        public void setDocument(PDF document) {
            this.document = document;
            // The viewport and the thumbnails both get the same PDF; the page tab gets it only
            // when selected.
            viewport.setDocument(this.document);
            thumbnails.setDocument(this.document);
        }

        public void setDPI(double dpi) {
            // Zooming is ignored until a document has been set.
            if (document == null)
                return;
            viewport.setDPI(dpi);
        }

        public void setPercent(String percent) {
            this.percent = percent;
        }

        public String getPercent() {
            return percent;
        }

        public void print() {
            // Printing is ignored until a document has been set.
            if (document == null)
                return;
            viewport.print();
        }

        public PDFViewport getViewPort() {
            return viewport;
        }

        // -- PDFViewport.ViewportObserver implementation
        public void viewportChanged(double pageX, double pageY) {
            // Callbacks before setDocument are ignored, because updatePageControls needs the page
            // count.
            if (document == null)
                return;
            // Reads the page back from the viewport so that button, field and thumbnail navigation
            // all end with the same pageIndex.
            this.pageIndex = viewport.getPageNumber();
            updatePageControls();
        }


        private void updatePageControls() {
            // For a one-page document both this check and the one below are true, so all four
            // buttons end up disabled.
            if (pageIndex == document.getNumberOfPages() - 1) {
                nextButton.setEnabled(false);
                lastButton.setEnabled(false);
            }
            else {
                nextButton.setEnabled(true);
                lastButton.setEnabled(true);
            }
            if (pageIndex == 0) {
                previousButton.setEnabled(false);
                firstButton.setEnabled(false);
            }
            else {
                previousButton.setEnabled(true);
                firstButton.setEnabled(true);
            }
            // Shows the one-based page, then strings[8], then the page count; index 4 in a 12-page
            // document shows 5, the separator, then 12.
            pageField.setText((pageIndex + 1) + PDFViewer.DocumentFrame.strings[8] + document.getNumberOfPages());
        }

        public void writeAsTIFFComplete() {
            // Shows an information dialog with the message at strings[9] and the title at
            // strings[10].
            JOptionPane.showMessageDialog(this, PDFViewer.DocumentFrame.strings[9], PDFViewer.DocumentFrame.strings[10], JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Filled at class initialization like the other tables, with this class's own XOR keys;
         * entries are used only by index.
         */
        private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars(""))
                , decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
                , decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars(""))};

        private static char[] decodeChars(String s) {
            char[] c = s.toCharArray();
            // Single-character input gets an extra XOR with 78 first.
            if (c.length < 2) {
                c[0] ^= 78;
            }
            return c;
        }

        private static String decodeString(char[] c) {
            for (int i = 0, len = c.length; i < len; i++) {
                // Position keys cycle 73, 23, 44, 107, 78 by index modulo 5.
                c[i] ^= (char) (i % 5 == 0 ? 73 : i % 5 == 1 ? 23 : i % 5 == 2 ? 44 : i % 5 == 3 ? 107 : 78);
            }
            return new String(c).intern();
        }


        class DocumentFrameListener extends InternalFrameAdapter {

            public void internalFrameClosing(InternalFrameEvent e) {
                // we need to close the active frame.
                DocumentFrame.this.dispose();
                // The frame is disposed before being removed from the desktop and before the menu
                // state is refreshed.
                viewer.desktop.remove(e.getInternalFrame());
                // Steps the cascade counter back so the next new frame reuses the closed frame's
                // offset.
                viewer.frameCount = ((viewer.frameCount - 1) % 10);
                viewer.updateMenuState();
            }

            public void internalFrameActivated(InternalFrameEvent e) {
                // Keeps activeFrame and the zoom, print, settings and tile controls in step with
                // the frame the user selects.
                viewer.updateMenuState();
            }
        }

    }

    // jumps to the page typed into the page field when Enter is pressed
    static class PageFieldKeyListener extends KeyAdapter {
        private final DocumentFrame frame;
        /**
         * The two entries are the separator written back to the page field and the marker searched
         * for when reading it.
         */
        private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars(""))};

        PageFieldKeyListener(DocumentFrame frame) {
            this.frame = frame;
        }

        public void keyPressed(KeyEvent e) {
            // Starts from the current index so a failed parse falls through to restoring the field
            // text.
            int page = frame.pageIndex;
            boolean goodPage = true;
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                try {
                    String str = frame.pageField.getText();
                    // If the text contains the marker at strings[1], only the part ending one
                    // character before the marker is kept.
                    if (str.indexOf(PDFViewer.PageFieldKeyListener.strings[1]) != -1) {
                        str = str.substring(0, str.indexOf(PDFViewer.PageFieldKeyListener.strings[1]) - 1);
                    }
                    // Any parse failure, including empty text, sets goodPage to false and the
                    // field is rewritten.
                    page = Integer.parseInt(str.trim());
                }
                catch (Exception exc) {
                    goodPage = false;
                }
                if (goodPage) {
                    // Accepts only a one-based page in 1 to the page count that differs from the
                    // page shown; with 10 pages on page 3, typing 7 moves to index 6, while typing
                    // 3, 0 or 11 rewrites the field.
                    if ((page != frame.pageIndex + 1) && page > 0 && (page <= frame.document.getNumberOfPages())) {
                        frame.pageIndex = page - 1;
                        frame.viewport.setPageNumber(frame.pageIndex);
                    }
                    else {
                        frame.pageField.setText((frame.pageIndex + 1) + PDFViewer.PageFieldKeyListener.strings[0] + frame.document.getNumberOfPages());
                    }
                }
                else {
                    frame.pageField.setText((frame.pageIndex + 1) + PDFViewer.PageFieldKeyListener.strings[0] + frame.document.getNumberOfPages());
                }
            }
        }

        private static char[] decodeChars(String s) {
            char[] c = s.toCharArray();
            if (c.length < 2) {
                // Single-character input gets an extra XOR with 100 first.
                c[0] ^= 100;
            }
            return c;
        }

        private static String decodeString(char[] c) {
            for (int i = 0, len = c.length; i < len; i++) {
                // Position keys cycle 40, 30, 30, 46, 100 by index modulo 5.
                c[i] ^= (char) (i % 5 == 0 ? 40 : i % 5 == 1 ? 30 : i % 5 == 2 ? 30 : i % 5 == 3 ? 46 : 100);
            }
            return new String(c).intern();
        }
    }

    static class PdfFileFilter extends FileFilter {
        private final PDFViewer viewer;

        PdfFileFilter(PDFViewer viewer) {
            this.viewer = viewer;
        }

        public boolean accept(File f) {
            // Directories are always accepted so the chooser can navigate through them.
            if (f.isDirectory()) {
                return true;
            }
            String extension = "";
            String name = f.getName();
            // The extension is taken only when the last dot is neither the first nor the last
            // character, so a.B.Txt gives txt, while .hidden and name. give an empty extension.
            int idx = name.lastIndexOf('.');
            if (idx > 0 && (idx < (name.length() - 1)))
                extension = name.substring(idx + 1).toLowerCase();
            // Lowercasing first makes the comparison case-insensitive.
            if (extension.equals(PDFViewer.PdfFileFilter.strings[1])) {
                return true;
            }
            return false;
        }

        public String getDescription() {
            // The description shown in the chooser's filter list is strings[0].
            return PDFViewer.PdfFileFilter.strings[0];
        }

        private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars(""))};

        private static char[] decodeChars(String s) {
            char[] c = s.toCharArray();
            if (c.length < 2) {
                // Single-character input gets an extra XOR with 85 first.
                c[0] ^= 85;
            }
            return c;
        }

        private static String decodeString(char[] c) {
            for (int i = 0, len = c.length; i < len; i++) {
                // Position keys cycle 12, 59, 52, 17, 85 by index modulo 5.
                c[i] ^= (char) (i % 5 == 0 ? 12 : i % 5 == 1 ? 59 : i % 5 == 2 ? 52 : i % 5 == 3 ? 17 : 85);
            }
            return new String(c).intern();
        }

    }

    /**
     * Thirty-three entries built at class initialization; buildUi, openDocument and
     * createImageIcon refer to them by index, so the order must not change.
     */
    private static String[] strings = {decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            // Single-character input gets an extra XOR with 90 first.
            c[0] ^= 90;
        }
        return c;
    }

    private static String decodeString(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            // Position keys cycle 126, 97, 42, 118, 90 by index modulo 5; position 5 uses key 126
            // again.
            c[i] ^= (char) (i % 5 == 0 ? 126 : i % 5 == 1 ? 97 : i % 5 == 2 ? 42 : i % 5 == 3 ? 118 : 90);
        }
        // Interned so that equal results share one pooled String.
        return new String(c).intern();
    }

}
