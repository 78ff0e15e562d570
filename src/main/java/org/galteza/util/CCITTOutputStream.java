package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that compresses a bi-level image with CCITT Group 4 (T.6) coding. The data
 * written is packed one bit per pixel, each row padded to a whole byte. The stream ends with an
 * end-of-facsimile-block when it is closed.
 */
public class CCITTOutputStream extends FilterOutputStream {

    /** Terminating codes for white runs of 0 to 63 pixels */
    public static final String[] WHITE_TERMINATING = {
        "00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111",
        "10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101",
        "101010", "101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100",
        "0101000", "0101011", "0010011", "0100100", "0011000", "00000010", "00000011", "00011010",
        "00011011", "00010010", "00010011", "00010100", "00010101", "00010110", "00010111", "00101000",
        "00101001", "00101010", "00101011", "00101100", "00101101", "00000100", "00000101", "00001010",
        "00001011", "01010010", "01010011", "01010100", "01010101", "00100100", "00100101", "01011000",
        "01011001", "01011010", "01011011", "01001010", "01001011", "00110010", "00110011", "00110100",
    };

    /** Make-up codes for white runs of 64 to 1728 pixels, in steps of 64 */
    public static final String[] WHITE_MAKEUP = {
        "11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101",
        "01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100", "011010101",
        "011010110", "011010111", "011011000", "011011001", "011011010", "011011011", "010011000", "010011001",
        "010011010", "011000", "010011011",
    };

    /** Terminating codes for black runs of 0 to 63 pixels */
    public static final String[] BLACK_TERMINATING = {
        "0000110111", "010", "11", "10", "011", "0011", "0010", "00011",
        "000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000",
        "0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111", "00000101000",
        "00000010111", "00000011000", "000011001010", "000011001011", "000011001100", "000011001101", "000001101000", "000001101001",
        "000001101010", "000001101011", "000011010010", "000011010011", "000011010100", "000011010101", "000011010110", "000011010111",
        "000001101100", "000001101101", "000011011010", "000011011011", "000001010100", "000001010101", "000001010110", "000001010111",
        "000001100100", "000001100101", "000001010010", "000001010011", "000000100100", "000000110111", "000000111000", "000000100111",
        "000000101000", "000001011000", "000001011001", "000000101011", "000000101100", "000001011010", "000001100110", "000001100111",
    };

    /** Make-up codes for black runs of 64 to 1728 pixels, in steps of 64 */
    public static final String[] BLACK_MAKEUP = {
        "0000001111", "000011001000", "000011001001", "000001011011", "000000110011", "000000110100", "000000110101", "0000001101100",
        "0000001101101", "0000001001010", "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100",
        "0000001110101", "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100", "0000001010101", "0000001011010",
        "0000001011011", "0000001100100", "0000001100101",
    };

    /** Make-up codes of either colour for runs of 1792 to 2560 pixels, in steps of 64 */
    public static final String[] EXTENDED_MAKEUP = {
        "00000001000", "00000001100", "00000001101", "000000010010", "000000010011", "000000010100", "000000010101",
        "000000010110", "000000010111", "000000011100", "000000011101", "000000011110", "000000011111",
    };

    /** Two-dimensional mode codes: pass, horizontal, then vertical with a1-b1 of -3 to 3 */
    public static final String PASS = "0001", HORIZONTAL = "001";
    public static final String[] VERTICAL = { "0000010", "000010", "010", "1", "011", "000011", "0000011" };

    /** End of line */
    public static final String EOL = "000000000001";

    private final int width;
    private final boolean blackIs1;
    private final byte[] row;
    private int pos;
    private int[] ref, cur;
    private int bitbuf, bitcount;
    private boolean closed;

    /**
     * @param out the stream to write to
     * @param width the width of the image in pixels
     * @param blackIs1 true if a 1 bit in the data is a black pixel, false if it is a white one
     */
    public CCITTOutputStream(OutputStream out, int width, boolean blackIs1) {
        super(out);
        this.width = width;
        this.blackIs1 = blackIs1;
        this.row = new byte[(width + 7) / 8];
        this.ref = new int[] { width, width };
    }

    public void write(int b) throws IOException {
        row[pos++] = (byte)b;
        if (pos == row.length) {
            encodeRow();
            pos = 0;
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i=0;i<len;i++) {
            write(b[off+i]);
        }
    }

    // Positions where the colour changes from the one before, starting from white,
    // followed by two entries of the width
    private int[] changes() {
        int[] c = new int[width + 2];
        int n = 0;
        boolean black = false;
        for (int x=0;x<width;x++) {
            boolean bit = (row[x >> 3] & (0x80 >> (x & 7))) != 0;
            if (bit == blackIs1 ? !black : black) {
                c[n++] = x;
                black = !black;
            }
        }
        c[n++] = width;
        c[n++] = width;
        int[] out = new int[n];
        System.arraycopy(c, 0, out, 0, n);
        return out;
    }

    private void encodeRow() throws IOException {
        cur = changes();
        int a0 = -1;
        boolean white = true;
        int ai = 0;
        while (a0 < width) {
            while (cur[ai] <= a0 && cur[ai] < width) {
                ai++;
            }
            int a1 = cur[ai];
            int bi = findB1(ref, a0, white, width);
            int b1 = ref[bi];
            int b2 = ref[Math.min(bi + 1, ref.length - 1)];
            if (b2 < a1) {
                writeBits(PASS);
                a0 = b2;
            } else if (Math.abs(a1 - b1) <= 3) {
                writeBits(VERTICAL[a1 - b1 + 3]);
                a0 = a1;
                white = !white;
            } else {
                int a2 = cur[Math.min(ai + 1, cur.length - 1)];
                writeBits(HORIZONTAL);
                writeRun(a1 - Math.max(a0, 0), white);
                writeRun(a2 - a1, !white);
                a0 = a2;
            }
        }
        ref = cur;
    }

    /**
     * Return the index of b1 in the changes of the reference row: the first change right of a0
     * to the colour opposite the current one. b2 is the entry after it.
     * @param ref the changes of the reference row, ending with two entries of the width
     * @param a0 the position coded so far, -1 at the start of the row
     * @param white true if the current colour is white
     */
    public static int findB1(int[] ref, int a0, boolean white, int width) {
        int bi = 0;
        while (ref[bi] <= a0 && ref[bi] < width) {
            bi++;
        }
        if ((bi & 1) != (white ? 0 : 1) && ref[bi] < width) {
            bi++;
        }
        return bi;
    }

    private void writeRun(int run, boolean white) throws IOException {
        while (run >= 2560) {
            writeBits(EXTENDED_MAKEUP[12]);
            run -= 2560;
        }
        if (run >= 1792) {
            writeBits(EXTENDED_MAKEUP[run / 64 - 28]);
            run %= 64;
        } else if (run >= 64) {
            writeBits((white ? WHITE_MAKEUP : BLACK_MAKEUP)[run / 64 - 1]);
            run %= 64;
        }
        writeBits((white ? WHITE_TERMINATING : BLACK_TERMINATING)[run]);
    }

    private void writeBits(String code) throws IOException {
        for (int i=0;i<code.length();i++) {
            bitbuf = (bitbuf << 1) | (code.charAt(i) - '0');
            if (++bitcount == 8) {
                out.write(bitbuf);
                bitbuf = 0;
                bitcount = 0;
            }
        }
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (pos > 0) {
                encodeRow();
                pos = 0;
            }
            writeBits(EOL);
            writeBits(EOL);
            if (bitcount > 0) {
                out.write(bitbuf << (8 - bitcount));
                bitcount = 0;
            }
        } finally {
            out.close();
        }
    }
}
