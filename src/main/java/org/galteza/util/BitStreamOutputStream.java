package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that can be written one bit at a time, most significant bit first.
 * A partly filled last byte is padded with zero bits when the stream is closed.
 */
public class BitStreamOutputStream extends FilterOutputStream {

    private int buf, count;

    public BitStreamOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Write a single bit.
     */
    public void write(boolean bit) throws IOException {
        buf = (buf << 1) | (bit ? 1 : 0);
        if (++count == 8) {
            out.write(buf);
            buf = 0;
            count = 0;
        }
    }

    public void close() throws IOException {
        if (count > 0) {
            out.write(buf << (8 - count));
            buf = 0;
            count = 0;
        }
        out.close();
    }
}
