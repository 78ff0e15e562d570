package org.galteza.pdf2;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p><tt>Redactor</tt> implements the redaction process. Areas and structured elements are
 * added for each page, and calling {@link #redact} permanently removes the text, vector graphics
 * or bitmaps within those areas from the page content streams, according to the
 * {@link #setRedactionMode redaction mode}.</p>
 *
 * <p>All the pages added must belong to the same PDF. Redaction is refused if the PDF contains
 * a signed digital signature, has an XFA Form, or has an OutputProfile requiring
 * {@link OutputProfile.Feature#MultipleRevisions}.</p>
 *
 * <p>Annotations are not redacted; {@link #findAnnotations} returns those that intersect
 * the redaction areas.</p>
 */
public class Redactor {

    /**
     * Normal text.
     */
    public static final int REDACT_TEXT = 0x01;

    /**
     * Vector graphics such as lines, shapes and so on,
     */
    public static final int REDACT_VECTOR = 0x02;

    /**
     * Redact all bitmap images.
     */
    public static final int REDACT_BITMAP = 0x04;

    /**
     * Same as <tt>REDACT_VECTOR | REDACT_BITMAP</tt>
     */
    public static final int REDACT_GRAPHICS = 0x06;

    /**
     * All graphics and text in the selection.
     */
    public static final int REDACT_ALL = 0x07;


    /**
     * Always holds at least one of the three low flag bits, since setRedactionMode rejects
     * anything else.
     */
    private int redactionMode = REDACT_ALL;

    /**
     * Fixed by the first page added. Every later page must belong to the same PDF.
     */
    private PDF pdf;
    private StructureTree structureTree;
    /**
     * LinkedHashMap keeps pages in the order they were first added, which is the order redact
     * processes them.
     */
    private Map<PDFPage,Area> areasByPage;
    private Map<PDFPage,Collection<String>> structuredIdsByPage;
    private List<PDFAnnotation> annotations;
    private Paint redactionColor;

    /**
     * Create a new <tt>Redactor</tt> with the default settings.
     */
    public Redactor() {
        areasByPage = new LinkedHashMap<PDFPage,Area>();
        structuredIdsByPage = new LinkedHashMap<PDFPage,Collection<String>>();
    }
    
    /**
     * Return the in-effect redaction mode. The initial default
     * is {@link #REDACT_ALL}.
     * @return The redaction mode
     * @see #setRedactionMode
     */
    public int getRedactionMode() {
        return redactionMode;
    }
    
    /**
     * <p>Set the redaction mode to any of:
     * <ul>
     * <li>{@link #REDACT_TEXT REDACT_TEXT} - only remove text, leaving graphics intact.
     * <li>{@link #REDACT_GRAPHICS REDACT_GRAPHICS} - only remove graphics, leaving text intact.
     * <li>{@link #REDACT_ALL REDACT_ALL} - remove all text and graphics. This is the initial
     *    default value.
     * </ul>
     * @param value the new value.
     * @throws IllegalArgumentException if the value contains none of the redaction flags
     * @see #getRedactionMode
     */
    public void setRedactionMode(int value) {
        // Any value with at least one of the low three bits is accepted, and other bits are kept.
        // For example, 0x10 is rejected and 0x11 is accepted.
        if ((value & REDACT_ALL) == 0) {
            throw new IllegalArgumentException("Mode " + value + " is not a valid redaction mode");
        } else {
            redactionMode = value;
        }
    }

    /**
     * Add an area to be redacted.
     * @param page The page to redact.
     * @param area An <code>Area</code> describing the content to redact.
     */
    public synchronized void addArea(PDFPage page, Area area) {
        if (page == null || area == null) {
            throw new NullPointerException();
        }
        if (pdf == null) {
            pdf = page.getPDF();
        } else if (pdf != page.getPDF()) {
            throw new IllegalArgumentException("Page belongs to a different PDF");
        }
        // Areas are moved from user space into page space before merging, so all areas for a page
        // share one coordinate system.
        AffineTransform transform = page.getUserSpaceTransform();
        if (!transform.isIdentity()) {
            area = new Area(transform.createTransformedShape(area));
        }
        // A copy of the first Area for a page is stored, so the caller's object is never
        // shared, and later areas are unioned into it.
        Area old = areasByPage.get(page);
        if (old == null) {
            areasByPage.put(page, new Area(area));
        } else {
            old.add(area);
        }
    }

    /**
     * Add a structured element to be redacted.
     * @param page The page being redacted.
     * @param structuredElement A structure element ID of a structured element to redact.
     */
    public synchronized void addStructuredElementByID(PDFPage page, String structuredElement) {
        if (page == null || structuredElement == null) {
            throw new NullPointerException();
        }
        if (pdf == null) {
            pdf = page.getPDF();
        } else if (pdf != page.getPDF()) {
            throw new IllegalArgumentException("Page belongs to a different PDF");
        }
        // A set, so adding the same ID twice has no effect.
        Collection<String> ids = structuredIdsByPage.get(page);
        if (ids == null) {
            ids = new HashSet<String>();
            structuredIdsByPage.put(page, ids);
        }
        ids.add(structuredElement);
    }

    /**
     * <p>Set the color used for the blocks left behind where content is removed.
     * @param paint the new color
     */
    public void setRedactionColor(Paint paint) {
        this.redactionColor = paint;
    }
    
    private void prepareRedaction(PDF pdf) { 
        // Any signature field whose state is not 0 refuses redaction before any page is touched.
        for (Map.Entry<String,FormElement> elementMap : pdf.getForm().getElements().entrySet()) {
            FormElement element = elementMap.getValue();
            if (element instanceof FormSignature) {
                FormSignature signature = (FormSignature)element;
                int state = signature.getState();
                if (state == 0) {
                    // unsigned signature fields don't prevent redaction
                } else {
                    throw new IllegalStateException("Can't redact a digitally signed document");
                }
            }
        }
        if (pdf.getForm().hasXFA()) {
            throw new IllegalStateException("Can't redact a PDF with an XFA Form");
        }

        OutputProfile outputProfile = pdf.getBasicOutputProfile();

        if (outputProfile.isRequired(OutputProfile.Feature.MultipleRevisions)) {
            throw new IllegalStateException("Can't redact a PDF set to store multiple revisions");
        }
        // Usage-rights entries are dropped and the ReaderExtensions feature cleared, because page
        // content is about to change.
        PDFDictionary perms = pdf.getTrailerDictionary("Root").getDictionary("Perms");
        if (perms != null) {
            perms.remove("UR");
            perms.remove("UR3");
        }
        outputProfile.clearFeature(OutputProfile.Feature.ReaderExtensions);

        // Fills the annotation cache before content changes. Areas added after the first call to
        // findAnnotations are not reflected in it.
        findAnnotations();
        
        // look for tagged PDF structure information.
        PDFDictionary structTreeRoot = pdf.getTrailerDictionary("Root").getDictionary("StructTreeRoot");
        if (structTreeRoot != null) {
            // The parent tree lets the processor map content to structure elements for redaction
            // by ID.
            structureTree = StructureTree.fromParentTree(structTreeRoot.getDictionary("ParentTree"));
        }
    }

    public synchronized void redact() throws IOException {
        // Locks the PDF when one is known. With no pages added there is nothing to lock or
        // process, so this is used instead.
        synchronized(pdf == null ? this : pdf) {
            if (pdf != null) {
                prepareRedaction(pdf);
            }
            // One writer and processor are shared by all pages. Each page's redacting processor is
            // added, used and removed in turn.
            PDFWriter writer = new PDFWriter(new ContentStream());
            PageProcessor processor = new PageProcessor(writer);
            
            Set<PDFPage> pages = new LinkedHashSet<PDFPage>();
            pages.addAll(areasByPage.keySet());
            pages.addAll(structuredIdsByPage.keySet());
            for (PDFPage page : pages) {
                // A page may appear in only one of the two maps, so either area or ids can be null
                // here.
                Area area = areasByPage.get(page);
                Collection<String> ids = structuredIdsByPage.get(page);
                synchronized(page) {
                    // Flushed first so pending drawing is in the content stream before it is
                    // parsed.
                    page.flush();
                    if (page.getAnnotations().size()>0) {
                        PDF.warning("RN1", "Page has annotations that will not be redacted. Ensure that all annotations are flattened if you want to redact them.");
                    }
                    RedactingProcessor redactingProcessor = new RedactingProcessor(page, structureTree);
                    redactingProcessor.setRedactionColor(redactionColor);
                    redactingProcessor.setArea(area);
                    redactingProcessor.setStructuredIds(ids);
                    redactingProcessor.setRedactionMode(redactionMode);
                    processor.addProcessor(redactingProcessor);
                    // An identity transform is used because the areas were already converted to
                    // page space in addArea.
                    processor.parsePage(page, new AffineTransform());
                    processor.removeProcessor(redactingProcessor);
                    page.flush();
                }
            }
        }
    }

    /**
     * Helper method to contract each quadrilateral along the direction from its first to its
     * fourth point by a certain amount: the first two points move forward along that
     * direction and the last two points move back.
     * @param bounds lots of quads to be contracted, modified in place, must be zero length or a multiple of 8
     * @param dist the amount to contract 
     */
    public static void contractAreaAlongBaseline(float[] bounds, float dist) {
        // Each quad is 8 floats, four points. Points 0 and 1 move by (p3 - p0) scaled so the shift
        // has length dist times |p1 - p0|, and points 2 and 3 move back by the same amount. For
        // example, (0,0), (0,10), (100,10), (100,0) with dist 0.5 shifts by 5 in x.
        for (int off=0;off<bounds.length;off+=8) {
            double dx1 = bounds[off+2] - bounds[off+0];
            double dy1 = bounds[off+3] - bounds[off+1];
            double len1 = Math.sqrt(dx1*dx1 + dy1*dy1);
            double dx2 = bounds[off+6] - bounds[off+0];
            double dy2 = bounds[off+7] - bounds[off+1];
            double len2 = Math.sqrt(dx2*dx2 + dy2*dy2);
            len2 /= len1;
            dx2 *= (dist/len2);
            dy2 *= (dist/len2);
            bounds[off+0] += dx2; bounds[off+1] += dy2;
            bounds[off+2] += dx2; bounds[off+3] += dy2;
            bounds[off+4] -= dx2; bounds[off+5] -= dy2;
            bounds[off+6] -= dx2; bounds[off+7] -= dy2;
        }
    }

    /**
     * Return a list of all {@link PDFAnnotation}s that intersect with the areas
     * in the redaction request. The annotations are not redacted,
     * and the order of the annotations in the list is not guaranteed.
     * @return a List of {@link PDFAnnotation}s affected by the redaction, or an empty List
     */
    public List<PDFAnnotation> findAnnotations() {
        // Computed once and cached. Later addArea calls do not refresh the list.
        if (annotations == null) {
            List<PDFAnnotation> list = new ArrayList<PDFAnnotation>();
            for (Map.Entry<PDFPage,Area> entry : areasByPage.entrySet()) {
                PDFPage page = entry.getKey();
                Area area = entry.getValue();
                List<PDFAnnotation> annots = page.getAnnotations();
                for (int i=0;i<annots.size();i++) {
                    PDFAnnotation annot = annots.get(i);
                    float[] rect = annot.getRectangle();
                    // Annotation rectangles may list their corners in either order, so they are
                    // normalised before the test.
                    if (area.intersects(Math.min(rect[0],rect[2]), Math.min(rect[1],rect[3]),
                                        Math.abs(rect[2]-rect[0]), Math.abs(rect[3]-rect[1])))
                    {
                        list.add(annot);
                    }
                }
            }   
            annotations = list;
        }
        return annotations;
    }
}
