package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.CCITTOutputStream;
import org.junit.jupiter.api.Test;

class ImageFiltersTest {

    private static final int W = 30, H = 12;

    // Rows of irregular stripes, one bit per pixel, 1 for black
    private static byte[] rows() {
        byte[] rows = new byte[(W + 7) / 8 * H];
        for (int y=0;y<H;y++) {
            for (int x=0;x<W;x++) {
                if ((x / 3 + y / 2) % 3 == 0 || x > 2 * y + 5) {
                    rows[y * ((W + 7) / 8) + x / 8] |= (byte)(0x80 >> (x & 7));
                }
            }
        }
        return rows;
    }

    private static byte[] mmr(byte[] rows) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CCITTOutputStream ccitt = new CCITTOutputStream(out, W, true);
        ccitt.write(rows);
        ccitt.close();
        return out.toByteArray();
    }

    private static PDFStream image(String filter, byte[] data) {
        PDFStream s = new PDFStream();
        s.put("Width", new PDFNumber(W));
        s.put("Height", new PDFNumber(H));
        s.put("Filter", new PDFName(filter));
        s.setData(data);
        return s;
    }

    // An embedded JBIG2 stream: page information, an immediate generic region coded with MMR, end of page
    private static byte[] jbig2(byte[] mmr) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(0);
        out.write(new byte[] { 48, 0, 1 });
        out.writeInt(19);
        out.writeInt(W);
        out.writeInt(H);
        out.write(new byte[11]);
        out.writeInt(1);
        out.write(new byte[] { 38, 0, 1 });
        out.writeInt(18 + mmr.length);
        out.writeInt(W);
        out.writeInt(H);
        out.write(new byte[9]);
        out.write(1);
        out.write(mmr);
        out.writeInt(2);
        out.write(new byte[] { 49, 0, 1 });
        out.writeInt(0);
        return b.toByteArray();
    }

    @Test
    void jbig2StreamGivesItsImageAndSamples() throws IOException {
        InputStream in = image("JBIG2Decode", jbig2(mmr(rows()))).getInputStream();
        assertTrue(((RawImageStream)in).canExtractRenderedImage());
        // As PDF reads JBIG2 samples, 0 is black
        byte[] expected = rows();
        for (int i=0;i<expected.length;i++) {
            expected[i] = (byte)~expected[i];
        }
        assertArrayEquals(expected, ImageSampleStreamsTest.readAll(in));
    }

    @Test
    void damagedJbig2ReadsFailWithIOException() throws IOException {
        InputStream in = image("JBIG2Decode", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }).getInputStream();
        assertFalse(((RawImageStream)in).canExtractRenderedImage());
        assertThrows(IOException.class, () -> in.read(new byte[4], 0, 4));
    }

    @Test
    void ccittAfterAnotherFilterTakesItsParameters() throws IOException {
        byte[] data = mmr(rows());
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        PDFStream s = image("ASCIIHexDecode", PDFObject.toBytes(hex + ">"));
        PDFArray filters = new PDFArray();
        filters.add(new PDFName("ASCIIHexDecode"));
        filters.add(new PDFName("CCITTFaxDecode"));
        s.put("Filter", filters);
        PDFDictionary parms = new PDFDictionary();
        parms.put("K", new PDFNumber(-1));
        parms.put("Columns", new PDFNumber(W));
        parms.put("BlackIs1", PDFBoolean.TRUE);
        PDFArray a = new PDFArray();
        a.add(PDFObject.NULL);
        a.add(parms);
        s.put("DecodeParms", a);
        // No Rows: the image's Height is the number of rows
        assertArrayEquals(rows(), ImageSampleStreamsTest.readAll(s.getInputStream()));
    }
}
