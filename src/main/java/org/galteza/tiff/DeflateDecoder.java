/*
 * Inflates each zlib strip as a stream, which the base class opens only when its strip sequence
 * reaches it.
 */
package org.galteza.tiff;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decodes Deflate (zlib) compressed strips.
 */
final class DeflateDecoder extends Decoder {

    DeflateDecoder(TiffImage image) {
        super(image);
    }

    InputStream decodeStrip(InputStream strip, int rows) {
        return new InflaterInputStream(strip);
    }
}
