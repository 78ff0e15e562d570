package org.galteza.util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * A seekable InputStream backed by a byte array holding all of its data.
 * Instances are created by the <code>getInstance</code> methods, which read
 * a File, InputStream, URL or URLConnection into memory.
 * <p>
 * Several streams can share the same data: {@link #duplicate} and
 * {@link #createSubStream} return streams with their own position.
 * Numbers are read big-endian unless {@link #setBigEndian setBigEndian(false)}
 * is called.
 */
public class BackedInputStream extends SeekableInputStream {

    private final byte[] data;
    private final int start, end;   // The stream is data[start] to data[end-1]
    private int pos;                // Index into data of the next byte to read
    private int mark;               // Index into data saved by mark()
    private InputStream source;     // Closed by close(), if not null

    private BackedInputStream(byte[] data, int start, int end, InputStream source) {
        this.data = data;
        this.start = start;
        this.end = end;
        this.pos = this.mark = start;
        this.source = source;
    }

    /**
     * Return a stream holding the contents of the File.
     */
    public static BackedInputStream getInstance(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        return new BackedInputStream(b, 0, b.length, null);
    }

    /**
     * Return a stream reading the byte array, which is not copied.
     */
    public static BackedInputStream getInstance(byte[] data) {
        return new BackedInputStream(data, 0, data.length, null);
    }

    /**
     * Return a stream holding the rest of the contents of the InputStream.
     * @param in the stream to read
     * @param closeWhenRead if true, <code>in</code> is closed as soon as it has been read;
     * if false it is left open until {@link #close} is called on the returned stream
     */
    public static BackedInputStream getInstance(InputStream in, boolean closeWhenRead) throws IOException {
        byte[] b;
        try {
            b = in.readAllBytes();
        } finally {
            if (closeWhenRead)
                in.close();
        }
        return new BackedInputStream(b, 0, b.length, closeWhenRead ? null : in);
    }

    /**
     * Return a stream holding the contents of the URL.
     * @param url the URL to read
     * @param closeWhenRead as for {@link #getInstance(InputStream,boolean)}, applied to
     * the stream opened from the URL
     */
    public static BackedInputStream getInstance(URL url, boolean closeWhenRead) throws IOException {
        return getInstance(url.openStream(), closeWhenRead);
    }

    /**
     * Return a stream holding the contents of the URLConnection.
     * @param conn the connection to read
     * @param closeWhenRead as for {@link #getInstance(InputStream,boolean)}, applied to
     * the stream opened from the connection
     */
    public static BackedInputStream getInstance(URLConnection conn, boolean closeWhenRead) throws IOException {
        return getInstance(conn.getInputStream(), closeWhenRead);
    }

    /**
     * Return a new stream over the same data, with its own position,
     * starting at the current position of this stream. The data is not copied.
     * Closing the new stream does not close the source of this one.
     */
    public BackedInputStream duplicate() {
        BackedInputStream b = new BackedInputStream(data, start, end, null);
        b.pos = pos;
        return b;
    }

    /**
     * Return a new stream over <code>length</code> bytes of this stream, starting at
     * <code>offset</code>. The new stream starts at position 0 and shares this stream's data.
     */
    public BackedInputStream createSubStream(int offset, int length) {
        return new BackedInputStream(data, start + offset, start + offset + length, null);
    }

    /**
     * Return a new stream over <code>length</code> bytes of this stream, starting at the
     * position <code>offset</code>, as {@link #tell} gives it. The data is held in memory, so
     * the offset is within an int.
     */
    public BackedInputStream createSubStream(long offset, int length) {
        return createSubStream((int)offset, length);
    }

    /**
     * Return a ByteBuffer viewing the whole of this stream's data, without copying it.
     */
    public ByteBuffer getByteBuffer() {
        return new ByteBuffer(data, start, end - start);
    }

    public int read() {
        return pos < end ? data[pos++] & 0xFF : -1;
    }

    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        if (pos >= end)
            return -1;
        int n = Math.min(len, end - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Fill the array <code>b</code>, throwing an {@link EOFException} if the
     * stream has fewer bytes left than its length.
     */
    public void readFully(byte[] b) throws IOException {
        if (b.length > end - pos)
            throw new EOFException();
        System.arraycopy(data, pos, b, 0, b.length);
        pos += b.length;
    }

    /**
     * Return true if the bytes at the current position match <code>b</code>.
     * The position is not changed.
     */
    public boolean matches(byte[] b) {
        return b.length <= end - pos && matchesAt(pos, b);
    }

    private boolean matchesAt(int p, byte[] b) {
        for (int i = 0; i < b.length; i++) {
            if (data[p + i] != b[i])
                return false;
        }
        return true;
    }

    /**
     * Search from the current position for the sequence <code>b</code>, trying at
     * most <code>bytelimit</code> starting positions. A positive limit searches forwards;
     * a negative one searches backwards, trying the current position first and then
     * each one before it. If the sequence is found the position is moved to its first
     * byte and true is returned. Otherwise false is returned; a forward search leaves
     * the position after the last starting position tried, a backward one leaves it
     * unchanged.
     */
    public boolean search(byte[] b, int bytelimit) {
        if (bytelimit < 0) {
            long lowest = Math.max(start, (long)pos + bytelimit + 1);
            for (int p = Math.min(pos, end - b.length); p >= lowest; p--) {
                if (matchesAt(p, b)) {
                    pos = p;
                    return true;
                }
            }
            return false;
        }
        long highest = Math.min((long)end - b.length, (long)pos + bytelimit - 1);
        for (int p = pos; p <= highest; p++) {
            if (matchesAt(p, b)) {
                pos = p;
                return true;
            }
        }
        pos = (int)Math.min(end, (long)pos + bytelimit);
        return false;
    }

    /**
     * Search forwards from the current position to the end of the stream, as
     * {@link #search(byte[],int)} does.
     */
    public boolean search(byte[] b) {
        return search(b, Integer.MAX_VALUE);
    }

    public boolean markSupported() {
        return true;
    }

    /**
     * Remember the current position for {@link #reset}; the limit is not needed, as all the
     * data is held.
     */
    public void mark(int readlimit) {
        mark = pos;
    }

    public void reset() {
        pos = mark;
    }

    public long tell() {
        return pos - start;
    }

    /**
     * Move to <code>offset</code>, which is kept between 0 and the length of the stream.
     */
    public void seek(long offset) {
        pos = start + (int)Math.max(0, Math.min(offset, end - start));
    }

    public long skip(long n) {
        n = Math.max(0, Math.min(n, end - pos));
        pos += n;
        return n;
    }

    public int length() {
        return end - start;
    }

    /**
     * Return the number of bytes from the current position to the end of the stream.
     */
    public int available() {
        return end - pos;
    }

    /**
     * Copy the rest of this stream to <code>out</code>.
     */
    public void writeTo(OutputStream out) throws IOException {
        writeTo(out, -1);
    }

    /**
     * Close the stream this one was read from, if it was left open by
     * {@link #getInstance(InputStream,boolean)}.
     */
    public void close() throws IOException {
        if (source != null) {
            source.close();
            source = null;
        }
    }

}
