package org.galteza.pdf2.viewer2;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.pdf2.PDF;

/**
 * Writes a document in a format other than PDF, for {@link org.galteza.pdf2.viewer2.feature.Save#save Save.save}.
 */
public abstract class Exporter {

    /**
     * Write the document to the stream.
     * @param pdf the document
     * @param type the format to write, for exporters that write more than one
     * @param out the stream to write to; it is closed by the caller
     */
    public abstract void export(PDF pdf, String type, OutputStream out) throws IOException;
}
