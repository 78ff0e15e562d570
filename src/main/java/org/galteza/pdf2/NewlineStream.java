/*
 * Input stream for a page that yields one newline byte (10), then end of stream.
 */
package org.galteza.pdf2;

import java.io.InputStream;

class NewlineStream extends InputStream {
	boolean done;
	final PDFPage page;

	NewlineStream(PDFPage page){
		this.page = page;
	}

	public int read(){
		int c = done ? -1 : 10;
		done = true;
		return c;
	}

}
