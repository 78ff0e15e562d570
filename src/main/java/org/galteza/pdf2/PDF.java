package org.galteza.pdf2;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.galteza.util.MD5;
import org.galteza.util.log.JULHandler;
import org.galteza.util.log.LogSink;

/**
 * A PDF document: its pages and its catalog, created new or read with a {@link PDFReader},
 * and written as a complete file by {@link #render}.
 */
public class PDF {

    /**
     * The version of this library.
     */
    public static final String VERSION = "2.0";

    /**
     * Set the license key. No key scheme can be checked here, so the key licenses nothing and
     * {@link #isLicensed} stays false.
     */
    public static void setLicenseKey(String key) {
    }

    /**
     * The major version of the Java runtime, such as 17.
     */
    static final int javaVersion = Runtime.version().feature();

    /**
     * Whether the XFA of a form is read into an XFADocument. On unless turned off.
     */
    static boolean xfaSupported = true;

    /**
     * Whether rich text fields are laid out from their rich text. On unless turned off.
     */
    static boolean richLayoutEnabled = true;

    /**
     * Throw an IllegalStateException if the document's encryption does not grant the named right,
     * which a change to the document needs.
     */
    void assertModifiable(String right) {
        if (encryptionHandler != null && !encryptionHandler.hasRight(right)) {
            throw new IllegalStateException("The document may not be changed: the right \"" + right + "\" is not granted");
        }
    }

    private static LogSink log;

    private final PDFDictionary trailer;
    private final PDFDictionary catalog;
    private Form form;
    private FontResources resources;
    private JSEngine jsEngine;
    private JSCoreMethods jsCore;
    /**
     * Tells of changes made to the document, such as a named action set.
     */
    final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    // The optional content layers read from the file, whose states are written when the document
    // is rendered
    private final List<OptionalContentLayer> layers = new ArrayList<OptionalContentLayer>();

