package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.CCITTOutputStream;

/**
 * Decodes CCITT compressed strips: Modified Huffman (TIFF compression 2), T.4 one or two
 * dimensional (compression 3) and T.6 (compression 4).
 */
public final class CCITTDecoder extends Decoder {

    private static final Map<Integer,Integer> WHITE = new HashMap<Integer,Integer>();
    private static final Map<Integer,Integer> BLACK = new HashMap<Integer,Integer>();
    private static final Map<Integer,Integer> MODES = new HashMap<Integer,Integer>();
    private static final int PASS = 100, HORIZONTAL = 101, EOL = 102;
    static {
        for (int i=0;i<64;i++) {
            put(WHITE, CCITTOutputStream.WHITE_TERMINATING[i], i);
            put(BLACK, CCITTOutputStream.BLACK_TERMINATING[i], i);
        }
        for (int i=0;i<27;i++) {
            put(WHITE, CCITTOutputStream.WHITE_MAKEUP[i], (i+1)*64);
            put(BLACK, CCITTOutputStream.BLACK_MAKEUP[i], (i+1)*64);
        }
        for (int i=0;i<13;i++) {
            put(WHITE, CCITTOutputStream.EXTENDED_MAKEUP[i], (i+28)*64);
            put(BLACK, CCITTOutputStream.EXTENDED_MAKEUP[i], (i+28)*64);
        }
        for (int i=0;i<7;i++) {
            put(MODES, CCITTOutputStream.VERTICAL[i], i-3);
        }
        put(MODES, CCITTOutputStream.PASS, PASS);
        put(MODES, CCITTOutputStream.HORIZONTAL, HORIZONTAL);
        put(MODES, CCITTOutputStream.EOL, EOL);
    }

    private static void put(Map<Integer,Integer> map, String code, int value) {
        map.put(Integer.valueOf((code.length() << 16) | Integer.parseInt(code, 2)), Integer.valueOf(value));
    }

    private final boolean huffman, twoD, t6;

    /**
     * @param image the image
     * @param huffman true for Modified Huffman coding, where each row starts on a byte
     * @param twoD true if rows may be coded two dimensionally
     * @param t6 true for T.6 coding, where every row is two dimensional and there are no EOLs
     */
    CCITTDecoder(TiffImage image, boolean huffman, boolean twoD, boolean t6) {
        super(image);
        this.huffman = huffman;
        this.twoD = twoD;
        this.t6 = t6;
    }

    InputStream decodeStrip(InputStream strip, int rows) throws IOException {
        byte[] data = readAll(strip);
        if (image.getTagInt(Tag.FillOrder) == 2) {
            for (int i=0;i<data.length;i++) {
                data[i] = (byte)(Integer.reverse(data[i]) >>> 24);
            }
        }
        return new ByteArrayInputStream(decode(data, image.getWidth(), rows, huffman, twoD, t6, image.getPhotoMetric() == 0));
    }

    /**
     * Decode CCITT data into rows of one bit per pixel, each row padded to a whole byte with
     * zero bits. Rows after any damage in the data are left white.
     * @param blackIs1 whether black pixels are returned as 1 bits
     */
    public static byte[] decode(byte[] data, int width, int rows, boolean huffman, boolean twoD, boolean t6, boolean blackIs1) {
        int rowlen = (width + 7) / 8;
        byte[] out = new byte[rowlen * rows];
        if (!blackIs1) {
            for (int y=0;y<rows;y++) {
                setBits(out, y * rowlen, 0, width);
            }
        }
        BitReader in = new BitReader(data);
        int[] ref = new int[] { width, width };
        try {
            for (int y=0;y<rows;y++) {
                boolean twoDRow = t6;
                if (huffman) {
                    if (t6 || !in.skipEOL(true)) {
                        in.align();
                    }
                } else if (!t6) {
                    in.skipEOL(false);
                    if (twoD) {
                        twoDRow = in.bit() == 0;
                    }
                }
                int[] cur = twoDRow ? decode2D(in, ref, width) : decode1D(in, width);
                for (int i=0;i+1<cur.length && cur[i]<width;i+=2) {
                    setBits(out, y * rowlen, cur[i], Math.min(cur[i+1], width));
                }
                ref = cur;
            }
        } catch (IOException e) {
            // Damaged or short data: the rows not decoded stay white
        }
        return out;
    }

