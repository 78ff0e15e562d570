package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shrinks an image by eight in each direction as its rows are written: each output sample is
 * the average of a block of up to 8 by 8 input samples. Input samples are 1 or 8 bits; output
 * samples are always 8 bits.
 */
final class ScaleOutputStream extends FilterOutputStream {

    private final int width, channels, bpc, rowlength, outwidth;
    private final boolean invert;
    private final int[] sums;
    private final byte[] row;
    private int x, rows;

    /**
     * @param out the stream to write the smaller image to
     * @param width the width of the image written, in pixels
     * @param channels the number of samples in each pixel
     * @param bpc the bits of each sample, 1 or 8
     * @param invert true to invert the output samples
     */
    ScaleOutputStream(OutputStream out, int width, int channels, int bpc, boolean invert) {
        super(out);
        this.width = width;
        this.channels = channels;
        this.bpc = bpc;
        this.invert = invert;
        this.rowlength = (width * channels * bpc + 7) / 8;
        this.outwidth = (width + 7) >> 3;
        this.sums = new int[outwidth * channels];
        this.row = new byte[rowlength];
    }

    public void write(int b) throws IOException {
        row[x++] = (byte)b;
        if (x == rowlength) {
            addRow();
            x = 0;
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i=0;i<len;i++) {
            write(b[off+i]);
        }
    }

    private void addRow() throws IOException {
        for (int px=0;px<width;px++) {
            for (int c=0;c<channels;c++) {
                int v;
                if (bpc == 1) {
                    int bit = px * channels + c;
                    v = ((row[bit >> 3] >> (7 - (bit & 7))) & 1) * 255;
                } else {
                    v = row[px * channels + c] & 0xFF;
                }
                sums[(px >> 3) * channels + c] += v;
            }
        }
        if (++rows == 8) {
            writeRow();
        }
    }

    private void writeRow() throws IOException {
        for (int i=0;i<sums.length;i++) {
            int px = i / channels;
            int cols = Math.min(8, width - px * 8);
            int v = sums[i] / (cols * rows);
            out.write(invert ? 255 - v : v);
            sums[i] = 0;
        }
        rows = 0;
    }

    public void close() throws IOException {
        if (rows > 0) {
            writeRow();
        }
        out.close();
    }
}
