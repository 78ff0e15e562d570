package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An InputStream whose position can be read with {@link #tell} and moved
 * with {@link #seek}. Subclasses implement the reading and positioning
 * methods, and inherit methods to read big- or little-endian numbers and
 * strings built on them. Numbers are read big-endian unless
 * {@link #setBigEndian setBigEndian(false)} is called.
 * @see SemiSeekableInputStream
 */
public abstract class SeekableInputStream extends InputStream {

    private boolean bigEndian = true;

    /**
     * Return the offset within the stream at which
     * the next byte to be read exists.
     */
    public abstract long tell();

    /**
     * Move to the offset specified within the stream.
     */
    public abstract void seek(long offset) throws IOException;

    /**
     * Set whether {@link #readShort}, {@link #readUShort} and {@link #readInt}
     * read their bytes most significant first (true, the default) or least
     * significant first (false).
     */
    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /**
     * Read the next byte as an unsigned value from 0 to 255,
     * throwing an {@link EOFException} if the end of the stream is reached.
     */
    public int readeof() throws IOException {
        int c = read();
        if (c < 0)
            throw new EOFException();
        return c;
    }

    /**
     * Read a signed 16-bit number.
     */
    public short readShort() throws IOException {
        return (short)readUShort();
    }

    /**
     * Read an unsigned 16-bit number.
     */
    public int readUShort() throws IOException {
        int a = readeof();
        int b = readeof();
        return bigEndian ? (a << 8) | b : (b << 8) | a;
    }

    /**
     * Read a signed 32-bit number.
     */
    public int readInt() throws IOException {
        int a = readUShort();
        int b = readUShort();
        return bigEndian ? (a << 16) | b : (b << 16) | a;
    }

    /**
     * Read bytes up to and including the next zero byte, or to the end of the
     * stream, and return them as a String without the zero byte.
     * @param charset the name of the charset to decode with, or null for ISO-8859-1
     */
    public String readZeroString(String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = read()) > 0) {
            out.write(c);
        }
        return out.toString(charset == null ? "ISO-8859-1" : charset);
    }

    /**
     * Read exactly <code>len</code> bytes and return them as a String,
     * throwing an {@link EOFException} if the end of the stream comes first.
     * @param charset the name of the charset to decode with, or null for ISO-8859-1
     */
    public String readFixedString(int len, String charset) throws IOException {
        byte[] buf = new byte[len];
        int n = 0;
        while (n < len) {
            int r = read(buf, n, len - n);
            if (r < 0)
                throw new EOFException();
            n += r;
        }
        return new String(buf, charset == null ? "ISO-8859-1" : charset);
    }

    /**
     * Copy the next <code>len</code> bytes of this stream to <code>out</code>,
     * stopping early at the end of the stream. If <code>len</code> is negative
     * the rest of the stream is copied.
     */
    public void writeTo(OutputStream out, int len) throws IOException {
        byte[] buf = new byte[8192];
        while (len != 0) {
            int r = read(buf, 0, len < 0 || len > buf.length ? buf.length : len);
            if (r < 0)
                break;
            out.write(buf, 0, r);
            if (len > 0)
                len -= r;
        }
    }

}
