package org.galteza.pdf2;

/**
 * Thrown when part of a file was loaded despite an expected linearized object
 * being unavailable, which indicates that the PDF has not been correctly
 * linearized.
 * <p>This Exception will usually "wrap" a real exception referencing the non-linearized
 * object. Use the {@link #isFatal} method to determine whether this Exception was
 * treated as fatal.
 */
public class LinearizedException extends RuntimeException {

	/**
	 * Fixed when thrown; lets callers tell whether loading stopped or carried on past the missing
	 * object.
	 */
	private final boolean fatal;

	LinearizedException(String detailMessage, Throwable throwable, boolean fatal){
		super(detailMessage,throwable);
		this.fatal = fatal;
	}

	/**
	 * Return <code>true</code> if this exception was "fatal".
	 */
	public boolean isFatal(){
		return fatal;
	}

}
