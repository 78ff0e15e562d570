/*
 * Represents a structure-tree reference to a PDF object as a DOM-style node, labelled as an
 * annotation or an xobject. The referenced object lives in a field that is read and replaced
 * through the "object" user-data key, so the constructor, setUserData and writeStructure keep that
 * field and the OBJR dictionary's Obj entry in agreement. The page, index and alt attributes are
 * worked out on every read from the annotation's current state rather than stored. The static
 * helpers sort annotations into markup, invisible, or off the visible page.
 */
package org.galteza.pdf2;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.galteza.util.SimplePath;
import org.w3c.dom.UserDataHandler;

/**
 * An <code>OBJR</code> structure node
 */
class ObjectReferenceNode extends StructureNode {
    /**
     * Assigned only in setUserData under the "object" key, which throws on null, so once the
     * constructor returns it is never null.
     */
    private PDFObject2 object;

    ObjectReferenceNode(PageContent pagecontent, PDFObject2 object) {
        // The label is chosen from the parameter because the field is still unset while the super
        // constructor runs; the setUserData call below is what stores it.
        super(object instanceof PDFAnnotation ? "bfo:annotation" : "bfo:xobject", pagecontent);
        setUserData("object", object, null);
        // Gives the annotation's page as a zero-based position in the document's page list, worked
        // out on every read. A non-annotation, an annotation with no page or no owner document, or
        // a page missing from the list all read "none".
        setAttributeNode(new StructureAttribute("page", null) {
            @Override
            public String getValue() {
                if (ObjectReferenceNode.this.object instanceof PDFAnnotation) {
                    PDFPage page = ((PDFAnnotation)ObjectReferenceNode.this.object).getPage();
                    if (page != null) {
                        TaggedDocument doc = (TaggedDocument)getOwnerDocument();
                        if (doc != null) {
                            int pageno = doc.getPDF().getPages().indexOf(page);
                            if (pageno >= 0) {
                                return Integer.toString(pageno);
                            }
                        }
                    }
                }
                return "none";
            }
        });
        // Gives the zero-based position of the annotation in its own page's annotation list, so
        // the third annotation on a page reads "2". Every other case reads "none".
        setAttributeNode(new StructureAttribute("index", null) {
            @Override
            public String getValue() {
                if (ObjectReferenceNode.this.object instanceof PDFAnnotation) {
                    PDFAnnotation annot = (PDFAnnotation)ObjectReferenceNode.this.object;
                    PDFPage page = annot.getPage();
                    if (page != null) {
                        int pos = page.getAnnotations().indexOf(annot);
                        if (pos >= 0) {
                            return Integer.toString(pos);
                        }
                    }
                }
                return "none";
            }
        });
        // Non-annotations and annotations without Contents give the empty string, not "none" as
        // the other two attributes do.
        setAttributeNode(new StructureAttribute("alt", null) {
            @Override
            public String getValue() {
                if (ObjectReferenceNode.this.object instanceof PDFAnnotation) {
                    String alt = ((PDFAnnotation)ObjectReferenceNode.this.object).getContents();
                    if (alt != null) {
                        return alt;
                    }
                }
                return "";
            }
        });
        initialize();
    }
        
    @Override
    void writeStructure(TaggedDocument doc) {
        try {
            // The OBJR dictionary is made once and kept; later calls only update its entries.
            if (map==null) {
                map = new PDFDictionary("OBJR");
                map.init();
            }
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }
        try {
            // Obj is written only when it differs, so repeat calls leave an unchanged dictionary
            // as it is.
            if (map.get("Obj") != object) {
                map.put("Obj", object);
            }
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }
        if (object instanceof PDFAnnotation) {
            PDFAnnotation annot = (PDFAnnotation)object;
            PDFPage page = annot.getPage();
            try {
                // An annotation with no page gets no dictionary. Clearing map means the next call
                // builds a fresh one.
                if (page == null) {
                    map = null;
                    return;
                }
            } catch (IllegalArgumentException e) {
                throw unwrap(e);
            }
            try {
                // Only annotations get a Pg entry; other objects leave it out.
                if (map.get("Pg") != page) {
                    map.put("Pg", page);
                }
            } catch (IllegalArgumentException e) {
                throw unwrap(e);
            }
            try {
                // A Tabs value already on the page is left alone.
                if (!page.has("Tabs")) {
                    page.put("Tabs", PDFName.valueOf("S"));
                }
            } catch (IllegalArgumentException e) {
                throw unwrap(e);
            }
        }
    }

    @Override
    public Object getUserData(String key) {
        try {
        // The "object" key is answered from the field, never from stored user data, so it always
        // matches what writeStructure puts in Obj.
        if ("object".equals(key)) {
            return object;
        }
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }
        return super.getUserData(key);
    }
    
