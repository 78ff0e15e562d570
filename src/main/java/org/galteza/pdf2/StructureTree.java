package org.galteza.pdf2;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The parent tree of a tagged PDF's structure: for each page, the structure elements that its
 * marked content (by MCID) belongs to.
 */
final class StructureTree {

    private final Map<Integer,PDFObject> parents = new HashMap<Integer,PDFObject>();

    private StructureTree() {
    }

    /**
     * Read the number tree that is the ParentTree of the StructTreeRoot. A null tree gives an
     * empty StructureTree.
     */
    static StructureTree fromParentTree(PDFDictionary parentTree) {
        StructureTree tree = new StructureTree();
        tree.read(parentTree, new IdentityHashMap<PDFObject,Boolean>());
        return tree;
    }

    private void read(PDFDictionary node, Map<PDFObject,Boolean> seen) {
        if (node == null || seen.put(node, Boolean.TRUE) != null) {
            return;
        }
        PDFArray nums = node.getArray("Nums");
        for (int i=0;nums != null && i+1<nums.size();i+=2) {
            PDFNumber key = nums.getNumber(i);
            if (key != null) {
                parents.put(Integer.valueOf(key.intValue()), nums.get(i+1));
            }
        }
        PDFArray kids = node.getArray("Kids");
        for (int i=0;kids != null && i<kids.size();i++) {
            read(kids.getDictionary(i), seen);
        }
    }

    /**
     * Return true if the marked content with the given MCID on the page belongs to a structure
     * element whose ID is one of those given, or to a descendant of one.
     */
    boolean isInElement(PDFPage page, int mcid, java.util.Collection<String> ids) {
        PDFNumber key = page.getNumber("StructParents");
        PDFObject value = key == null ? null : parents.get(Integer.valueOf(key.intValue()));
        if (!(value instanceof PDFArray) || mcid < 0 || mcid >= ((PDFArray)value).size()) {
            return false;
        }
        Map<PDFObject,Boolean> seen = new IdentityHashMap<PDFObject,Boolean>();
        for (PDFDictionary elem=((PDFArray)value).getDictionary(mcid);elem != null && seen.put(elem, Boolean.TRUE) == null;elem=elem.getDictionary("P")) {
            PDFString id = elem.getString("ID");
            if (id != null && ids.contains(id.decode(TextEncoding.PDF_2))) {
                return true;
            }
        }
        return false;
    }
}
