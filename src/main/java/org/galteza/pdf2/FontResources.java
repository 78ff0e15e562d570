package org.galteza.pdf2;

/**
 * The fonts of a page or form that are prepared before the document is written.
 */
class FontResources {
}
