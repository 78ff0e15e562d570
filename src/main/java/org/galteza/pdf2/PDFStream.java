/*
 * Holds a PDF stream as a dictionary plus its stored, still-encoded bytes, and decodes those bytes
 * on demand. getInputStream walks the Filter entry and applies each named filter in order through
 * decode, which wraps the previous stream; Flate and LZW output then passes through unpredict to
 * undo PNG or TIFF row predictors. write emits the dictionary with a Length that matches the bytes
 * actually written, after any encryption, and then the data. Copies made by the constructor,
 * copyFrom or copy share the byte array rather than duplicating it.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

import org.galteza.tiff.CCITTDecoder;
import org.galteza.util.LZWInputStream;

/**
 * A PDF stream: a dictionary and a sequence of bytes, held as they are stored in the file,
 * encoded by the filters that the dictionary's <code>Filter</code> entry names.
 */
class PDFStream extends PDFDictionary {
    /**
     * Starts empty, so a stream built with the no-argument constructor has zero bytes rather than
     * null.
     */
    private byte[] data = new byte[0];

    PDFStream() {
    }

    /**
     * Create a stream with the entries of a dictionary, and the data too if it is a stream.
     */
    PDFStream(PDFDictionary dict) {
        super(dict);
        if (dict instanceof PDFStream) {
            // The array is shared, not cloned, so both streams see the same bytes.
            data = ((PDFStream)dict).data;
        }
    }

    /**
     * Set this stream's entries and data to those of another stream.
     * @param deep if true the values of the entries are copied too, else they are shared
     */
    void copyFrom(PDFStream stream, boolean deep) {
        if (deep) {
            // The identity map makes a value reachable through several keys be copied only once,
            // and keeps cyclic references from looping.
            java.util.Map map = new java.util.IdentityHashMap();
            for (String key : stream.keySet()) {
                PDFObject value = stream.getRaw(key);
                put(key, value == null ? null : value.copy(map));
            }
        } else {
            putAll(stream);
        }
        // Deep or not, the byte array and the owner are taken over as they are.
        data = stream.data;
        owner = stream.owner;
    }

    /**
     * Return the stream's dictionary, which is the stream itself.
     */
    PDFDictionary getDictionary() {
        return this;
    }

    /**
     * Set the stream's data, as it is stored, and its Length.
     */
    void setData(byte[] data) {
        this.data = data;
        put("Length", new PDFNumber(data.length));
    }

    /**
     * Return the stream's data as it is stored, not decoded.
     */
    byte[] getRawData() {
        return data;
    }

