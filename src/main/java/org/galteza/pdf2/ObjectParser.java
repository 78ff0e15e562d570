/*
 * Reads one PDF object from the lexer's tokens, either at a file offset or at the lexer's current
 * position. readObject(int, int, int) checks the "num gen obj" header and keeps the object's
 * number and generation in fields for the duration of the read; decrypt and readStream use them as
 * the decryption key. readObject(ByteBuffer) picks the object kind from the first token, reading
 * further tokens for arrays, dictionaries, streams and references. Stream lengths come from
 * /Length, read on a separate parser when /Length is a reference, or else from a search for
 * "endstream".
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteBuffer;

/**
 * Reads PDF objects from the tokens of a {@link PdfLexer}: numbers, strings, names, arrays,
 * dictionaries, streams and indirect references, which are resolved through the cross-reference
 * table. When the document is encrypted, strings and stream data are decrypted as they are read.
 */
final class ObjectParser {

    private final PdfLexer lexer;
    private final XRefTable xref;
    private final OutputProfile profile;
    private final EncryptionHandler encryptionHandler;
    /**
     * The number and generation of the indirect object being read; both are 0 at any other time,
     * and while objectNumber is 0 neither strings nor streams are decrypted.
     */
    private int objectNumber, generation;

    ObjectParser(PdfLexer lexer, XRefTable xref, OutputProfile profile, EncryptionHandler encryptionHandler) {
        this.lexer = lexer;
        this.xref = xref;
        this.profile = profile;
        this.encryptionHandler = encryptionHandler;
    }

    /**
     * Read the object "num gen obj ... endobj" that starts at the given offset.
     */
    PDFObject readObject(int offset, int num, int gen) throws IOException {
        lexer.seek(offset);
        ByteBuffer bb = lexer.nextToken();
        // The first token must be the object number; the next token, the generation in the file,
        // is stepped over, and the caller's gen is what becomes the key.
        if (bb == null || bb.parseInt() != num) {
            throw new IOException("Object "+num+" "+gen+" not found at "+offset);
        }
        lexer.nextToken();
        bb = lexer.nextToken();
        if (bb == null || !bb.equals("obj")) {
            throw new IOException("Object "+num+" "+gen+" not found at "+offset);
        }
        this.objectNumber = num;
        this.generation = gen;
        try {
            return readNext();
        } finally {
            // Reset in finally so that a failed read does not leave the key in place for a later
            // readNext outside any indirect object.
            this.objectNumber = this.generation = 0;
        }
    }

    /**
     * Read the object that starts at the lexer's position.
     */
    PDFObject readNext() throws IOException {
        ByteBuffer bb = lexer.nextToken();
        if (bb == null) {
            throw new IOException("Unexpected end of file");
        }
        return readObject(bb);
    }

