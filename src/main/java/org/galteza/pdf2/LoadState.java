package org.galteza.pdf2;

/**
 * The state of a loading operation.
 */
public interface LoadState {

	/**
	 * Return the number of bytes loaded so far.
	 */
	long getBytes();

	/**
	 * Return the number of bytes that is estimated still need to be loaded.
	 */
	long getBytesRemaining();

	/**
	 * Return the estimated number of milliseconds remaining until this load operation
	 * is complete.
	 */
	int getTimeRemaining();

}
