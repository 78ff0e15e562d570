package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that allows the current position in the file
 * to be moved backwards within a fixed-size buffer.
 * @see SeekableInputStream
 */
public class SemiSeekableInputStream extends SeekableInputStream {

    private static final int DEFAULT_SIZE = 1024;
    private final InputStream source;

    /**
     * The buffer is a ring: writeIndex is the next slot to fill, and the buffered bytes sit just
     * behind it, waiting to be re-read. Only the last buffer.length bytes taken from the source
     * are kept.
     */
    private int writeIndex, buffered; // Write index into the buffer, and number of buffered bytes still to be re-read
    private byte[] buffer;  
    private long position;  // Number of bytes since the start
    private boolean closed;

    /**
     * Create a new SemiSeekableInputStream wrapping the supplied InputStream, using a 1K buffer.
     */
    public SemiSeekableInputStream(InputStream source) {
        this(source, DEFAULT_SIZE);
    }

    /**
     * Create a new SemiSeekableInputStream wrapping the supplied InputStream,
     * using a buffer of fixed size <b>bufsize</b>
     */
    public SemiSeekableInputStream(InputStream source, int bufsize) {
        if (bufsize<=0)
            throw new IllegalArgumentException("bufsize="+bufsize);
        this.source = source;
        buffer = new byte[bufsize];
    }


    /**
     * Returns true if this stream is known to be damaged.
     * <p>
     * This method just delegates to {@link DamageSensing} if
     * the underlying InputStream implements that interface, otherwise
     * it always returns false.
     */
    public boolean isDamaged() {
        return source instanceof DamageSensing && ((DamageSensing)source).isDamaged();
    }


    public int read() throws IOException {
        if (closed)
            throw new IOException("Stream is closed");
        int c;
        if (buffered>0) {
            // Find the oldest byte still to be re-read, wrapping round the ring. With a 1024-byte
            // buffer, writeIndex 10 and buffered 30, this gives 10-30 = -20, which is slot 1004.
            int bufferpos = writeIndex-buffered;
            if (bufferpos<0)
                bufferpos += buffer.length;
            c = buffer[bufferpos] & 0xFF;
            buffered--;
        } else {
            c = source.read();
            if (c<0)
                return c;
            buffer[writeIndex++] = (byte)c;
            if (writeIndex==buffer.length)
                writeIndex = 0;
            // position counts only bytes taken from the source. Re-read bytes leave it alone, and
            // tell() subtracts buffered.
            position++;
        }
        return c;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;
        if (n<=0) 
            return skipped;
        // While bytes are buffered, skip goes through read() so they are used up first. Otherwise
        // the source skips directly up to the last buffer.length bytes, which are read so that
        // they enter the buffer.
        if (buffered>0) {
            int c;
            do {
                c = read();
                if (c>-1)
                    skipped++;
            } while (c>-1 && skipped<n);
        } else {
            if (n>buffer.length)
                skipped = source.skip(n-buffer.length);
            position += skipped;
            byte[] b = new byte[(int)Math.min(n-skipped, buffer.length)];
            int c;
            while (skipped<n && (c=read(b, 0, (int)Math.min(n-skipped, b.length)))>=0)
                skipped += c;
        }
        return skipped;
   }

    /**
     *
     * Works similar to the superclass, though when reading we first
     * try to get data from the buffer before reading from the
     * underlying stream.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed)
            throw new IOException("Stream is closed");
        int read = 0;
        if (length<=0)
            return read;

        while (true) {
            int chunk;

            // First, try and read from the buffer.
            if (buffered>0 && length>0) {
                int bufferpos = writeIndex-buffered;
                if (bufferpos<0) {
                    // The run wraps, so copy from bufferpos to the end of the array now and let
                    // the next pass take the rest from slot 0. In the example above that is 20
                    // bytes, then 10.
                    chunk = -bufferpos;
                    bufferpos += this.buffer.length;
                } else {
                    chunk = buffered;
                }
                if (length < chunk)
                    chunk = length;
                System.arraycopy(this.buffer, bufferpos, buffer, offset, chunk);
                offset += chunk;
                read += chunk;
                length -= chunk;
                buffered -= chunk;
                continue;
            }
            if (length>0) {
                // Data goes straight into the caller's array and is then copied into the ring.
                // Only one source read is made, so fewer than length bytes may be returned.
                int actual = source.read(buffer, offset, length);
                if (actual<0) {
                    // Bytes already served from the buffer are still reported. End of stream shows
                    // only when nothing at all was read.
                    return read!=0 ? read : -1;
                }
                read += actual;
                position += actual;
                // When one read covers the whole ring, only its final buffer.length bytes are
                // kept.
                if (actual>=this.buffer.length) {
                    // Buffer is filled with last [this.buffer.length] bytes of read data
                    System.arraycopy(buffer, offset+actual-this.buffer.length, this.buffer, 0, this.buffer.length);
                    writeIndex = 0;
                } else if (actual<this.buffer.length-writeIndex) {
                    // read data fits in the buffer
                    System.arraycopy(buffer, offset, this.buffer, writeIndex, actual);
                    writeIndex += actual;
                } else {
                    // buffer is filled from end to start
                    int x = this.buffer.length-writeIndex; 
                    System.arraycopy(buffer, offset, this.buffer, writeIndex, x);
                    System.arraycopy(buffer, offset+x, this.buffer, 0, actual-x);
                    writeIndex = actual-x;
                }
            } 
            break;
        }
        return read;
    }

    /**
     * Return the total number of bytes read from the file and
     * skipped over. At the start of the stream this will be 0.
     */
    public long tell() {
        return position-buffered;
    }

    /**
     * Move to a new position in the file. Seeking backwards beyond the
     * buffer size will cause an IOException. 
     * To determine the current file position, use tell().
     */
    public void seek(long seekto) throws IOException {
        if (closed)
            throw new IOException("Stream is closed");
        if (seekto<0)
            throw new IllegalArgumentException(Long.toString(seekto));
        // A negative value means backwards. A target inside the buffered run only moves the
        // re-read point. Going back more than buffer.length bytes behind position fails.
        long forward = seekto-tell();
        if (forward<=buffered) {
            if (buffered-forward<=buffer.length) {
                buffered -= forward;
                return;
            }
            throw new IOException("Seek of -"+(position-seekto)+" outruns buffer "+buffer.length);
        }
        forward -= buffered;
        buffered = 0;

        // Do a big skip first. Then refill the buffer
        // Then do a little skip if anything is left over
        while (forward>buffer.length) {
            long skipped = source.skip(forward-buffer.length);
            if (skipped==0) // not a very nice inputstream, ey
                break; 
            forward -= skipped;
            position += skipped;
        }
        // The source skip returned 0 before getting within buffer.length of the target.
        if (forward>buffer.length)
            throw new EOFException("Unable to skip");
        if (forward>0) {
            // forward is at most buffer.length here, so the cast is in range. Reading stops
            // quietly at end of stream.
            byte[] b = new byte[(int)forward];
            int c;
            while (forward>0 && (c=read(b, 0, (int)forward<b.length ? (int)forward : b.length))>=0) {
                forward -= c;
            }
        }
    }

 
    public void close() throws IOException {
        closed = true;
        source.close();
    }

    public int available() throws IOException {
        // Bytes waiting in the ring count as available as well.
        return source.available()+buffered;
    }

}
