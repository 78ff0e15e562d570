package org.galteza.util;

import java.io.OutputStream;

/**
 * An OutputStream that collects its data in a byte array, like
 * {@link java.io.ByteArrayOutputStream} but without synchronization.
 */
public class FastByteArrayOutputStream extends OutputStream {

    private byte[] buf = new byte[256];
    private int count;

    private void ensureCapacity(int n) {
        if (n > buf.length) {
            byte[] newbuf = new byte[Math.max(n, buf.length * 2)];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }
    }

    public void write(int b) {
        ensureCapacity(count + 1);
        buf[count++] = (byte)b;
    }

    public void write(byte[] b, int off, int len) {
        ensureCapacity(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * Return a copy of the bytes written so far.
     */
    public byte[] toByteArray() {
        byte[] b = new byte[count];
        System.arraycopy(buf, 0, b, 0, count);
        return b;
    }

}
