package org.galteza.pdf2;

/**
 * A tagged content item that has an entry in the structure tree. This is also
 * the class that keeps track of information about the content item for validation
 * and output profiling.
 */
class ContentMarkedStructure extends StructureNode {
    /**
     * mcid is fixed at construction; a negative value means no "mcid" attribute is exposed, but
     * writeStructure still writes it as MCID.
     */
    private final int mcid;
    private boolean marked, tagged, hasLanguage, visible;
    private String altText;
    private ContentMarkedStructure parent;

    ContentMarkedStructure(PageContent content, int mcid) {
        super("bfo:content", content);
        this.mcid = mcid;
        // The value is worked out each time it is read, so it follows the page if it moves within
        // the document. It is "none" when there is no page, no owning document, or the page is not
        // in the document's page list.
        setAttributeNode(new StructureAttribute("page", null) {
            @Override
            public String getValue() {
                PDFPage page = ContentMarkedStructure.this.getPageContent().getPage();
                if (page != null) {
                    TaggedDocument doc = (TaggedDocument)getOwnerDocument();
                    if (doc != null) {
                        int pageno = doc.getPDF().getPages().indexOf(page);
                        if (pageno >= 0) {
                            return Integer.toString(pageno);
                        }
                    }
                }
                return "none";
            }
        });
        // Only content held outside the page's own stream gets a "stream" attribute. Its value is
        // the object and generation numbers when the locator knows the object (for example
        // "12/0"), and otherwise the container's hash code in hex.
        if (!(getPageContent().getContainer() instanceof PDFPage)) {
            setAttributeNode(new StructureAttribute("stream", null) {
                @Override
                public String getValue() {
                    PDFObject2 objref = ContentMarkedStructure.this.getPageContent().getContainer();
                    TaggedDocument doc = (TaggedDocument)getOwnerDocument();
                    ObjectLocator.ParseLocation parseloc = (doc==null ? null : doc.getPDF().getObjectLocator().getLocation(objref));
                    return (parseloc!=null ? parseloc.getObjectNumber() + "/" + parseloc.getGeneration() : Integer.toHexString(objref.hashCode()));
                }
            });
        }
        if (mcid >= 0) {
            setAttribute("mcid", Integer.toString(mcid));
        }
    }
    
    int getMcid() {
        return mcid;
    }
    
    /**
     * Set/unset whether this content item is visible.
     */
    void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    /**
     * Set the parent of this item to be the specified marked item.
     */
    void setParent(ContentMarkedStructure parent) {
        this.parent = parent;
    }
    
    /**
     * The parent of this item; see {@link #setParent(ContentMarkedStructure)}.
     */
    ContentMarkedStructure getParent() {
        return parent;
    }
    
    /**
     * Returns true if this item is visible.
     */
    boolean isVisible() {
        return visible;
    }
    
    /**
     * Returns true if this item has been marked with {@link #mark()}.
     */
    boolean isMarked() {
        return marked;
    }
    
    /**
     * Mark this item.
     */
    void mark() {
        marked = true;
    }
    
    /**
     * Set whether this content item is tagged.
     */
    void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    /**
     * Set true if a language is known to apply to any text in this item.
     */
    void setHasLanguage(boolean hasa) {
        this.hasLanguage = hasa;
    }

    /**
     * Returns true if a language is known to apply to any text in this item. This doesn't
     * actually look up the parent structure tree, the same value will be returned even if this
     * item's parent has a language set. 
     */
    boolean hasLanguage() {
        return this.hasLanguage;
    }

    /**
     * Set the alt text on this item.
     */
    void setAltText(String altText) {
        this.altText = altText;
    }

    /**
     * The alt text set on this item. This doesn't actually look up the parent structure tree, 
     * the same value will be returned even if this item's parent has alt text set. 
     */
    String getAltText() {
        return this.altText;
    }

    @Override
    void writeStructure(TaggedDocument doc) {
        // The MCR dictionary is built only once and then reused. A later change of container or
        // page is not reflected in it.
        if (map == null) {
            map = new PDFDictionary("MCR");
            map.init();
            map.put("MCID", PDFNumber.valueOf(mcid));
            PDFObject2 stm = getPageContent().getContainer();
            if (stm instanceof PDFPage) {
                map.put("Pg", (PDFPage)stm);
            } else {
                // Content held in another stream names that stream with Stm, and Pg still names
                // the page it is shown on.
                map.put("Stm", stm);
                map.put("Pg", getPageContent().getPage());
            }
        }
        
        // Ensure the page has /Tabs /S, so the tab order follows the structure
        PDFPage page = getPageContent().getPage();
        if (!page.has("Tabs")) {
            page.put("Tabs", PDFName.valueOf("S"));
        }
    }
}
