package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of a document that are prepared before it is written: the fonts of its form, the
 * appearance streams of its fields and the programs of its embedded fonts, registered as they
 * are put in place.
 */
class FontResources {

    private final List<PDFObject> objects = new ArrayList<PDFObject>();

    /**
     * Register an object, in the place of the one it replaced if that was registered.
     * @param old the object it replaced, or null
     */
    void addResource(PDFObject old, PDFObject object) {
        int i = indexOf(old);
        if (i >= 0) {
            objects.set(i, object);
        } else if (indexOf(object) < 0) {
            objects.add(object);
        }
    }

    private int indexOf(PDFObject object) {
        for (int i=0;object!=null && i<objects.size();i++) {
            if (objects.get(i) == object) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prepare each registered object for writing, those registered meanwhile too.
     */
    void prerender() {
        for (int i=0;i<objects.size();i++) {
            if (objects.get(i) instanceof PDFDictionary) {
                ((PDFDictionary)objects.get(i)).prerender(this);
            }
        }
    }
}
