package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Skeletal implementation of a seekable InputStream.
 * Subclasses implement the reading and positioning methods
 * and inherit implementations of methods such as {@link #search},
 * {@link #unread}, {@link #mark} and {@link #reset}.
 */
public abstract class AbstractSeekableInputStream extends InputStream {

    private int markPosition;
    
    /**
     * Read the next single byte from the stream and return it
     * as an integer. If the end of the stream is reached, -1
     * will be returned.
     */
    public abstract int read() throws IOException;
    
    /**
     * Read as much data from the stream as is available, into
     * the byte array provided and return the number of bytes read.
     * If the end of the stream is reached, -1 will be returned.
     */
    public abstract int read(byte[] b) throws IOException;
    
    /**
     * Read as many bytes as possible from the stream and store them
     * in the byte array provided, starting at position off and ending
     * len bytes later. The number of bytes read will be returned, or
     * -1 if the end of the stream is reached.
     */
    public abstract int read(byte[] b, int off, int len) throws IOException;
    
    /** 
     * Return the offset within the stream at which
     * the next byte to be read exists.
     */
    public abstract int tell();
    
    /**
     * Return the length of this stream.
     * The default implementation throws an {@link UnsupportedOperationException}.
     */
    public int length() throws IOException {
        throw new UnsupportedOperationException(LOC[0]);
    }
    
    /** 
     * Search forwards through the stream starting at the current
     * position, until characters matching the <code>data</code>
     * parameter are found. If the sequence is located the current
     * position will be moved the beginning of the sequence and
     * true will be returned. If the end of the stream is reached
     * then false will be returned.
     */
    public boolean search(byte[] data) throws IOException {
        return search(data, Integer.MAX_VALUE);
    }
    
    /**
     * Search forwards through the stream starting at the current
     * position, until characters matching the <code>data</code>
     * parameter are found, trying at most <code>bytelimit</code>
     * starting positions. If the sequence is located the current
     * position will be moved the beginning of the sequence and
     * true will be returned. If the end of the stream or bytelimit
     * is reached then false will be returned.
     */
    public boolean search(byte[] data, int bytelimit) throws IOException {
        int datalen = data.length;
        int read = 0;
        for(;;) {
            int numread = 0;
            read++;
            int ch = read();
            while(numread < datalen && ch == (data[numread] & 0xFF)) {
                numread++;
                ch = read();
            }
            if(numread == datalen) {
                seek(tell() - datalen - 1);
                return true;
            }
            if(ch < 0 || read >= bytelimit) {
                return false;
            }
            seek(tell() - numread);
        }
    }
    
    /**
     * Seek to the <code>offset</code> specified within the stream.
     * Actual positioning information should be obtained via {@link #tell}. 
     */
    public abstract int seek(int offset) throws IOException;
    
    /**
     * Move the stream backwards by one character.
     */
    public void unread() throws IOException {
        seek(tell() - 1);
    }
    
    /**
     * Move <code>n</code> characters forwards through the stream,
     * or until the end of the stream is reached. The number of characters
     * actually skipped over is returned.
     */
    public abstract int skip(int n) throws IOException;
    
    /**
     * Close the stream and release any resources
     * associated with it.
     */
    public abstract void close() throws IOException;
    
    /**
     * Return an estimate of the number of bytes that can be read.
     */
    public abstract int available() throws IOException;
    
    /**
     * Return <code>true</code>, to indicate this is a repositionable stream.
     */
    public boolean markSupported() {
        return true; 
    }
    
    /**
     * Calls {@link #tell()} to remember current position in the stream.
     * @see java.io.InputStream#mark
     */
    public void mark(int readlimit) {
        markPosition = tell();
    }

    /**
     * Simply <code>seek</code> back to the position remembered by <code>mark</code>.
     */
    public void reset() throws IOException {
        seek(markPosition);
    }
    
    /**
     * Subclasses may return a buffered InputStream for this stream.
     * The default implementation throws an {@link UnsupportedOperationException}.
     */
    public InputStream getBuffer() throws IOException {
        throw new UnsupportedOperationException(LOC[1]);
    }

    /**
     * Reset the stream if it supports it, then load its remaining
     * byte contents and return them as a byte array, closing the
     * stream afterwards.
     */
    public final static byte[] loadStream(InputStream in) throws IOException {
        try {
            in.reset();
        }
        catch(IOException e) {}
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n;
        while((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return out.toByteArray();
    }

    private static String[] LOC = { 
    decode(xorChars("")),
    decode(xorChars(""))
    };
    private static char[] xorChars(String s) {
    char[] ac = s.toCharArray();
    if(ac.length < 2)
      ac[0] ^= 81;
    return ac;
    }

    /** Decodes an obfuscated string with a repeating five-value XOR key. */
    private static String decode(char ac[]) {
    int i = ac.length;
    char ac1[] = ac;
    for(int j = 0; i > j; j++) {
      int key;
      switch(j % 5) {
        case 0:
          key = 91;
          break;
        case 1:
          key = 115;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 96;
          break;
        default:
          key = 81;
          break;
      }
      ac1[j] = (char)(ac1[j] ^ key);
    }
    return (new String(ac1)).intern();
    }
}
