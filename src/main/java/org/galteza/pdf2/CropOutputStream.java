package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops an image as its rows are written: only rows y1 to y2-1 are passed on, and of each only
 * the bytes from startoffset up to sl.
 */
final class CropOutputStream extends FilterOutputStream {

    private final int startoffset, y1, sl, y2, rowlength;
    private int x, y;

    /**
     * @param out the stream to write the cropped rows to
     * @param startoffset the first byte of each row to keep
     * @param y1 the first row to keep
     * @param sl the byte after the last one of each row to keep
     * @param y2 the row after the last one to keep
     * @param rowlength the number of bytes in each row written
     */
    CropOutputStream(OutputStream out, int startoffset, int y1, int sl, int y2, int rowlength) {
        super(out);
        this.startoffset = startoffset;
        this.y1 = y1;
        this.sl = sl;
        this.y2 = y2;
        this.rowlength = rowlength;
    }

    public void write(int b) throws IOException {
        if (y >= y1 && y < y2 && x >= startoffset && x < sl) {
            out.write(b);
        }
        if (++x == rowlength) {
            x = 0;
            y++;
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = Math.min(len, rowlength - x);
            if (y >= y1 && y < y2) {
                int from = Math.max(x, startoffset), to = Math.min(x + n, sl);
                if (to > from) {
                    out.write(b, off + from - x, to - from);
                }
            }
            x += n;
            off += n;
            len -= n;
            if (x == rowlength) {
                x = 0;
                y++;
            }
        }
    }
}
