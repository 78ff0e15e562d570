package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.BackedInputStream;

/**
 * Compresses the bytes written to it into the data of an {@link ObjectStream}, which gets them
 * when {@link #complete} is called.
 */
final class ObjectStreamOutput extends FilterOutputStream {

    /**
     * Where object streams hold the bodies of their objects while they are written.
     */
    static final Cache cache = new Cache() {
        public Entry newEntry(final int size) {
            return new Entry() {
                private final ByteArrayOutputStream buf = new ByteArrayOutputStream(size);
                public OutputStream getOutputStream() { return buf; }
                public BackedInputStream getInputStream() { return BackedInputStream.getInstance(buf.toByteArray()); }
                public void writeTo(OutputStream out) throws IOException { buf.writeTo(out); }
                public int size() { return buf.size(); }
                public void close() { buf.reset(); }
            };
        }
    };

    private final ObjectStream stream;
    private final ByteArrayOutputStream data;

    ObjectStreamOutput(ObjectStream stream) {
        this(stream, new ByteArrayOutputStream());
    }

    private ObjectStreamOutput(ObjectStream stream, ByteArrayOutputStream data) {
        super(new DeflaterOutputStream(data));
        this.stream = stream;
        this.data = data;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /**
     * Finish compressing and give the data to the object stream.
     */
    void complete() throws IOException {
        out.close();
        stream.put("Filter", new PDFName("FlateDecode"));
        stream.setData(data.toByteArray());
    }
}
