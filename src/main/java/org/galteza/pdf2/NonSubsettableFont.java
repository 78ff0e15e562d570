package org.galteza.pdf2;

/**
 * A font taken from an existing document: its font program is used as it is, and cannot
 * be subset.
 */
abstract class NonSubsettableFont extends PDFFont {

    NonSubsettableFont(PDFDictionary dict) {
        super(dict);
    }
}