    // Flip the bits of pixels from x1 up to x2 of the row starting at offset
    private static void setBits(byte[] out, int offset, int x1, int x2) {
        for (int x=x1;x<x2;x++) {
            out[offset + (x>>3)] ^= (byte)(0x80 >> (x&7));
        }
    }

    private static int[] decode1D(BitReader in, int width) throws IOException {
        int[] cur = new int[width + 2];
        int n = 0;
        int a0 = 0;
        boolean white = true;
        while (a0 < width) {
            a0 = Math.min(width, a0 + readRun(in, white));
            cur[n++] = a0;
            white = !white;
        }
        return finish(cur, n, width);
    }

    private static int[] decode2D(BitReader in, int[] ref, int width) throws IOException {
        int[] cur = new int[width + 2];
        int n = 0;
        int a0 = -1;
        boolean white = true;
        while (a0 < width) {
            int bi = CCITTOutputStream.findB1(ref, a0, white, width);
            int b1 = ref[bi];
            int b2 = ref[Math.min(bi + 1, ref.length - 1)];
            int mode = read(in, MODES);
            if (n + 2 > cur.length) {
                throw new IOException("Invalid CCITT code");
            }
            if (mode == PASS) {
                a0 = b2;
            } else if (mode == HORIZONTAL) {
                int a1 = Math.min(width, Math.max(a0, 0) + readRun(in, white));
                int a2 = Math.min(width, a1 + readRun(in, !white));
                cur[n++] = a1;
                cur[n++] = a2;
                a0 = a2;
            } else if (mode == EOL) {
                throw new IOException("Unexpected EOL");
            } else {
                int a1 = Math.max(0, Math.min(width, b1 + mode));
                if (a1 <= a0) {
                    throw new IOException("Invalid CCITT code");
                }
                cur[n++] = a1;
                a0 = a1;
                white = !white;
            }
        }
        return finish(cur, n, width);
    }

    // Trim the changes at the end of the row and add two entries of the width
    private static int[] finish(int[] cur, int n, int width) {
        while (n > 0 && cur[n-1] >= width) {
            n--;
        }
        int[] out = new int[n + 2];
        System.arraycopy(cur, 0, out, 0, n);
        out[n] = width;
        out[n+1] = width;
        return out;
    }

    private static int readRun(BitReader in, boolean white) throws IOException {
        int total = 0;
        int run;
        do {
            run = read(in, white ? WHITE : BLACK);
            total += run;
        } while (run >= 64);
        return total;
    }

    private static int read(BitReader in, Map<Integer,Integer> map) throws IOException {
        int code = 0;
        for (int len=1;len<=13;len++) {
            code = (code << 1) | in.bit();
            Integer v = map.get(Integer.valueOf((len << 16) | code));
            if (v != null) {
                return v.intValue();
            }
        }
        throw new IOException("Invalid CCITT code");
    }

    private static final class BitReader {
        private final byte[] data;
        private int pos;

        BitReader(byte[] data) {
            this.data = data;
        }

        int bit() throws IOException {
            if (pos >= data.length * 8) {
                throw new IOException("End of CCITT data");
            }
            int b = (data[pos >> 3] >> (7 - (pos & 7))) & 1;
            pos++;
            return b;
        }

        void align() {
            pos = (pos + 7) & ~7;
        }

        // Skip an EOL, with any fill bits before it, if one is next; if aligned, only one that
        // ends on a byte boundary. Returns whether one was skipped
        boolean skipEOL(boolean aligned) {
            int p = pos;
            int zeros = 0;
            while (p < data.length * 8 && ((data[p >> 3] >> (7 - (p & 7))) & 1) == 0) {
                zeros++;
                p++;
            }
            if (zeros >= 11 && p < data.length * 8 && (!aligned || (p + 1) % 8 == 0)) {
                pos = p + 1;
                return true;
            }
            return false;
        }
    }
}
