/*
 * A stand-in for the outside JBIG2 decoder that this package once held: only the members
 * org.galteza.pdf2.JBIG2ImageStream calls, handing the decoding on to
 * org.apache.pdfbox:jbig2-imageio.
 */
package org.galteza.util.jpedaljbig2;

/**
 * Thrown when JBIG2 data can't be decoded.
 */
public class JBIG2Exception extends Exception {

    public JBIG2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
