package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes PackBits compressed strips.
 */
final class PackBitsDecoder extends Decoder {

    PackBitsDecoder(TiffImage image) {
        super(image);
    }

    InputStream decodeStrip(InputStream strip, int rows) throws IOException {
        return new ByteArrayInputStream(unpack(strip));
    }

    /**
     * Expand PackBits data: a count n of 0 to 127 is followed by n+1 literal bytes, a count of
     * -1 to -127 by one byte repeated 1-n times, and -128 is skipped.
     */
    static byte[] unpack(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n;
        while ((n=in.read())>=0) {
            n = (byte)n;
            if (n >= 0) {
                for (int i=0;i<=n;i++) {
                    int b = in.read();
                    if (b < 0) {
                        return out.toByteArray();
                    }
                    out.write(b);
                }
            } else if (n != -128) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                for (int i=0;i<1-n;i++) {
                    out.write(b);
                }
            }
        }
        in.close();
        return out.toByteArray();
    }
}
