package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the data of a {@link PDFStream}. Bytes written to this writer, or to the stream from
 * {@link #getOutputStream}, are compressed with the Flate filter; bytes written to the stream from
 * {@link #getRawOutputStream} are stored as they are, for data the caller has already encoded and
 * whose filter it names. The data is given to the PDFStream by {@link #finish} or {@link #close}.
 */
class PDFStreamWriter extends OutputStream {

    private final PDFStream stream;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private DeflaterOutputStream deflater;
    private boolean finished;

    PDFStreamWriter(PDFStream stream) {
        this.stream = stream;
    }

    /**
     * Return the stream that compresses what is written to it.
     */
    OutputStream getOutputStream() {
        if (deflater == null) {
            deflater = new DeflaterOutputStream(data);
        }
        return deflater;
    }

    /**
     * Return the stream that stores what is written to it as it is.
     */
    OutputStream getRawOutputStream() {
        return data;
    }

    /**
     * Write a byte, compressed. The data is held in memory, so this throws no IOException.
     */
    public void write(int b) {
        try {
            getOutputStream().write(b);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) {
        try {
            getOutputStream().write(b, off, len);
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    void writeByte(byte b) {
        write(b);
    }

    void writeBytes(byte[] b, int off, int len) {
        write(b, off, len);
    }

    /**
     * Give the data written to the PDFStream. If it was compressed, FlateDecode is put first in
     * the stream's filters.
     */
    void finish() {
        if (finished) {
            return;
        }
        finished = true;
        try {
            if (deflater != null) {
                deflater.close();
                PDFObject filter = stream.get("Filter");
                if (filter == null) {
                    stream.put("Filter", new PDFName("FlateDecode"));
                } else {
                    PDFArray a = new PDFArray();
                    a.add(new PDFName("FlateDecode"));
                    if (filter instanceof PDFArray) {
                        for (int i=0;i<((PDFArray)filter).size();i++) {
                            a.add(((PDFArray)filter).get(i));
                        }
                    } else {
                        a.add(filter);
                    }
                    stream.put("Filter", a);
                }
            }
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
        stream.setData(data.toByteArray());
    }

    public void close() {
        finish();
    }
}
