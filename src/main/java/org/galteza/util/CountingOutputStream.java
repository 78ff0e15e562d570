package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An OutputStream that passes its data on to another stream
 * and counts the bytes written.
 */
public class CountingOutputStream extends FilterOutputStream {

    private long count;

    /**
     * Create a new CountingOutputStream writing to <code>out</code>.
     */
    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    /**
     * Write the String, one byte per character (ISO-8859-1).
     */
    public void write(String s) throws IOException {
        write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Return the number of bytes written so far.
     */
    public long tell() {
        return count;
    }

}
