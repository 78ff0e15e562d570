/*
 * Iterates the values of a dictionary's map entries, skipping entries whose key the dictionary
 * does not include and resolving indirect references before returning them.
 */
package org.galteza.pdf2;

import java.util.Iterator;
import java.util.Map;

import org.galteza.util.IteratorWrapper;

class FilteredValueIterator extends IteratorWrapper {
    final PDFDictionary dictionary;

    FilteredValueIterator(PDFDictionary dictionary, Iterator iter) {
        super(iter);
        this.dictionary = dictionary;
    }

    @Override
    protected boolean skip(Object o) {
        Map.Entry e = (Map.Entry)o;
        try {
            // Returning true drops the entry, so only included keys reach the caller.
            return !dictionary.isIncluded((String)e.getKey());
        }
        catch (UnsupportedOperationException ex) {
            throw passThrough(ex);
        }
    }

    @Override
    public PDFObject next() {
        PDFObject o = (PDFObject)((Map.Entry)super.next()).getValue();
        // Indirect references are resolved here, so callers get the target object rather than the
        // reference.
        if (o instanceof PdfIndirectReference)
            o = ((PdfIndirectReference)o).resolve();
        return o;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private static UnsupportedOperationException passThrough(UnsupportedOperationException e) {
        return e;
    }
}
