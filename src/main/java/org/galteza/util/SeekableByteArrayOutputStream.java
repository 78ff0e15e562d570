package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that collects its data in a byte array, and whose write
 * position can be read with {@link #tell} and moved with {@link #seek}.
 * Writing after seeking back overwrites the bytes already there.
 */
public class SeekableByteArrayOutputStream extends OutputStream {

    private byte[] buf;
    private int pos, size;   // Write position, and number of bytes holding data

    /**
     * Create a new SeekableByteArrayOutputStream with an initial capacity of 32 bytes.
     */
    public SeekableByteArrayOutputStream() {
        this(32);
    }

    /**
     * Create a new SeekableByteArrayOutputStream with the specified initial capacity.
     * The array grows as needed.
     */
    public SeekableByteArrayOutputStream(int capacity) {
        buf = new byte[capacity];
    }

    private void ensureCapacity(int n) {
        if (n > buf.length) {
            byte[] newbuf = new byte[Math.max(n, buf.length * 2)];
            System.arraycopy(buf, 0, newbuf, 0, size);
            buf = newbuf;
        }
    }

    public void write(int b) {
        ensureCapacity(pos + 1);
        buf[pos++] = (byte)b;
        if (pos > size)
            size = pos;
    }

    public void write(byte[] b, int off, int len) {
        ensureCapacity(pos + len);
        System.arraycopy(b, off, buf, pos, len);
        pos += len;
        if (pos > size)
            size = pos;
    }

    /**
     * Return the position the next byte will be written at.
     */
    public int tell() {
        return pos;
    }

    /**
     * Move the write position to <code>offset</code>, which is at most {@link #size}.
     */
    public void seek(int offset) {
        pos = offset;
    }

    /**
     * Return the number of bytes written, up to the furthest position reached.
     */
    public int size() {
        return size;
    }

    /**
     * Discard all data and move back to the start.
     */
    public void reset() {
        pos = size = 0;
    }

    /**
     * Write all the data to <code>out</code>.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, size);
    }

    /**
     * Return the array holding the data. If it is longer than {@link #size} it is
     * first cut down to that size, so the array holds the data and nothing else.
     */
    public byte[] getUnderlyingByteArray() {
        if (buf.length != size) {
            byte[] newbuf = new byte[size];
            System.arraycopy(buf, 0, newbuf, 0, size);
            buf = newbuf;
        }
        return buf;
    }

}
