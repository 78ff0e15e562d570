package org.galteza.util;

import java.nio.charset.StandardCharsets;

/**
 * A growable sequence of bytes, used where text is read byte by byte,
 * such as the tokens of a PDF lexer. Each byte stands for one character
 * in the ISO-8859-1 encoding, so a ByteBuffer can be compared with a String
 * by {@link #equals}.
 * <p>
 * A ByteBuffer may also be a view onto part of an existing array, returned
 * by {@link #getUnderlyingByteArray} and {@link #getUnderlyingOffset}.
 * Such an array is never written to: the first change to the buffer
 * moves its data to an array of its own.
 */
public class ByteBuffer {

    private byte[] buf;
    private int offset, length;
    private boolean shared;   // True while buf belongs to someone else

    /**
     * Create a new, empty ByteBuffer.
     */
    public ByteBuffer() {
        buf = new byte[32];
    }

    /**
     * Create a ByteBuffer viewing <code>length</code> bytes of <code>buf</code>,
     * starting at <code>offset</code>. The array is not copied.
     */
    public ByteBuffer(byte[] buf, int offset, int length) {
        this.buf = buf;
        this.offset = offset;
        this.length = length;
        shared = true;
    }

    /**
     * Create a new ByteBuffer holding a copy of the bytes of <code>b</code>.
     */
    public ByteBuffer(ByteBuffer b) {
        buf = b.toByteArray();
        length = buf.length;
    }

    /**
     * Make room for <code>n</code> bytes in an array owned by this buffer.
     */
    private void ensureCapacity(int n) {
        if (shared || offset + n > buf.length) {
            byte[] newbuf = new byte[Math.max(n, length * 2 + 16)];
            System.arraycopy(buf, offset, newbuf, 0, length);
            buf = newbuf;
            offset = 0;
            shared = false;
        }
    }

    /**
     * Add the byte <code>b</code> to the end of the buffer.
     */
    public void append(int b) {
        ensureCapacity(length + 1);
        buf[offset + length++] = (byte)b;
    }

    /**
     * Set the length of the buffer. A shorter length drops bytes from the end;
     * a longer one adds zero bytes.
     */
    public void setLength(int len) {
        if (len > length) {
            ensureCapacity(len);
            for (int i = length; i < len; i++)
                buf[offset + i] = 0;
        }
        length = len;
    }

    /**
     * Return the number of bytes in the buffer.
     */
    public int length() {
        return length;
    }

    /**
     * Return the byte at <code>index</code> as a character from 0 to 255.
     */
    public char charAt(int index) {
        return (char)(buf[offset + index] & 0xFF);
    }

    /**
     * Parse the contents as a decimal integer.
     * @throws NumberFormatException if the contents are not an integer
     */
    public int parseInt() {
        return Integer.parseInt(toString());
    }

    /**
     * Return the array holding the bytes. They start at
     * {@link #getUnderlyingOffset} and run for {@link #length} bytes.
     */
    public byte[] getUnderlyingByteArray() {
        return buf;
    }

    /**
     * Return the offset of the first byte in the array returned by
     * {@link #getUnderlyingByteArray}.
     */
    public int getUnderlyingOffset() {
        return offset;
    }

    /**
     * Return a copy of the bytes in the buffer.
     */
    public byte[] toByteArray() {
        byte[] b = new byte[length];
        System.arraycopy(buf, offset, b, 0, length);
        return b;
    }

    /**
     * Return true if <code>o</code> is a String whose characters are the bytes
     * of this buffer, or a ByteBuffer holding the same bytes.
     */
    public boolean equals(Object o) {
        if (o instanceof String) {
            String s = (String)o;
            if (s.length() != length)
                return false;
            for (int i = 0; i < length; i++) {
                if ((buf[offset + i] & 0xFF) != s.charAt(i))
                    return false;
            }
            return true;
        } else if (o instanceof ByteBuffer) {
            ByteBuffer b = (ByteBuffer)o;
            if (b.length != length)
                return false;
            for (int i = 0; i < length; i++) {
                if (buf[offset + i] != b.buf[b.offset + i])
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Return a hash code computed as {@link String#hashCode} would be for the
     * equal String.
     */
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < length; i++)
            h = 31 * h + (buf[offset + i] & 0xFF);
        return h;
    }

    /**
     * Return the bytes as a String, one character per byte (ISO-8859-1).
     */
    public String toString() {
        return new String(buf, offset, length, StandardCharsets.ISO_8859_1);
    }

    /**
     * Return a printable dump of the buffer, as made by {@link #debug}.
     */
    public String dump() {
        return debug(buf, offset, length);
    }

    /**
     * Return a printable dump of <code>len</code> bytes of <code>b</code> from
     * <code>off</code>: each byte in hex, followed by the bytes as text in
     * quotes, with '.' in place of each byte that is not printable ASCII.
     * For example the bytes 0x89 'P' 'N' 'G' give <code>89 50 4E 47 ".PNG"</code>.
     */
    public static String debug(byte[] b, int off, int len) {
        StringBuilder hex = new StringBuilder(len * 3);
        StringBuilder text = new StringBuilder(len);
        for (int i = off; i < off + len; i++) {
            int c = b[i] & 0xFF;
            hex.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
            hex.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            hex.append(' ');
            text.append(c >= 0x20 && c < 0x7F ? (char)c : '.');
        }
        return hex.append('"').append(text).append('"').toString();
    }

}
