package org.galteza.pdf2;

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
     * The major version of the Java runtime, such as 17.
     */
    static final int javaVersion = Runtime.version().feature();

    private static LogSink log;

    private final PDFDictionary trailer;
    private final PDFDictionary catalog;
    private final List<PDFPage> pages = new ArrayList<PDFPage>();
    private final OutputProfile basicProfile;
    private OutputProfile outputProfile = new OutputProfile(OutputProfile.Default);
    private final XRefTable xref;
    private final EncryptionHandler encryptionHandler;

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
        encryptionHandler = reader.getEncryptionHandler();
        if (encryptionHandler != null) {
            encryptionHandler.setOwner(this);
        }
        PDFDictionary root = catalog.getDictionary("Pages");
        if (root != null) {
            addPages(root, new PDFDictionary(), new java.util.IdentityHashMap<PDFObject,Boolean>());
        }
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
            replace(node, page);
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
     * Point the cross-reference entry that holds a page's dictionary at the page, so references
     * to it, from annotations or bookmarks, resolve to the page.
     */
    private void replace(PDFDictionary dict, PDFPage page) {
        for (XRefTable t=xref;t!=null;t=t.getPrevious()) {
            for (java.util.Iterator<XRefTable.Entry> i=t.entries();i.hasNext();) {
                XRefTable.Entry e = i.next();
                if (e.getObject() == dict) {
                    e.setObject(page);
                }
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

    EncryptionHandler getEncryptionHandler() {
        return encryptionHandler;
    }

    /**
     * Write the document to a stream as a complete PDF file. The stream is not closed.
     */
    public void render(OutputStream out) throws IOException {
        for (int i=0;i<pages.size();i++) {
            pages.get(i).flush();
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
        if (encryptionHandler != null) {
            encryptionHandler.setFileId(trailer.getArray("ID").getString(0).getBytes());
            encryptionHandler.prepareToEncrypt();
            trailer.put("Encrypt", encryptionHandler.getRoot());
        }
        try {
            new PDFWriter(out, profile, encryptionHandler).write(trailer);
        } finally {
            if (encryptionHandler != null) {
                encryptionHandler.finishedEncrypt();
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
     * Return the manager that the library's settings are read from.
     */
    static PropertyManager getPropertyManager() {
        return PropertyManager.SYSTEM;
    }

    /**
     * Return the named setting as an integer, or 0 if it is not set or not a number.
     */
    static int getIntProperty(String name) {
        try {
            return Integer.parseInt(getPropertyManager().getProperty(name));
        } catch (NumberFormatException e) {
            return 0;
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
}
