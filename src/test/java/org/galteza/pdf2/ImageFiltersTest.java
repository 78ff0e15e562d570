/*
 * Tests decoding of the image filters on PDF streams. It covers CCITT fax data in MMR,
 * one-dimensional and byte-aligned forms, JBIG2 wrapped around MMR data, CCITT following another
 * filter in a chain, and a YCCK JPEG. Every bilevel test image comes from one generator of one-bit
 * rows. These rows are encoded either with CCITTOutputStream or by hand from its code tables. Each
 * decoded stream is read to its end and compared byte for byte with the source.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.color.ColorSpace;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.galteza.util.CCITTOutputStream;
import org.junit.jupiter.api.Test;

class ImageFiltersTest {

    /**
     * Thirty columns give rows of 4 bytes that end in 2 padding bits, so the decoders' handling of
     * row padding is checked too.
     */
    private static final int W = 30, H = 12;

    // Rows of irregular stripes, one bit per pixel, 1 for black
    private static byte[] rows() {
        // (W + 7) / 8 is the number of bytes per row, 4 here, which makes 48 bytes for 12 rows.
        byte[] rows = new byte[(W + 7) / 8 * H];
        for (int y=0;y<H;y++) {
            for (int x=0;x<W;x++) {
                // Diagonal bands combine with a black wedge wherever x > 2y + 5, so run lengths
                // differ from row to row. For example, row 0 is black at 0–2, white at 3–5 and
                // black from 6 on.
                if ((x / 3 + y / 2) % 3 == 0 || x > 2 * y + 5) {
                    // Pixels fill each byte from the most significant bit down, with pixel 0 at
                    // 0x80.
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
        // Close comes before toByteArray, so the encoder's last bits are in the output.
        ccitt.close();
        return out.toByteArray();
    }

    /**
     * Only Width, Height and Filter are set here; callers add DecodeParms or replace Filter where
     * a filter needs more.
     */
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
        // Each segment is a 4-byte number, three header bytes and a 4-byte data length, followed
        // by that many bytes. The first length, 19, covers width, height and 11 more bytes. The
        // region's length, 18 + mmr.length, covers width, height, 9 bytes, one flag byte and the
        // MMR data. The last segment carries no data.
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
        // canExtractRenderedImage is true for this well-formed stream and false for the damaged
        // one below.
        assertTrue(((RawImageStream)in).canExtractRenderedImage());
        // As PDF reads JBIG2 samples, 0 is black
        byte[] expected = rows();
        for (int i=0;i<expected.length;i++) {
            // Inverting whole bytes also sets each row's two padding bits to 1, so the decoder
            // must produce them as 1 too.
            expected[i] = (byte)~expected[i];
        }
        assertArrayEquals(expected, ImageSampleStreamsTest.readAll(in));
    }

    @Test
    void damagedJbig2ReadsFailWithIOException() throws IOException {
        // The damaged data must show up as false from canExtractRenderedImage and as an
        // IOException on read, not as any other exception.
        InputStream in = image("JBIG2Decode", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }).getInputStream();
        assertFalse(((RawImageStream)in).canExtractRenderedImage());
        assertThrows(IOException.class, () -> in.read(new byte[4], 0, 4));
    }

    @Test
    void ccittAfterAnotherFilterTakesItsParameters() throws IOException {
        byte[] data = mmr(rows());
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // The MMR bytes are hex-encoded so that the first filter has something to undo; the
            // '>' added below ends the hex data.
            hex.append(String.format("%02X", b & 0xFF));
        }
        PDFStream s = image("ASCIIHexDecode", PDFObject.toBytes(hex + ">"));
        PDFArray filters = new PDFArray();
        filters.add(new PDFName("ASCIIHexDecode"));
        filters.add(new PDFName("CCITTFaxDecode"));
        // The filter array replaces the single name that image set. DecodeParms is a parallel
        // array: null for ASCIIHexDecode and the CCITT parameters for the second filter.
        s.put("Filter", filters);
        PDFDictionary parms = new PDFDictionary();
        // K -1 selects two-dimensional Group 4 coding, which matches the MMR encoder. BlackIs1
        // makes 1 bits black, as in rows().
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

    @Test
    void ccittReadsByteAlignedRowsAfterEndOfLineCodes() throws IOException {
        // T.4 one-dimensional rows, each after fill bits and an EOL that ends on a byte boundary
        byte[] rows = rows();
        StringBuilder bits = new StringBuilder();
        for (int y=0;y<H;y++) {
            // Fill bits are 0s added until the 12-bit EOL will end on a byte boundary, so the
            // length before the EOL must be 4 mod 8.
            while ((bits.length() + 12) % 8 != 0) {
                bits.append('0');
            }
            bits.append(CCITTOutputStream.EOL);
            boolean black = false;
            int run = 0;
            // Every row starts with a white run, so a row that begins black gets a zero-length
            // white code first. The pass at x == W flushes the last run. Terminating codes reach
            // 63, which is enough for 30 columns.
            for (int x=0;x<=W;x++) {
                if (x == W || ((rows[y * ((W + 7) / 8) + x / 8] & (0x80 >> (x & 7))) != 0) != black) {
                    bits.append((black ? CCITTOutputStream.BLACK_TERMINATING : CCITTOutputStream.WHITE_TERMINATING)[run]);
                    black = !black;
                    run = 0;
                }
                // After a colour change, run was reset to 0, so this increment counts the current
                // pixel as the first of the new run.
                run++;
            }
        }
        byte[] data = new byte[(bits.length() + 7) / 8];
        for (int i=0;i<bits.length();i++) {
            // The '0' and '1' characters are packed most significant bit first, and the final byte
            // is zero-padded.
            data[i / 8] |= (byte)((bits.charAt(i) - '0') << (7 - i % 8));
        }
        PDFStream s = image("CCITTFaxDecode", data);
        PDFDictionary parms = new PDFDictionary();
        // K 0 selects one-dimensional coding, and EncodedByteAlign makes each row's code start on
        // a byte boundary. No Rows is given, so Height supplies the 12 rows.
        parms.put("K", new PDFNumber(0));
        parms.put("Columns", new PDFNumber(W));
        parms.put("EncodedByteAlign", PDFBoolean.TRUE);
        parms.put("BlackIs1", PDFBoolean.TRUE);
        s.put("DecodeParms", parms);
        assertArrayEquals(rows, ImageSampleStreamsTest.readAll(s.getInputStream()));
    }

    @Test
    void ccittReadsByteAlignedRowsWithoutEndOfLineCodes() throws IOException {
        // K 0: two rows of white 29, black 3, each padded to a byte
        assertArrayEquals(new byte[] { 0, 0, 0, 7, 0, 0, 0, 7 }, ccitt(new byte[] { 2, (byte)0x80, 2, (byte)0x80 }, 0, 32, 2));
        // K -1: a white row, then VL3 V0
        assertArrayEquals(new byte[] { 0, 7 }, ccitt(new byte[] { (byte)0x80, 5 }, -1, 8, 2));
    }

    /**
     * Rows is set here because image always gives Height 12. The first test above decodes only 2
     * rows, which shows that Rows limits the count.
     */
    private static byte[] ccitt(byte[] data, int k, int columns, int rows) throws IOException {
        PDFStream s = image("CCITTFaxDecode", data);
        PDFDictionary parms = new PDFDictionary();
        parms.put("K", new PDFNumber(k));
        parms.put("Columns", new PDFNumber(columns));
        parms.put("Rows", new PDFNumber(rows));
        parms.put("EncodedByteAlign", PDFBoolean.TRUE);
        parms.put("BlackIs1", PDFBoolean.TRUE);
        s.put("DecodeParms", parms);
        return ImageSampleStreamsTest.readAll(s.getInputStream());
    }

    @Test
    void ycckJpegGivesItsCmykSamples() throws IOException {
        // One flat block stored as Y, Cb, Cr, K with the Adobe marker's transform 2: yellow, full black
        WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 8, 8, 4, null);
        for (int y=0;y<8;y++) {
            for (int x=0;x<8;x++) {
                r.setPixel(x, y, new int[] { 226, 0, 149, 255 });
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        // A four-band specifier (three colours plus alpha) matches the four-channel raster. The
        // app14Adobe node appended to the marker sequence carries transform 2, which marks the
        // stored channels as YCCK.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createInterleaved(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 0, 1, 2, 3 }, DataBuffer.TYPE_BYTE, true, false), null);
        IIOMetadataNode tree = (IIOMetadataNode)metadata.getAsTree("javax_imageio_jpeg_image_1.0");
        IIOMetadataNode adobe = new IIOMetadataNode("app14Adobe");
        adobe.setAttribute("transform", "2");
        tree.getElementsByTagName("markerSequence").item(0).appendChild(adobe);
        metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(jpeg);
        writer.setOutput(out);
        writer.write(new IIOImage(r, null, metadata));
        out.close();
        byte[] samples = ImageSampleStreamsTest.readAll(image("DCTDecode", jpeg.toByteArray()).getInputStream());
        // Only the first pixel is checked. Yellow with full black must come out as C 0, M 0, Y
        // 255, K 255.
        assertArrayEquals(new byte[] { 0, 0, (byte)255, (byte)255 }, Arrays.copyOf(samples, 4));
    }
}
