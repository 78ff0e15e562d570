package org.galteza.pdf2;

import java.util.Iterator;

/**
 * Finds where the objects of a document that was read are stored in the file: the number and
 * generation they were read under, from the cross-reference tables.
 */
class ObjectLocator {

    private final XRefTable xref;

    ObjectLocator(XRefTable xref) {
        this.xref = xref;
    }

    /**
     * Return where the object was read from, or null if it was not read from the file.
     */
    ParseLocation getLocation(PDFObject o) {
        for (XRefTable t=xref;t!=null;t=t.getPrevious()) {
            for (Iterator<XRefTable.Entry> i = t.entries(); i.hasNext();) {
                XRefTable.Entry e = i.next();
                if (e.getObject() == o) {
                    return new ParseLocation(e.getNumber(), e.getGeneration());
                }
            }
        }
        return null;
    }

    /**
     * The number and generation an object was read under.
     */
    static final class ParseLocation {
        private final int number, generation;

        ParseLocation(int number, int generation) {
            this.number = number;
            this.generation = generation;
        }

        int getObjectNumber() {
            return number;
        }

        int getGeneration() {
            return generation;
        }

        public String toString() {
            return number + " " + generation + " obj";
        }
    }
}
