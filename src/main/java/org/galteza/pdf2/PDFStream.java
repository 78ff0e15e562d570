package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.OutputStream;

class PDFStream extends PdfDictionary {
    /**
     * Closing does nothing, so the wrapped stream stays open for its owner.
     */
    class NonClosingOutputStream extends FilterOutputStream {
        NonClosingOutputStream(final OutputStream out) {
            super(out);
        }
        @Override
        public void close() { }
    }
    /**
     * Discards every byte written.
     */
    class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) { }
        @Override
        public void write(byte[] b) { }
        @Override
        public void write(byte[] b, int offset, int length) { }
    }
}
