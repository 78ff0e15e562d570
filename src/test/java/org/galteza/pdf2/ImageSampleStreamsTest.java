/*
 * Tests the small streams that reshape image samples: expanding packed bit depths to bytes,
 * palette lookup, inversion by a Decode array, adding an alpha byte, cropping and 8 by 8
 * downscaling. Each input stream is drained by readAll, which the other image tests share.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class ImageSampleStreamsTest {

    /**
     * readAll reads one byte at a time until -1, so each stream's single-byte read is exercised as
     * well.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c=in.read())>=0) {
            out.write(c);
        }
        return out.toByteArray();
    }

    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i=0;i<v.length;i++) {
            out[i] = (byte)v[i];
        }
        return out;
    }

    @Test
    void fourBitSamplesAreScaledToEightBits() throws IOException {
        // Rows of three samples: 0, 15, 10 then padding; 5, 1, 2 then padding
        InputStream in = new PredictorInputStream(new ByteArrayInputStream(b(0x0F, 0xA0, 0x51, 0x20)), 4, 3, true);
        // Scaled 4-bit samples are multiplied by 17, so 15 becomes 255 and 10 becomes 170. The
        // fourth nibble of each two-byte row is padding and is skipped.
        assertArrayEquals(b(0, 255, 170, 85, 17, 34), readAll(in));
    }

    @Test
    void twoBitPaletteIndicesKeepTheirValue() throws IOException {
        // Without scaling, the 2-bit fields of 0x1B (00 01 10 11) come out unchanged as 0 1 2 3.
        InputStream in = new PredictorInputStream(new ByteArrayInputStream(b(0x1B)), 2, 4, false);
        assertArrayEquals(b(0, 1, 2, 3), readAll(in));
    }

    @Test
    void paletteIndicesExpandToColors() throws IOException {
        byte[] palette = b(255, 0, 0, 0, 0, 255);
        // One bit a pixel, rows of three pixels: 1 0 1 and 0 1 0
        InputStream in = new UnpredictInputStream(new ByteArrayInputStream(b(0xA0, 0x40)), palette, 2, 3, 1, 3);
        assertArrayEquals(b(0,0,255, 255,0,0, 0,0,255, 255,0,0, 0,0,255, 255,0,0), readAll(in));
    }

    @Test
    void invertingDecodeArrayInvertsEachByte() throws IOException {
        PDFArray decode = new PDFArray(1f, 0f);
        // The Decode array [1 0] maps each byte v to 255 − v, so 0xA5 becomes 0x5A.
        assertArrayEquals(b(255, 0, 0x5A), readAll(new DecodeInputStream(new ByteArrayInputStream(b(0, 255, 0xA5)), decode)));
    }

    @Test
    void alphaPlaceholderFollowsEachPixel() throws IOException {
        InputStream in = new AlphaStripInputStream(new ByteArrayInputStream(b(1, 2, 3, 4, 5, 6)), 3);
        // Each 3-byte pixel gains a fourth byte, which is always 255.
        assertArrayEquals(b(1, 2, 3, 255, 4, 5, 6, 255), readAll(in));
    }

    @Test
    void cropKeepsTheChosenRowsAndBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The input is a 4 by 4 grid whose bytes are 10 × row + column. Keeping 11 12 21 22 fits
        // rows and bytes from 1 up to 3, with 3 excluded, in rows of 4 bytes.
        CropOutputStream crop = new CropOutputStream(out, 1, 1, 3, 3, 4);
        crop.write(b(0, 1, 2, 3, 10, 11, 12, 13, 20, 21, 22, 23, 30, 31, 32, 33));
        crop.close();
        assertArrayEquals(b(11, 12, 21, 22), out.toByteArray());
    }

    @Test
    void scaleAveragesEightByEightBlocks() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 1-bit, 16 pixels wide, 8 rows: the left block all white, the right block half white
        ScaleOutputStream scale = new ScaleOutputStream(out, 16, 1, 1, false);
        for (int y=0;y<8;y++) {
            scale.write(0xFF);
            scale.write(y < 4 ? 0xFF : 0x00);
        }
        scale.close();
        // The left block averages to 255. The right block has 32 white and 32 black pixels, an
        // average of 127.5, which comes out as 127, so the result is rounded down.
        assertArrayEquals(b(255, 127), out.toByteArray());
    }
}
