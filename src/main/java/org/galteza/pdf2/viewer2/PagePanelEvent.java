package org.galteza.pdf2.viewer2;

/**
 * An event about a {@link PagePanel}.
 */
public class PagePanelEvent {

    private final String type;
    private final PagePanel panel;
    private final int pageIndex;

    private PagePanelEvent(String type, PagePanel panel, int pageIndex) {
        this.type = type;
        this.panel = panel;
        this.pageIndex = pageIndex;
    }

    /**
     * Create an event telling that the page at the given index has been drawn again.
     */
    public static PagePanelEvent createPageRedrawn(PagePanel panel, int pageIndex) {
        return new PagePanelEvent("redrawn", panel, pageIndex);
    }

    /**
     * Return the type of the event: "redrawn".
     */
    public String getType() {
        return type;
    }
}
