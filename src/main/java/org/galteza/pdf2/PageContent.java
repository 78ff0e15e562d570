package org.galteza.pdf2;

/**
 * A stream of content shown on a page: the page's own content, or a form XObject drawn on it.
 */
class PageContent {

    private final PDFPage page;
    private final PDFObject container;

    /**
     * @param page the page the content is shown on
     * @param container the object holding the content: the page, or the stream of an XObject
     */
    PageContent(PDFPage page, PDFObject container) {
        this.page = page;
        this.container = container;
    }

    /**
     * Return the page the content is shown on.
     */
    PDFPage getPage() {
        return page;
    }

    /**
     * Return the object holding the content: the page, or the stream of an XObject.
     */
    PDFObject getContainer() {
        return container;
    }
}