    @Override
    public Object setUserData(String key, Object value, UserDataHandler handler) {
        try {
        if ("object".equals(key)) {
            // An already-built dictionary has its Obj entry kept in step with the new object. The
            // value just set is returned, not the previous one.
            if (value instanceof PDFObject2) {
                object = (PDFObject2)value;
                if (map != null) {
                    map.put("Obj", object);
                }
                return value;
            } else if (value == null) {
                throw new IllegalArgumentException("Objects cannot be null");
            } else {
                throw new IllegalArgumentException("Object must be a PDF Object");
            }
        }
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }
        return super.setUserData(key, value, handler);
    }
    
    @Override
    void validate(TaggedDocument doc, boolean artifact, OutputProfiler profiler) {
        // does nothing
    }

    PDFObject2 getObject() {
        return object;
    }

    /**
     * Links use their corner shape. Other annotations trace their rectangle as a closed four-sided
     * path. Anything that is not an annotation falls back to the inherited outline.
     */
    @Override
    SimplePath getOutline() {
        if (object instanceof PDFAnnotation) {
            PDFAnnotation annot = (PDFAnnotation)object;
            if (annot instanceof AnnotationLink) {
                try {
                    return (SimplePath)((AnnotationLink)annot).getCornersAsShape();
                } catch (IllegalArgumentException e) {
                    throw unwrap(e);
                }
            } else {
                float[] rect = annot.getRectangle();
                SimplePath annotpath = new SimplePath();
                annotpath.moveTo(rect[0], rect[1]);
                annotpath.lineTo(rect[0], rect[3]);
                annotpath.lineTo(rect[2], rect[3]);
                annotpath.lineTo(rect[2], rect[1]);
                annotpath.closePath();
                return annotpath;
            }
        } else {
            return super.getOutline();
        }
    }
    

    /**
     * Five annotation classes match by instanceof, and two more types, Caret and Redact, match by
     * type name. Any other annotation gives false.
     */
    static boolean isMarkupAnnotation(PDFAnnotation annot) {
        try {
        return (annot instanceof AnnotationNote) ||
                (annot instanceof AnnotationText) ||
                (annot instanceof AnnotationShape) ||
                (annot instanceof AnnotationMarkup) ||
                (annot instanceof AnnotationStamp) ||
                annot.getType().equals("Caret") ||
                annot.getType().equals("Redact");
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }
    }
    
    /**
     * Returns true if the annotation is invisible: flagged as such, hidden from view,
     * a printer's mark or a zero-size widget.
     */
    static boolean isInvisibleAnnotation(PDFAnnotation annot) {
        try {
        // Flag 1 alone is enough to make the annotation invisible. Flag 6 counts only when flag 9
        // is clear.
        if (annot.hasFlag(1)) {
            return true;
        } else if (annot.hasFlag(6) && !annot.hasFlag(9)) {
            return true;
        } else if ("PrinterMark".equals(annot.getType())) {
            return true;
        } else if (annot instanceof WidgetAnnotation) {
            // A widget counts as invisible only when width and height are both zero: [10,20,10,20]
            // gives true, while [10,20,10,30] gives false.
            float[] r = annot.getRectangle();
            return (r[2] == r[0] && r[3] == r[1]); // It's a zero-size annotation
        } else {
            return false;
        }
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }
    }

    /**
     * Returns true if the annotation does not appear on the displayed page: it is a popup,
     * hidden, has no rectangle or lies outside the view box.
     */
    static boolean isVisibleOnPage(PDFAnnotation annot) {
        // The method returns the negation of visible. Popups and annotations with flag 2 therefore
        // give true without their rectangle being examined.
        boolean visible = !"Popup".equals(annot.getType()) && !annot.hasFlag(2);
        if (visible) {
            float[] rect = annot.getRectangle();
            if (rect != null) {
                Rectangle2D annotrect = new PDFArray(rect).toRectangle();
                Rectangle2D viewbox = new PDFArray(annot.getPage().getBox("ViewBox")).toRectangle();
                // A rectangle with zero width or zero height is judged only by its lower-left point.
                // Any other rectangle must lie wholly inside the ViewBox.
                if (annotrect.getWidth() == 0 || annotrect.getHeight() == 0) {
                    // A zero-width rectangle whose lower-left point is inside the ViewBox gives
                    // false even if its top runs past the ViewBox.
                    visible = viewbox.contains(new Point2D.Double(annotrect.getMinX(), annotrect.getMinY()));
                    return !visible;
                } else {
                    // A 50 by 50 rectangle that reaches one unit past the ViewBox's right edge is
                    // not contained, so the method returns true.
                    visible = viewbox.contains(annotrect);
                }
            } else {
                // An annotation with no rectangle counts as not shown on the page.
                visible = false;
            }
        }
        return !visible;
    }

    private static IllegalArgumentException unwrap(IllegalArgumentException e) {
        return e;
    }
}
