package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that expands LZW compressed data. Two variants are read: the GIF one (type 2),
 * with codes stored least significant bit first that widen when the table fills, and the TIFF
 * and PDF one (any other type), with codes stored most significant bit first that widen one
 * code early.
 */
public class LZWInputStream extends InputStream {

    private final InputStream in;
    private final int initialWidth, clear, eoi, early;
    private final boolean lsb;
    private final int[] prefix = new int[4096];
    private final byte[] suffix = new byte[4096];
    private final byte[] first = new byte[4096];
    private final int[] length = new int[4096];
    private final byte[] stack = new byte[4096];
    private int stackpos, stacklen;
    private int width, next, prev = -1;
    private int bitbuf, bitcount;
    private boolean eof;

    /**
     * @param in the compressed data
     * @param bits the width of the first codes, one more than the number of bits of a literal
     * @param type 2 for GIF data, anything else for TIFF or PDF data
     */
    public LZWInputStream(InputStream in, int bits, byte type) {
        this.in = in;
        this.initialWidth = bits;
        this.clear = 1 << (bits - 1);
        this.eoi = clear + 1;
        this.lsb = type == 2;
        this.early = lsb ? 0 : 1;
        for (int i=0;i<clear;i++) {
            prefix[i] = -1;
            suffix[i] = (byte)i;
            first[i] = (byte)i;
            length[i] = 1;
        }
        clearTable();
    }

    private void clearTable() {
        width = initialWidth;
        next = clear + 2;
        prev = -1;
    }

    private int readCode() throws IOException {
        while (bitcount < width) {
            int b = in.read();
            if (b < 0) {
                return -1;
            }
            if (lsb) {
                bitbuf |= b << bitcount;
            } else {
                bitbuf = (bitbuf << 8) | b;
            }
            bitcount += 8;
        }
        int code;
        if (lsb) {
            code = bitbuf & ((1 << width) - 1);
            bitbuf >>>= width;
        } else {
            code = (bitbuf >> (bitcount - width)) & ((1 << width) - 1);
            bitbuf &= (1 << (bitcount - width)) - 1;
        }
        bitcount -= width;
        return code;
    }

    // Decode the next code into the stack; false at the end of the data
    private boolean fill() throws IOException {
        while (true) {
            int code = readCode();
            if (code < 0 || code == eoi) {
                return false;
            }
            if (code == clear) {
                clearTable();
                continue;
            }
            int entry;
            if (prev < 0) {
                if (code >= next) {
                    return false;
                }
                entry = code;
            } else {
                if (code < next) {
                    entry = code;
                    add(prev, first[code]);
                } else {
                    add(prev, first[prev]);
                    entry = next - 1;
                }
            }
            int len = length[entry];
            int c = entry;
            for (int i=len-1;i>=0;i--) {
                stack[i] = suffix[c];
                c = prefix[c];
            }
            stackpos = 0;
            stacklen = len;
            prev = code;
            return true;
        }
    }

    private void add(int p, byte s) {
        if (next < 4096) {
            prefix[next] = p;
            suffix[next] = s;
            first[next] = first[p];
            length[next] = length[p] + 1;
            next++;
            if (next + early >= (1 << width) && width < 12) {
                width++;
            }
        }
    }

    public int read() throws IOException {
        if (stackpos == stacklen) {
            if (eof || !fill()) {
                eof = true;
                return -1;
            }
        }
        return stack[stackpos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            if (stackpos == stacklen) {
                if (eof || !fill()) {
                    eof = true;
                    break;
                }
            }
            int k = Math.min(len - n, stacklen - stackpos);
            System.arraycopy(stack, stackpos, b, off + n, k);
            stackpos += k;
            n += k;
        }
        return n == 0 ? -1 : n;
    }

    public void close() throws IOException {
        in.close();
    }
}
