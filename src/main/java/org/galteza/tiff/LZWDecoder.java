/*
 * Decompresses each LZW strip as a stream, opened only when the base class's strip sequence
 * reaches it.
 */
package org.galteza.tiff;

import java.io.InputStream;

import org.galteza.util.LZWInputStream;

/**
 * Decodes LZW compressed strips.
 */
final class LZWDecoder extends Decoder {

    LZWDecoder(TiffImage image) {
        super(image);
    }

    InputStream decodeStrip(InputStream strip, int rows) {
        return new LZWInputStream(strip, 9, (byte)0);
    }
}
