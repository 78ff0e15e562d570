/*
 * Joins the elements of an iterator into one stream. Each element is either an InputStream or a
 * PDFStream whose input stream is opened. Reads drain the current stream, then close it and move
 * to the next. The shared field current is null once the iterator is used up, and from then on
 * every read returns -1. The constructor opens the first element at once and wraps any IOException
 * with PDFObject.wrapException.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Concatenates the streams supplied by an iterator into one.
 */
 class ConcatenatedInputStream extends InputStream {

	private Iterator<?> iterator;
	private InputStream current;

	ConcatenatedInputStream(Iterator<?> iterator) {
		this.iterator = iterator;
		try {
			advance();
		} catch (IOException e) {
			throw PDFObject.wrapException(e);
		}
	}

	/**
	 * Closes the finished stream before fetching the next. Any element that is not an InputStream
	 * is cast to PDFStream, and a null stream is rejected with NullPointerException.
	 */
	private final void advance() throws IOException {
		if (current != null)
			current.close();
		if (iterator.hasNext()) {
			Object next = iterator.next();
			if (next instanceof InputStream) {
				current = (InputStream)next;
			} else {
				current = ((PDFStream)next).getInputStream();
			}
			if (current == null)
				throw new NullPointerException();
		} else {
			current = null; // done
		}
	}

	public int available() throws IOException {
		return current == null ? 0 : current.available();
	}

	public int read() throws IOException {
		if (current == null)
			return -1;
		int v = current.read();
		if (v == -1) {
			advance();
			// An exhausted element is skipped by recursing, so each empty element in a row adds
			// one level of recursion.
			return read();
		}
		return v;
	}

	public int read(byte[] b, int p, int l) throws IOException {
		if (current == null)
			return -1;
		if (b == null) {
			throw new NullPointerException();
		} else if (p < 0 || p > b.length || l < 0 ||
			(p + l) > b.length || (p + l) < 0) {
			throw new IndexOutOfBoundsException();
		} else if (l == 0) {
			return 0;
		}

		int v = current.read(b, p, l);
		// Since l is positive here, a return of 0 is treated like end of stream, and the read
		// moves on to the next element.
		if (v <= 0) {
			advance();
			return read(b, p, l);
		}
		return v;
	}

	public void close() throws IOException {
		// Advancing until current is null closes the open stream and also opens and closes every
		// element the iterator has not yet reached.
		do {
			advance();
		} while (current != null);
	}

}
