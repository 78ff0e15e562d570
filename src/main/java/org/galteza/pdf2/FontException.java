package org.galteza.pdf2;

/**
 * Thrown when text cannot be written in a font.
 */
class FontException extends Exception {

    static final long serialVersionUID = 1L;

    FontException(String message) {
        super(message);
    }
}