    /**
     * Return the engine that runs the document's JavaScript, created when it is first needed.
     */
    JSEngine getJSManager() {
        if (jsEngine == null) {
            try {
                jsEngine = new JSEngine(this, jsCore == null ? new JSCoreMethods() : jsCore);
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
        return jsEngine;
    }

    /**
     * Set the methods that the document's JavaScript calls back, such as the JSManager of the
     * viewer that shows it; without them scripts get a plain JSCoreMethods.
     */
    public void setJSCoreMethods(JSCoreMethods core) {
        jsCore = core;
        jsEngine = null;
    }

    /**
     * Return the fonts of the document, outside its pages, that are prepared before it is written.
     */
    FontResources getResources() {
        if (resources == null) {
            resources = new FontResources();
        }
        return resources;
    }
    private final List<PDFPage> pages = new ArrayList<PDFPage>();
    private final OutputProfile basicProfile;
    private OutputProfile outputProfile = new OutputProfile(OutputProfile.Default);
    private final XRefTable xref;
    private EncryptionHandler encryptionHandler;
    private OutputProfile scannedProfile;

    /**
     * Create a new, empty document.
     */
    public PDF() {
        trailer = new PDFDictionary();
        catalog = new PDFDictionary();
        catalog.put("Type", new PDFName("Catalog"));
        trailer.put("Root", catalog);
        basicProfile = new OutputProfile(OutputProfile.Default);
        xref = new XRefTable();
        encryptionHandler = null;
    }

    /**
     * Create a document from one read by a PDFReader. Its pages are taken from the catalog's page
     * tree, with the attributes they inherit.
     */
    public PDF(PDFReader reader) {
        xref = reader.getXRefTable();
        trailer = xref.getTrailer();
        catalog = trailer.getDictionary("Root");
        basicProfile = reader.getOutputProfile();
        setEncryptionHandler(reader.getEncryptionHandler());
        PDFDictionary root = catalog.getDictionary("Pages");
        if (root != null) {
            addPages(root, new PDFDictionary(), new java.util.IdentityHashMap<PDFObject,Boolean>());
        }
        for (XRefTable t=xref;t!=null;t=t.getPrevious()) {
            for (java.util.Iterator<XRefTable.Entry> i=t.entries();i.hasNext();) {
                XRefTable.Entry e = i.next();
                if (e.getObject() != null && e.getObject().getClass() == PDFDictionary.class) {
                    e.setObject(typed((PDFDictionary)e.getObject()));
                }
                adopt(e.getObject());
            }
        }
    }

    // Make an object read from the file, and the arrays and dictionaries it holds, this document's
    private void adopt(PDFObject o) {
        if ((o instanceof PDFDictionary || o instanceof PDFArray) && o.owner == null) {
            o.owner = this;
            if (o instanceof PDFArray) {
                for (int i=0;i<((PDFArray)o).size();i++) {
                    adopt(((PDFArray)o).get(i));
                }
            } else {
                for (String key : ((PDFDictionary)o).keySet()) {
                    adopt(((PDFDictionary)o).getRaw(key));
                }
            }
        }
    }

    /**
     * Return a form field or an annotation read from a file as the class that stands for it,
     * chosen by its field type (FT, and the radio and pushbutton flags of Ff) or its annotation
     * Subtype; any other dictionary is returned as it is. A widget with no field name of its own
     * is a widget of its parent field. An optional content group is a layer, shown as the
     * default configuration of the document's OCProperties says; an optional content membership
     * dictionary is a descriptor; the outline and its items are bookmarks of this document.
     */
    PDFDictionary typed(PDFDictionary d) {
        PDFName subtype = d.getName("Subtype");
        boolean field = d.has("FT") || (d.has("T") && inherited(d, "FT") != null);
        if (new PDFName("Widget").equals(subtype) && !d.has("T")) {
            return new WidgetAnnotation(d);
        } else if (field && !(d.getArray("Kids") != null && d.getArray("Kids").size() > 0 && d.getArray("Kids").getDictionary(0) != null && d.getArray("Kids").getDictionary(0).has("T"))) {
            String ft = ((PDFName)inherited(d, "FT")).getValue();
            PDFNumber ff = (PDFNumber)inherited(d, "Ff");
            int flags = ff == null ? 0 : ff.intValue();
            if (ft.equals("Tx")) {
                return new FormText(d);
            } else if (ft.equals("Ch")) {
                return new FormChoice(d);
            } else if (ft.equals("Sig")) {
                return new FormSignature(d);
            } else if (ft.equals("Btn")) {
                return (flags & 0x10000) != 0 ? new FormButton(d) : (flags & 0x8000) != 0 ? new FormRadioButton(d) : new FormCheckbox(d);
            }
        } else if (subtype != null && (new PDFName("Annot").equals(d.get("Type")) || d.has("Rect"))) {
            String s = subtype.getValue();
            if (s.equals("FreeText")) {
                return new AnnotationText(d);
            } else if (s.equals("Text")) {
                return new AnnotationNote(d);
            } else if (s.equals("Stamp")) {
                return new AnnotationStamp(d);
            } else if (s.equals("Link")) {
                return new AnnotationLink(d);
            } else if (s.equals("Highlight") || s.equals("Underline") || s.equals("Squiggly") || s.equals("StrikeOut")) {
                return new AnnotationMarkup(d);
            } else if (s.equals("Square") || s.equals("Circle") || s.equals("Line") || s.equals("Polygon") || s.equals("PolyLine") || s.equals("Ink")) {
                return new AnnotationShape(d);
            } else if (s.equals("FileAttachment")) {
                return new AnnotationFile(d);
            } else if (s.equals("Popup")) {
                return new PopupAnnotation(d);
            }
        } else if (new PDFName("OCG").equals(d.get("Type"))) {
            PDFDictionary properties = catalog.getDictionary("OCProperties");
            OptionalContentLayer layer = new OptionalContentLayer(d, properties == null ? null : properties.getDictionary("D"));
            layers.add(layer);
            return layer;
        } else if (new PDFName("OCMD").equals(d.get("Type"))) {
            return new OptionalContentDescriptor(d, "OCMD");
        } else if (new PDFName("Outlines").equals(d.get("Type")) || d == catalog.getDictionary("Outlines") || (d.has("Title") && d.has("Parent"))) {
            return new PDFBookmark(d);
        }
        return d;
    }

    /**
     * Return the value of a key of a dictionary or of the nearest of its Parents that has it.
     */
    private static PDFObject inherited(PDFDictionary d, String key) {
        for (int i=0;d!=null && i<64;i++) {
            if (d.has(key)) {
                return d.get(key);
            }
            d = d.getDictionary("Parent");
        }
        return null;
    }

    private void addPages(PDFDictionary node, PDFDictionary inherited, java.util.Map<PDFObject,Boolean> seen) {
        if (seen.put(node, Boolean.TRUE) != null) {
            return;
        }
        PDFArray kids = node.getArray("Kids");
        if (kids == null) {
            PDFPage page = new PDFPage(node);
            for (String key : inherited.keySet()) {
                if (!page.has(key)) {
                    page.put(key, inherited.get(key));
                }
            }
            page.remove("Parent");
            page.setPDF(this);
            pages.add(page);
            xref.replace(node, page);
            return;
        }
        PDFDictionary inherit = new PDFDictionary(inherited);
        String[] keys = { "Resources", "MediaBox", "CropBox", "Rotate" };
        for (int i=0;i<keys.length;i++) {
            if (node.has(keys[i])) {
                inherit.put(keys[i], node.get(keys[i]));
            }
        }
        for (int i=0;i<kids.size();i++) {
            PDFDictionary kid = kids.getDictionary(i);
            if (kid != null) {
                addPages(kid, inherit, seen);
            }
        }
    }

    /**
     * Return the pages of the document, as a list that can be changed: a page added to it is
     * part of the document.
     */
    public List<PDFPage> getPages() {
        return new java.util.AbstractList<PDFPage>() {
            public PDFPage get(int i) {
                return pages.get(i);
            }
            public int size() {
                return pages.size();
            }
            public PDFPage set(int i, PDFPage page) {
                page.setPDF(PDF.this);
                return pages.set(i, page);
            }
            public void add(int i, PDFPage page) {
                page.setPDF(PDF.this);
                pages.add(i, page);
            }
            public PDFPage remove(int i) {
                return pages.remove(i);
            }
        };
    }

    /**
     * Return the page at the given index, from 0.
     */
    public PDFPage getPage(int i) {
        return pages.get(i);
    }

    public int getNumberOfPages() {
        return pages.size();
    }

    /**
     * Set the profile that the output must follow, with the features it requires and denies.
     */
    public void setOutputProfile(OutputProfile profile) {
        this.outputProfile = new OutputProfile(profile);
    }

    /**
     * Return the profile of the features this document has.
     */
    OutputProfile getBasicOutputProfile() {
        return basicProfile;
    }

    XRefTable getXRefTable() {
        return xref;
    }

    /**
     * Return a locator that finds the number and generation the document's objects were read
     * under.
     */
    ObjectLocator getObjectLocator() {
        return new ObjectLocator(xref);
    }

    EncryptionHandler getEncryptionHandler() {
        return encryptionHandler;
    }

    /**
     * Set the handler that encrypts the document when it is written, such as a
     * StandardEncryptionHandler or a PublicKeyEncryptionHandler made for writing, or null to
     * write it unencrypted.
     */
    public void setEncryptionHandler(EncryptionHandler handler) {
        if (handler != null) {
            handler.setOwner(this);
        }
        encryptionHandler = handler;
    }

    /**
     * Return an entry of the document's Info dictionary, such as "Title", as text, or null if it
     * is not set.
     */
    public String getInfo(String key) {
        PDFDictionary info = trailer.getDictionary("Info");
        PDFString s = info == null ? null : info.getString(key);
        return s == null ? null : s.decode(TextEncoding.PDF_2);
    }

    /**
     * Set an entry of the document's Info dictionary to the text of a value, or remove it if the
     * value is null.
     */
    public void setInfo(String key, Object value) {
        PDFDictionary info = trailer.getDictionary("Info");
        if (info == null) {
            info = new PDFDictionary();
            trailer.put("Info", info);
        }
        info.put(key, value == null ? null : new PDFString(value.toString()));
    }

    /**
     * Return a viewer option of the document: "pagelayout" is the catalog's PageLayout, such as
     * "OneColumn", or null if it is not set. Other options are null.
     */
    public Object getOption(String name) {
        PDFName n = "pagelayout".equals(name) ? catalog.getName("PageLayout") : null;
        return n == null ? null : n.getValue();
    }

    /**
     * Set a viewer option of the document: "pagelayout" sets the catalog's PageLayout, or
     * removes it if the value is null. Other options are ignored.
     */
    public void setOption(String name, Object value) {
        if ("pagelayout".equals(name)) {
            catalog.put("PageLayout", value == null ? null : new PDFName(value.toString()));
        }
    }

    /**
     * Return the dictionary that the named entry of the trailer refers to, such as "Root" for the
     * catalog, or null if it has none.
     */
    PDFDictionary getTrailerDictionary(String key) {
        return trailer.getDictionary(key);
    }

    /**
     * Return the document's XMP metadata, read from the catalog's Metadata stream, or null if it
     * has none.
     */
    XMPMetadata getXMP() {
        PDFStream metadata = catalog.getStream("Metadata");
        return metadata == null ? null : new XMPMetadata(metadata);
    }

    /**
     * Return the top-level bookmarks of the document. The catalog's Outlines dictionary is made
     * a PDFBookmark, added empty if there is none, so changes to the list are made to the
     * document.
     */
    public List<PDFBookmark> getBookmarks() {
        PDFDictionary outlines = catalog.getDictionary("Outlines");
        if (outlines == null) {
            outlines = new PDFDictionary();
            outlines.put("Type", new PDFName("Outlines"));
        }
        if (!(outlines instanceof PDFBookmark)) {
            outlines = new PDFBookmark(outlines);
            catalog.put("Outlines", outlines);
        }
        return ((PDFBookmark)outlines).getBookmarks();
    }

    /**
     * Return the document's action for the event: its OpenAction for Event.OPEN, else the entry
     * of its additional actions (AA). An OpenAction that is a destination, not an action, gives
     * null. The action is made a PDFAction in the document.
     */
    PDFAction getAction(Event event) {
        String key = Event.getKey(event);
        PDFDictionary holder = key == null ? catalog : catalog.getDictionary("AA");
        if (key == null) {
            key = "OpenAction";
        }
        PDFObject o = holder == null ? null : holder.get(key);
        if (!(o instanceof PDFDictionary)) {
            return null;
        }
        if (!(o instanceof PDFAction)) {
            o = new PDFAction((PDFDictionary)o);
            holder.put(key, o);
        }
        return (PDFAction)o;
    }

    /**
     * Return the document's named JavaScript (the JavaScript name tree of the catalog's Names),
     * by name. With create true, a tree is added if there is none; else null is returned.
     */
    java.util.Map<String,PDFAction> getJavaScriptMap(boolean create) {
        PdfTypedDictionary tree = getNameTree("JavaScript", create);
        return tree == null ? null : NameTree.ofActions(tree);
    }

    /**
     * Return the root of the EmbeddedFiles name tree of the catalog's Names. With create true, a
     * tree is added if there is none; else null is returned.
     */
    PdfTypedDictionary getEmbeddedFilesTree(boolean create) {
        return getNameTree("EmbeddedFiles", create);
    }

    /**
     * Return the document's embedded files by name, or null if it has none.
     */
    java.util.Map<String,EmbeddedFile> getEmbeddedFiles() {
        PdfTypedDictionary tree = getEmbeddedFilesTree(false);
        return tree == null ? null : NameTree.ofEmbeddedFiles(tree, null);
    }

    /**
     * Return the language of the document, from the catalog's Lang entry, or null if it has none
     * or it is not a valid language tag.
     */
    java.util.Locale getLocale() {
        PDFString lang = catalog.getString("Lang");
        return lang == null ? null : parseLocale(lang.decode(TextEncoding.PDF_2), false);
    }

    /**
     * Parse a language tag such as "en-GB".
     * @param strict if true an invalid tag throws IllegalArgumentException; if false it gives null
     * @return the Locale, or null if the tag is empty or (when not strict) invalid
     */
    static java.util.Locale parseLocale(String tag, boolean strict) {
        try {
            java.util.Locale locale = new java.util.Locale.Builder().setLanguageTag(tag).build();
            return locale.getLanguage().length() == 0 ? null : locale;
        } catch (java.util.IllformedLocaleException e) {
            if (strict) {
                throw new IllegalArgumentException("Invalid language \"" + tag + "\"", e);
            }
            return null;
        }
    }

    /**
     * Return the document's named destinations (the Dests name tree of the catalog's Names) by
     * name, as GoTo actions, or an empty map if it has none.
     */
    java.util.Map<String,PDFAction> getNamedActions() {
        PdfTypedDictionary tree = getNameTree("Dests", false);
        return tree == null ? java.util.Collections.<String,PDFAction>emptyMap() : NameTree.ofNamedActions(tree);
    }

    /**
     * Return the interactive form of this document, made from the catalog's AcroForm entry, or
     * a new empty one that is put there if it has none.
     */
    public Form getForm() {
        if (form == null) {
            PDFDictionary acroform = catalog.getDictionary("AcroForm");
            form = acroform == null ? new Form() : new Form(acroform);
            form.setPDF(this);
            if (acroform != null) {
                form.normalizeElements();
            }
            catalog.put("AcroForm", form);
        }
        return form;
    }

    /**
     * Set the values of the form's fields to those given in an FDF file. Fields the form doesn't
     * have are ignored.
     */
    public void importFDF(FDF fdf) {
        Form form = getForm();
        for (java.util.Map.Entry<String,String> e : fdf.getFieldValues().entrySet()) {
            FormElement element = form.getElement(e.getKey());
            if (element != null) {
                element.applyValue(e.getValue());
            }
        }
    }

    /*
     * The named name tree of the catalog's Names dictionary, made a PdfTypedDictionary in place,
     * with the nodes under its Kids, so that a NameTree can work on it.
     */
    private PdfTypedDictionary getNameTree(String name, boolean create) {
        PDFDictionary names = catalog.getDictionary("Names");
        if (names == null) {
            if (!create) {
                return null;
            }
            names = new PDFDictionary();
            catalog.put("Names", names);
        }
        PDFDictionary tree = names.getDictionary(name);
        if (tree == null && !create) {
            return null;
        }
        if (!(tree instanceof PdfTypedDictionary)) {
            PdfTypedDictionary typed = new PdfTypedDictionary();
            if (tree != null) {
                typed.putAll(tree);
                typeKids(typed);
            }
            names.put(name, typed);
            tree = typed;
        }
        return (PdfTypedDictionary)tree;
    }

    private static void typeKids(PDFDictionary node) {
        PDFArray kids = node.getArray("Kids");
        for (int i=0;kids != null && i<kids.size();i++) {
            PDFDictionary kid = kids.getDictionary(i);
            if (kid != null && !(kid instanceof PdfTypedDictionary)) {
                kid = new PdfTypedDictionary(kid, null);
                kids.set(i, kid);
                typeKids(kid);
            }
        }
    }

    /**
     * Record the profile that an OutputProfiler found for this document.
     */
    void setScannedProfile(OutputProfile profile) {
        this.scannedProfile = profile;
    }

    /**
     * Write the document to a stream as a complete PDF file, encrypted if its encryption handler
     * requires it, and with the signature of each field that is to be signed. The stream is not
     * closed.
     */
    public void render(OutputStream out) throws IOException {
        for (int i=0;i<pages.size();i++) {
            pages.get(i).flush();
        }
        for (int i=0;i<layers.size();i++) {
            layers.get(i).update();
        }
        PDFDictionary root = catalog.getDictionary("Pages");
        if (root == null) {
            root = new PDFDictionary();
            catalog.put("Pages", root);
        }
        PDFArray kids = new PDFArray(pages.size());
        for (int i=0;i<pages.size();i++) {
            PDFPage page = pages.get(i);
            page.put("Parent", root);
            kids.add(page);
        }
        root.put("Type", new PDFName("Pages"));
        root.put("Kids", kids);
        root.put("Count", new PDFNumber(pages.size()));
        root.remove("Parent");
        if (trailer.getArray("ID") == null) {
            MD5 md5 = new MD5();
            md5.update(PDFObject.toBytes(System.currentTimeMillis() + " " + System.identityHashCode(this)));
            byte[] id = md5.getValue();
            PDFArray ids = new PDFArray(2);
            ids.add(new PDFString(id));
            ids.add(new PDFString(id));
            ((PDFString)ids.get(0)).setHex(true);
            ((PDFString)ids.get(1)).setHex(true);
            trailer.put("ID", ids);
        }
        OutputProfile profile = new OutputProfile(outputProfile);
        for (int i=0;i<OutputProfile.Feature.ALL.length;i++) {
            if (basicProfile.isSet(OutputProfile.Feature.ALL[i])) {
                profile.addFeature(OutputProfile.Feature.ALL[i]);
            }
        }
        EncryptionHandler handler = encryptionHandler != null && encryptionHandler.isRequired() ? encryptionHandler : null;
        if (handler != null) {
            handler.enableEncryptionFeatures(profile);
            handler.setFileId(trailer.getArray("ID").getString(0).getBytes());
            handler.prepareToEncrypt();
            trailer.put("Encrypt", handler.getRoot());
        } else {
            trailer.remove("Encrypt");
        }
        List<FormSignature> signatures = new ArrayList<FormSignature>();
        if (form != null) {
            for (FormElement e : form.getElements().values()) {
                if (e instanceof FormSignature && ((FormSignature)e).getState() == 2) {
                    signatures.add((FormSignature)e);
                }
            }
        }
        // A file to be signed is written to memory, then signed where room was reserved
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        try {
            PDFWriter writer = new PDFWriter(signatures.isEmpty() ? out : file, profile, handler);
            for (int i=0;i<signatures.size();i++) {
                signatures.get(i).reserve(writer);
            }
            writer.write(trailer, getResources());
            if (!signatures.isEmpty()) {
                byte[] b = file.toByteArray();
                for (int i=0;i<signatures.size();i++) {
                    signatures.get(i).sign(b, handler);
                }
                out.write(b);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("The document could not be signed: " + e.getMessage(), e);
        } finally {
            if (handler != null) {
                handler.finishedEncrypt();
            }
        }
    }

    /**
     * Make sure a class has been loaded and its static parts set up.
     */
    static void initialize(Class c) {
        try {
            Class.forName(c.getName(), true, c.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Load a helper class that a part of the library works with, and set up its static parts.
     */
    static void registerClass(Class c) {
        initialize(c);
    }

    /**
     * Return true if the given class may be used in full. No licence key can be checked here, so
     * no class is licensed: the callers keep to what an unlicensed use allows.
     */
    static boolean isLicensed(Class c) {
        return false;
    }

    /**
     * Return the manager that the library's settings are read from.
     */
    static PropertyManager getPropertyManager() {
        return PropertyManager.SYSTEM;
    }

    /**
     * Return the named setting as an integer, or 0 if it is not set or not a number.
     */
    static int getIntProperty(String name) {
        return getIntProperty(name, 0);
    }

    /**
     * Return the named setting as an integer, or the default given if it is not set or not a
     * number.
     */
    static int getIntProperty(String name, int def) {
        try {
            return Integer.parseInt(getPropertyManager().getProperty(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Log a warning.
     * @param code a short code naming the warning
     * @param msg the message
     */
    static void warning(String code, String msg) {
        LogSink l = log;
        if (l == null) {
            l = log = JULHandler.newHandler("org.galteza.pdf2");
        }
        l.log("WARNING", code + ": " + msg, null);
    }

    /**
     * Log a warning caused by an exception, with the exception.
     * @param code a short code naming the warning
     * @param msg the message
     * @param e the exception
     */
    static void warningException(String code, String msg, Exception e) {
        LogSink l = log;
        if (l == null) {
            l = log = JULHandler.newHandler("org.galteza.pdf2");
        }
        l.log("WARNING", code + ": " + msg, e);
    }

    /**
     * Return true if the logging settings turn on debug output for the named part of the library.
     */
    static boolean isDebugEnabled(String name) {
        LogSink l = log;
        if (l == null) {
            l = log = JULHandler.newHandler("org.galteza.pdf2");
        }
        return l.isLoggable(l.getLevel("debug", name));
    }

    /**
     * Log a debug message for the named part of the library, if debug output is on for it.
     */
    static void debug(String name, String msg) {
        if (isDebugEnabled(name)) {
            log.log(log.getLevel("debug", name), msg, null);
        }
    }
}