    /**
     * The "<<" test must come before the '<' test, because a hex string token also starts with
     * '<'.
     */
    private PDFObject readObject(ByteBuffer bb) throws IOException {
        int c = bb.charAt(0);
        if (bb.equals("<<")) {
            PDFDictionary dict = new PDFDictionary();
            while ((bb=lexer.nextToken()) != null && !bb.equals(">>")) {
                if (bb.charAt(0) != '/') {
                    throw new IOException("Expected a name at "+lexer.tell()+", found "+bb);
                }
                String key = readName(bb);
                dict.put(key, readNext());
            }
            // After ">>", the next token is read only to see whether it is "stream"; if it is not,
            // the lexer is put back so the caller still gets that token.
            int pos = lexer.tell();
            bb = lexer.nextToken();
            if (bb != null && bb.equals("stream")) {
                return readStream(dict);
            }
            lexer.seek(pos);
            return dict;
        } else if (c == '[') {
            PDFArray array = new PDFArray();
            while ((bb=lexer.nextToken()) != null && !bb.equals("]")) {
                array.add(readObject(bb));
            }
            return array;
        } else if (c == '(') {
            return decrypt(new PDFString(unescape(bb)));
        } else if (c == '<') {
            PDFString s = decrypt(new PDFString(unhex(bb)));
            s.setHex(true);
            return s;
        } else if (c == '/') {
            return new PDFName(readName(bb));
        } else if (bb.equals("true")) {
            return PDFBoolean.TRUE;
        } else if (bb.equals("false")) {
            return PDFBoolean.FALSE;
        } else if (bb.equals("null")) {
            return PDFObject.NULL;
        } else if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.') {
            String s = bb.toString();
            if (s.indexOf('.') >= 0) {
                return new PDFNumber(Double.parseDouble(s));
            }
            long n = Long.parseLong(s);
            if (n >= 0 && c != '+' && c != '-') {
                int pos = lexer.tell();
                ByteBuffer gen = lexer.nextToken();
                if (gen != null && isInteger(gen)) {
                    int g = gen.parseInt();
                    ByteBuffer r = lexer.nextToken();
                    if (r != null && r.equals("R")) {
                        return new PdfIndirectReference((int)n, g, xref);
                    }
                }
                lexer.seek(pos);
            }
            return new PDFNumber(n);
        }
        throw new IOException("Unexpected token \""+bb+"\" at "+lexer.tell());
    }

    private static boolean isInteger(ByteBuffer bb) {
        for (int i=0;i<bb.length();i++) {
            if (bb.charAt(i) < '0' || bb.charAt(i) > '9') {
                return false;
            }
        }
        // An empty token is not taken as an integer.
        return bb.length() > 0;
    }

    /**
     * Read the data of a stream whose dictionary has just been read, the lexer standing after
     * the "stream" keyword.
     */
    private PDFStream readStream(PDFDictionary dict) throws IOException {
        // The end of line after "stream" is CRLF or LF. If the byte read is not LF, the lexer
        // steps back one byte so that byte starts the data; this covers a lone CR and a missing
        // end of line.
        org.galteza.util.BackedInputStream in = lexer.getInputStream();
        int c = in.read();
        if (c == '\r') {
            c = in.read();
        }
        if (c != '\n') {
            in.seek(in.tell()-1);
        }
        int start = (int)in.tell();
        int length = -1;
        // /Length may be an indirect reference; loadReference resolves it without moving this
        // lexer. A value that is not a number leaves length at -1.
        PDFObject len = dict.getRaw("Length");
        if (len instanceof PdfIndirectReference) {
            len = loadReference((PdfIndirectReference)len);
        }
        if (len instanceof PDFNumber) {
            length = ((PDFNumber)len).intValue();
        }
        boolean ok = false;
        // /Length is used only if it stays within the file and "endstream" is the token right
        // after the data.
        if (length >= 0 && start + length <= in.length()) {
            in.seek(start + length);
            ByteBuffer bb = lexer.nextToken();
            ok = bb != null && bb.equals("endstream");
        }
        if (!ok) {
            // Otherwise the data ends where "endstream" is found, less one end of line before it.
            // For "abc\r\nendstream", length is first 5, the '\n' brings it to 4 and the '\r' to
            // 3. The lexer then reads past "endstream", and the profile records the file as
            // damaged.
            in.seek(start);
            if (!in.search(PDFObject.toBytes("endstream"))) {
                throw new IOException("No endstream for stream at "+start);
            }
            length = (int)in.tell() - start;
            in.seek(start+length-1);
            if (length > 0 && in.read() == '\n') {
                length--;
                in.seek(start+length-1);
                if (length > 0 && in.read() == '\r') {
                    length--;
                }
            } else {
                in.seek(start+length-1);
                if (length > 0 && in.read() == '\r') {
                    length--;
                }
            }
            in.seek(start+length);
            lexer.nextToken();
            if (profile != null) {
                profile.addFeature(OutputProfile.Feature.FileIsDamaged);
            }
        }
        // The position after "endstream", restored once the data has been read from start.
        int end = (int)in.tell();
        byte[] data = new byte[length];
        in.seek(start);
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length-off);
            if (n < 0) {
                throw new IOException("Unexpected end of file in stream at "+start);
            }
            off += n;
        }
        in.seek(end);
        PDFStream stream = new PDFStream(dict);
        // Stream data is decrypted only when the handler encrypts streams and an indirect object
        // is being read. XRef streams are never decrypted, and Metadata and EmbeddedFile streams
        // only if the handler says they are encrypted.
        if (encryptionHandler != null && encryptionHandler.isStreamEncrypted() && objectNumber != 0
            && !"XRef".equals(nameOf(dict.get("Type")))
            && (encryptionHandler.isMetadataEncrypted() || !"Metadata".equals(nameOf(dict.get("Type"))))
            && (encryptionHandler.isEmbeddedFileEncrypted() || !"EmbeddedFile".equals(nameOf(dict.get("Type"))))) {
            data = readAll(encryptionHandler.getDecryptionStream(new ByteArrayInputStream(data), objectNumber, generation));
        }
        stream.setData(data);
        return stream;
    }

    private static String nameOf(PDFObject o) {
        return o instanceof PDFName ? ((PDFName)o).getValue() : null;
    }

    /**
     * Return the object a reference points to, reading it from the file if it is not loaded yet.
     */
    private PDFObject loadReference(PdfIndirectReference ref) throws IOException {
        // The cross-reference tables are searched newest first. The object is read only from an
        // entry with stream number 0. It is read by a new parser over a duplicate of the input, so
        // this lexer's position is untouched. That parser has no encryption handler, so what it
        // reads is returned as it is in the file. If no such entry is found, the result is null.
        PDFObject o = xref.getObject(ref.getObjectNumber(), ref.getGeneration());
        if (o == null) {
            for (XRefTable t=xref;t!=null && o==null;t=t.getPrevious()) {
                XRefTable.Entry e = t.getEntry(ref.getObjectNumber(), ref.getGeneration());
                if (e != null && e.getStreamNumber() == 0) {
                    ObjectParser p = new ObjectParser(new PdfLexer(lexer.getInputStream().duplicate()), xref, profile, null);
                    o = p.readObject(e.getOffset(), e.getNumber(), e.getGeneration());
                }
            }
        }
        return o;
    }

    private PDFString decrypt(PDFString s) throws IOException {
        if (encryptionHandler != null && encryptionHandler.isStringEncrypted() && objectNumber != 0) {
            // The decrypted bytes become the string's value; the bytes as read are passed to the
            // constructor too.
            return new PDFString(readAll(encryptionHandler.getDecryptionStream(new ByteArrayInputStream(s.getBytes()), objectNumber, generation)), s.getBytes());
        }
        return s;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copy(in, out);
        return out.toByteArray();
    }

    /**
     * Return the name that a "/Name" token holds, with its "#xx" escapes decoded.
     */
    static String readName(ByteBuffer bb) throws IOException {
        // Starts at index 1 to skip the '/'. "#xx" is decoded only when two characters follow the
        // '#': "/A#20B" gives "A B". The bytes are then decoded as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bb.length());
        for (int i=1;i<bb.length();i++) {
            int c = bb.charAt(i);
            if (c == '#' && i+2 < bb.length()) {
                c = Integer.parseInt(bb.toString().substring(i+1, i+3), 16);
                i += 2;
            }
            out.write(c);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Return the bytes of a "(...)" token, its escapes decoded.
     */
    static byte[] unescape(ByteBuffer bb) {
        // Index 0 is the '(' and a final ')' is dropped. A CR or CRLF in the string becomes LF. A
        // backslash before an end of line joins the lines. Up to three octal digits make one byte:
        // "\101" gives 65, and "\0053" gives 5 followed by '3'. Any other escaped character, such
        // as "\(", stands for itself.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bb.length());
        int len = bb.length();
        if (len > 1 && bb.charAt(len-1) == ')') {
            len--;
        }
        for (int i=1;i<len;i++) {
            int c = bb.charAt(i);
            if (c == '\r') {
                if (i+1 < len && bb.charAt(i+1) == '\n') {
                    i++;
                }
                c = '\n';
            } else if (c == '\\' && i+1 < len) {
                c = bb.charAt(++i);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case '\r':
                        if (i+1 < len && bb.charAt(i+1) == '\n') {
                            i++;
                        }
                        continue;
                    case '\n':
                        continue;
                    default:
                        if (c >= '0' && c <= '7') {
                            int v = c-'0';
                            for (int j=0;j<2 && i+1 < len && bb.charAt(i+1) >= '0' && bb.charAt(i+1) <= '7';j++) {
                                v = v*8 + bb.charAt(++i)-'0';
                            }
                            c = v&0xFF;
                        }
                }
            }
            out.write(c);
        }
        return out.toByteArray();
    }

    /**
     * Return the bytes of a "&lt;...&gt;" token. White space is ignored, and a last odd digit is
     * taken as followed by 0.
     */
    static byte[] unhex(ByteBuffer bb) {
        // Every character that is not a hex digit is skipped, including the opening '<' and the
        // closing '>': "<4142 3>" gives 0x41, 0x42 and 0x30.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bb.length()/2);
        int v = -1;
        for (int i=1;i<bb.length();i++) {
            int d = Character.digit(bb.charAt(i), 16);
            if (d >= 0) {
                if (v < 0) {
                    v = d;
                } else {
                    out.write(v*16+d);
                    v = -1;
                }
            }
        }
        if (v >= 0) {
            out.write(v*16);
        }
        return out.toByteArray();
    }
}