    /**
     * Write the stream's dictionary and its data, encrypted if the handler encrypts streams, and
     * metadata or embedded files if it encrypts those.
     */
    void write(PDFWriter writer, OutputStream out, EncryptionHandler eh, int num, int gen) throws IOException {
        byte[] b = data;
        // Metadata streams and embedded files are skipped when the handler leaves those
        // unencrypted. Any other stream is encrypted whenever the handler encrypts streams at all.
        if (eh != null && eh.isStreamEncrypted()
            && (eh.isMetadataEncrypted() || !new PDFName("Metadata").equals(get("Type")))
            && (eh.isEmbeddedFileEncrypted() || !new PDFName("EmbeddedFile").equals(get("Type")))) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            OutputStream eout = eh.getEncryptionStream(bout, num, gen);
            eout.write(b);
            eout.close();
            b = bout.toByteArray();
        }
        // Length is set after encryption and before the dictionary is written, so it counts the
        // bytes that actually follow, which may differ in number from the stored data.
        put("Length", new PDFNumber(b.length));
        super.write(writer, out, eh, num, gen);
        write("\nstream\r\n", out);
        out.write(b);
        write("\nendstream", out);
    }

    PDFObject copy(java.util.Map map) {
        PDFStream copy = (PDFStream)map.get(this);
        if (copy == null) {
            copy = new PDFStream();
            // Registering the copy before filling it lets a cycle that leads back to this stream
            // resolve to the copy instead of recursing.
            map.put(this, copy);
            copyInto(copy, map);
            copy.data = data;
        }
        return copy;
    }

    /**
     * Return the stream's data decoded by its filters. An image filter's stream (DCT, JPX, CCITT,
     * JBIG2) gives the image's samples.
     */
    InputStream getInputStream() throws IOException {
        // With no Filter entry, the raw bytes come back unchanged.
        InputStream in = new ByteArrayInputStream(data);
        PDFObject filters = get("Filter");
        PDFObject parms = get("DecodeParms");
        if (filters instanceof PDFName) {
            return decode(in, ((PDFName)filters).getValue(), parms instanceof PDFDictionary ? (PDFDictionary)parms : null);
        } else if (filters instanceof PDFArray) {
            PDFArray a = (PDFArray)filters;
            for (int i=0;i<a.size();i++) {
                String name = a.getName(i).getValue();
                // Parameters are matched to filters by index, and only when DecodeParms is an
                // array. A single dictionary alongside a filter array is ignored.
                PDFDictionary p = parms instanceof PDFArray ? ((PDFArray)parms).getDictionary(i) : null;
                in = decode(in, name, p);
            }
        }
        return in;
    }

    private InputStream decode(InputStream in, String filter, PDFDictionary parms) throws IOException {
        // Most filters are recognised by their full name or their abbreviation; JPX and JBIG2 only
        // by their full name.
        if (filter.equals("FlateDecode") || filter.equals("Fl")) {
            return unpredict(new InflaterInputStream(in), parms);
        } else if (filter.equals("LZWDecode") || filter.equals("LZW")) {
            return unpredict(new LZWInputStream(in, 9, (byte)0), parms);
        } else if (filter.equals("ASCIIHexDecode") || filter.equals("AHx")) {
            return new ByteArrayInputStream(decodeASCIIHex(in));
        } else if (filter.equals("ASCII85Decode") || filter.equals("A85")) {
            return new ByteArrayInputStream(decodeASCII85(in));
        } else if (filter.equals("RunLengthDecode") || filter.equals("RL")) {
            return new ByteArrayInputStream(decodeRunLength(in));
        } else if (filter.equals("DCTDecode") || filter.equals("DCT")) {
            return new DCTImageStream(in);
        } else if (filter.equals("JPXDecode")) {
            return JPXInputStream.createDecoder(in);
        } else if (filter.equals("JBIG2Decode")) {
            // The JBIG2Globals stream is itself decoded through its own filters before use.
            PDFStream globals = parms == null ? null : parms.getStream("JBIG2Globals");
            return new JBIG2ImageStream(in, globals == null ? null : globals.getInputStream());
        } else if (filter.equals("CCITTFaxDecode") || filter.equals("CCF")) {
            // Missing CCITT parameters default to K 0, 1728 columns and the image's Height as
            // rows. The whole input is buffered because the decoder takes a byte array. Byte
            // alignment is passed only when K is not positive.
            PDFDictionary p = parms == null ? new PDFDictionary() : parms;
            int k = p.isNumber("K") ? p.getNumber("K").intValue() : 0;
            int columns = p.isNumber("Columns") ? p.getNumber("Columns").intValue() : 1728;
            int rows = p.isNumber("Rows") ? p.getNumber("Rows").intValue() : getNumber("Height").intValue();
            boolean align = p.isBoolean("EncodedByteAlign") && p.getBoolean("EncodedByteAlign").booleanValue();
            boolean blackIs1 = p.isBoolean("BlackIs1") && p.getBoolean("BlackIs1").booleanValue();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PDFObject.copy(in, bytes);
            return new ByteArrayInputStream(CCITTDecoder.decode(bytes.toByteArray(), columns, rows, align && k <= 0, k > 0, k < 0, blackIs1));
        }
        throw new IOException("Unsupported filter "+filter);
    }

    private static byte[] decodeASCIIHex(InputStream in) throws IOException {
        org.galteza.util.ByteBuffer bb = new org.galteza.util.ByteBuffer();
        // Rebuilds a hex-string literal for ObjectParser.unhex: a '<' plus the digits up to the
        // '>' end marker.
        bb.append('<');
        int c;
        while ((c=in.read()) >= 0 && c != '>') {
            bb.append(c);
        }
        return ObjectParser.unhex(bb);
    }

    private static byte[] decodeASCII85(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long v = 0;
        int n = 0, c;
        while ((c=in.read()) >= 0 && c != '~') {
            // 'z' stands for four zero bytes only at the start of a group. Characters outside
            // '!'..'u', such as whitespace, are skipped.
            if (c == 'z' && n == 0) {
                out.write(new byte[4]);
            } else if (c >= '!' && c <= 'u') {
                v = v*85 + (c-'!');
                // Five base-85 digits give one 32-bit value, written as four bytes, high byte
                // first.
                if (++n == 5) {
                    for (int i=3;i>=0;i--) {
                        out.write((int)(v>>(i*8)));
                    }
                    v = n = 0;
                }
            }
        }
        // A final partial group of n digits is padded with 'u' (84) and yields n-1 bytes. With n =
        // 3, two pads are added and bytes 3 and 2 of v are written. A lone leftover digit gives
        // nothing.
        if (n > 1) {
            for (int i=n;i<5;i++) {
                v = v*85 + 84;
            }
            for (int i=3;i>=5-n;i--) {
                out.write((int)(v>>(i*8)));
            }
        }
        return out.toByteArray();
    }

    private static byte[] decodeRunLength(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        // A length byte of 128 ends the data.
        while ((len=in.read()) >= 0 && len != 128) {
            // 0..127 copies the next len+1 bytes literally; 129..255 repeats one byte 257-len
            // times, so 254 gives three copies. Truncated input returns what has been decoded so
            // far.
            if (len < 128) {
                for (int i=0;i<=len;i++) {
                    int c = in.read();
                    if (c < 0) {
                        return out.toByteArray();
                    }
                    out.write(c);
                }
            } else {
                int c = in.read();
                if (c < 0) {
                    break;
                }
                for (int i=0;i<257-len;i++) {
                    out.write(c);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Undo the PNG or TIFF predictor named by the DecodeParms of a Flate or LZW filter.
     */
    private static InputStream unpredict(InputStream in, PDFDictionary parms) throws IOException {
        int predictor = parms == null || parms.getNumber("Predictor") == null ? 1 : parms.getNumber("Predictor").intValue();
        if (predictor < 2) {
            return in;
        }
        int colors = parms.getNumber("Colors") == null ? 1 : parms.getNumber("Colors").intValue();
        int bpc = parms.getNumber("BitsPerComponent") == null ? 8 : parms.getNumber("BitsPerComponent").intValue();
        int columns = parms.getNumber("Columns") == null ? 1 : parms.getNumber("Columns").intValue();
        // Bytes per pixel, at least 1, and bytes per row. Three colours of 8 bits over 10 columns
        // give bpp 3 and rowlen 30.
        int bpp = Math.max(1, colors*bpc/8);
        int rowlen = (colors*bpc*columns+7)/8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] prev = new byte[rowlen], row = new byte[rowlen];
        for (;;) {
            int type = 2;
            // PNG predictors (10 and up) prefix each row with a filter-type byte; when that byte
            // is missing, the data ends.
            if (predictor >= 10) {
                type = in.read();
                if (type < 0) {
                    break;
                }
            }
            int n = 0, c;
            while (n < rowlen && (c=in.read(row, n, rowlen-n)) > 0) {
                n += c;
            }
            if (n == 0) {
                break;
            }
            // The TIFF predictor adds the byte one pixel to the left, and is undone only for 8-bit
            // components.
            if (predictor == 2) {
                if (bpc == 8) {
                    for (int i=bpp;i<n;i++) {
                        row[i] += row[i-bpp];
                    }
                }
            } else {
                // In the PNG rules, a is the byte to the left, b the one above and cc the one
                // above-left, with missing neighbours counted as 0. prev starts zeroed for the
                // first row. Byte addition wraps modulo 256, and type 0 or any unknown type leaves
                // the row as it is.
                for (int i=0;i<n;i++) {
                    int a = i >= bpp ? row[i-bpp]&0xFF : 0;
                    int b = prev[i]&0xFF;
                    int cc = i >= bpp ? prev[i-bpp]&0xFF : 0;
                    switch (type) {
                        case 1: row[i] += a; break;
                        case 2: row[i] += b; break;
                        case 3: row[i] += (a+b)/2; break;
                        case 4:
                            // Paeth picks whichever of a, b and cc is closest to a+b-cc, with ties
                            // going to a, then b.
                            int p = a+b-cc, pa = Math.abs(p-a), pb = Math.abs(p-b), pc = Math.abs(p-cc);
                            row[i] += (pa <= pb && pa <= pc) ? a : pb <= pc ? b : cc;
                            break;
                    }
                }
            }
            out.write(row, 0, n);
            // Swapping the buffers keeps the decoded row as the next row's prev without copying
            // it.
            byte[] t = prev;
            prev = row;
            row = t;
            // A short row can only be the last one.
            if (n < rowlen) {
                break;
            }
        }
        in.close();
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Lets a wrapping stream be closed without closing the stream beneath it. Its close does not
     * flush either.
     */
    class NonClosingOutputStream extends FilterOutputStream {
        NonClosingOutputStream(final OutputStream out) {
            super(out);
        }
        @Override
        public void close() { }
    }
    /**
     * Discards everything written to it.
     */
    class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) { }
        @Override
        public void write(byte[] b) { }
        @Override
        public void write(byte[] b, int offset, int length) { }
    }
}
