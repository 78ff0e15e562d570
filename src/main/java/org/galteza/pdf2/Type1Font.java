package org.galteza.pdf2;

/**
 * A font in the Type 1 format: one byte a character, never CID-keyed.
 */
public abstract class Type1Font extends PDFFont {

    Type1Font() {
        super();
        put("Subtype", PDFName.valueOf("Type1"));
    }

    Type1Font(PDFDictionary dict) {
        super(dict);
    }

    boolean isCIDKeyed() {
        return false;
    }

    boolean isTrueType() {
        return false;
    }

    boolean isType3() {
        return false;
    }
}
