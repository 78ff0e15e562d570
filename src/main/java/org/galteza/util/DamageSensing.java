package org.galteza.util;

/**
 * Implemented by streams that can tell when the data they deliver
 * is known to be damaged.
 * @see SemiSeekableInputStream#isDamaged
 */
public interface DamageSensing {

    /**
     * Return true if this stream is known to be damaged.
     */
    public boolean isDamaged();

}
