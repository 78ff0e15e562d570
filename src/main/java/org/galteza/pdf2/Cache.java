package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.BackedInputStream;

/**
 * Interface for cache implementations that can be used
 * to store values outside main memory.
 */
public interface Cache {
	/**
     * Start a new cache entry, given an expected <code>size</code>.
	 */
    public Entry newEntry(int size);

    /**
     * A single cache entry returned by newEntry; its stream, writeTo and size methods give access
     * to the stored data.
     */
    public interface Entry {
        public OutputStream getOutputStream();
        public BackedInputStream getInputStream();
        public void writeTo(OutputStream out) throws IOException;
        public int size();
        public void close();
    }

}
