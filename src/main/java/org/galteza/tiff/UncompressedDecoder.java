/*
 * Returns each strip's bytes as its samples; the base class still joins strips and undoes any
 * predictor.
 */
package org.galteza.tiff;

import java.io.InputStream;

/**
 * Decodes strips stored without compression.
 */
final class UncompressedDecoder extends Decoder {

    UncompressedDecoder(TiffImage image) {
        super(image);
    }

    InputStream decodeStrip(InputStream strip, int rows) {
        return strip;
    }
}
