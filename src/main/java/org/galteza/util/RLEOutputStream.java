package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that compresses with the PackBits run-length scheme. The data is packed in
 * rows of a fixed number of bytes, and no run crosses the end of a row.
 */
public class RLEOutputStream extends FilterOutputStream {

    private final byte[] row;
    private int pos;

    /**
     * @param out the stream to write to
     * @param rowLength the number of bytes in each row
     */
    public RLEOutputStream(OutputStream out, int rowLength) {
        super(out);
        row = new byte[rowLength];
    }

    public void write(int b) throws IOException {
        row[pos++] = (byte)b;
        if (pos == row.length) {
            packRow();
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i=0;i<len;i++) {
            write(b[off+i]);
        }
    }

    private void packRow() throws IOException {
        int i = 0;
        while (i < pos) {
            int run = 1;
            while (i + run < pos && run < 128 && row[i+run] == row[i]) {
                run++;
            }
            if (run > 1) {
                out.write(1 - run);
                out.write(row[i]);
                i += run;
            } else {
                // A literal block lasts until the next run of two or more equal bytes
                int start = i;
                i++;
                while (i < pos && i - start < 128 && !(i + 1 < pos && row[i] == row[i+1])) {
                    i++;
                }
                out.write(i - start - 1);
                out.write(row, start, i - start);
            }
        }
        pos = 0;
    }

    public void close() throws IOException {
        if (pos > 0) {
            packRow();
        }
        out.close();
    }
}
