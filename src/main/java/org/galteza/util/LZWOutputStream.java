/*
 * Compresses bytes with LZW: each byte extends the current prefix code, and when that string is
 * not yet in the table the prefix code is written and the string is given the next free code.
 * Output starts with a clear code, and close writes the last prefix, the end code and zero
 * padding.
 */
package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An OutputStream that compresses with LZW as TIFF and PDF use it: codes are written
 * most significant bit first, start at 9 bits, switch one code early and end with the
 * end-of-information code when the stream is closed.
 */
public class LZWOutputStream extends FilterOutputStream {

    private static final int CLEAR = 256, EOI = 257;

    private final Map<Integer,Integer> table = new HashMap<Integer,Integer>();
    private int next, width, prefix = -1;
    private int bitbuf, bitcount;
    private boolean closed;

    public LZWOutputStream(OutputStream out) throws IOException {
        super(out);
        reset();
        writeCode(CLEAR);
    }

    private void reset() {
        table.clear();
        next = 258;
        width = 9;
    }

    private void writeCode(int code) throws IOException {
        bitbuf = (bitbuf << width) | code;
        bitcount += width;
        while (bitcount >= 8) {
            out.write(bitbuf >> (bitcount - 8));
            bitcount -= 8;
        }
        // Keeps only the bits not yet written, so the int never overflows; for example a first
        // 9-bit code 256 writes byte 128 and leaves one zero bit.
        bitbuf &= (1 << bitcount) - 1;
    }

    public void write(int b) throws IOException {
        b &= 0xFF;
        if (prefix < 0) {
            prefix = b;
            return;
        }
        Integer key = Integer.valueOf((prefix << 8) | b);
        Integer code = table.get(key);
        if (code != null) {
            prefix = code.intValue();
            return;
        }
        writeCode(prefix);
        table.put(key, Integer.valueOf(next++));
        // Clearing at 4094 keeps every code within 12 bits, the widest a decoder reads.
        if (next == 4094) {
            writeCode(CLEAR);
            reset();
        } else if (next == (1 << width)) {
            width++;
        }
        prefix = b;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i=0;i<len;i++) {
            write(b[off+i]);
        }
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (prefix >= 0) {
                writeCode(prefix);
                // Counts the entry a decoder adds on this last code, so the end code uses the
                // width the decoder expects.
                next++;
                if (next == (1 << width) && width < 12) {
                    width++;
                }
            }
            writeCode(EOI);
            if (bitcount > 0) {
                out.write(bitbuf << (8 - bitcount));
            }
            bitcount = 0;
        } finally {
            out.close();
        }
    }
}
