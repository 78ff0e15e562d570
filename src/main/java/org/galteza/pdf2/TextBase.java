package org.galteza.pdf2;

/**
 * Marker interface for receivers of text.
 */
interface TextBase {
}
