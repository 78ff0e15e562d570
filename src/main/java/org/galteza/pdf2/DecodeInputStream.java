package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Applies an image's Decode array to 8-bit samples: each sample v of component i becomes
 * Dmin + v * (Dmax - Dmin) / 255, scaled back to 0-255. The components take turns, one pair of
 * the array each. A Decode of [1 0] inverts every byte, so it serves packed 1-bit samples too.
 */
final class DecodeInputStream extends SampleInputStream {

    private final byte[][] tables;
    private int component;

    DecodeInputStream(InputStream in, PDFArray decode) {
        super(in, 8192);
        tables = new byte[Math.max(1, decode.size() / 2)][256];
        for (int c=0;c<tables.length;c++) {
            float dmin = decode.getNumber(c*2).floatValue();
            float dmax = decode.getNumber(c*2+1).floatValue();
            for (int v=0;v<256;v++) {
                int x = Math.round((dmin + v * (dmax - dmin) / 255f) * 255);
                tables[c][v] = (byte)Math.max(0, Math.min(255, x));
            }
        }
    }

    int fill() throws IOException {
        int got = in.read(buf, 0, buf.length);
        for (int i=0;i<got;i++) {
            buf[i] = tables[component][buf[i] & 0xFF];
            component = (component + 1) % tables.length;
        }
        return got;
    }
}
