/*
 * An IOException that carries a byte offset, a token number and an end-of-file flag. It can also
 * hold an optional parse location, which resolveLocation looks up through the object's PDF
 * LocationTracker. addLocation turns these fields into text for a message.
 */
package org.galteza.pdf2;

import java.io.IOException;

class LocatedIOException extends IOException {

	final long offset; // Only accurate if > 0
	final int token;
	final boolean atEof;
	private String location; // Can be null

	LocatedIOException(String msg, long offset) {
		this(msg, offset, -1, false);
	}

	LocatedIOException(String msg, long offset, int token) {
		this(msg, offset, token, false);
	}

	LocatedIOException(String msg, long offset, int token, boolean atEof) {
		super(msg);
		this.offset = offset;
		this.token = token;
		this.atEof = atEof;
	}

	// Obtain the parse location of the object, if its PDF has one
	void resolveLocation(PDFObject obj) {
		// Cleared first, so a lookup that finds nothing also drops any location from an earlier
		// call.
		location = null;
		PDF pdf = obj == null ? null : obj.getPDF();
		if (pdf != null) {
			LocationTracker.ParseLocation loc = pdf.getLocationTracker().getLocation(obj);
			if (loc != null)
				location = loc.toString();
		}
	}

	public boolean hasLocation() {
		// An offset of 0 or less counts as a location only when the error happened at end of file.
		return offset > 0 || atEof;
	}

	public void addLocation(StringBuilder sb) {
		if (location != null)
			sb.append('(').append(location).append(") ");
		if (atEof)
			sb.append("eof ");
		// For example, location "x", atEof true and offset 0 give "(x) eof at byte 0". Offset 120
		// with token 5 gives "at byte 120 token 5". The default token of -1 is never printed.
		sb.append("at byte ").append(offset);
		if (offset > 0 && token > 0)
			sb.append(" token ").append(token);
	}

}
