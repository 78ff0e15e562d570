/*
 * Fallback stream for when no JPEG2000 decoder loads: every read and skip throws the same
 * IOException, built once in the constructor, so the failure shows up on first use.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

final class UnsupportedJPXInputStream extends InputStream {

    UnsupportedJPXInputStream() {
        this.failure = new IOException("Support classes for " + "JPEG2000" + " decoding not installed");
    }

    public long skip(long n) throws IOException { throw failure; }
    public int read() throws IOException { throw failure; }
    public int read(byte b[]) throws IOException { throw failure; }
    public int read(byte b[], int a, int c) throws IOException { throw failure; }
    IOException failure;

}
