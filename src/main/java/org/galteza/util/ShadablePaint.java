package org.galteza.util;

import java.awt.Paint;

/**
 * A paint that can give a lighter or darker version of itself.
 */
public interface ShadablePaint {

    /**
     * Return a version of this paint with its brightness moved by shadeby and then kept
     * between lumlower and lumupper.
     * @param shadeby the amount to move the brightness by, from -1 to 1
     * @param lumlower the lowest brightness allowed, from 0 to 1
     * @param lumupper the highest brightness allowed, from 0 to 1
     */
    Paint getShaded(float shadeby, float lumlower, float lumupper);
}
