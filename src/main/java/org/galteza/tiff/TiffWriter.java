package org.galteza.tiff;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes TIFF values in big-endian ("MM") order and counts the bytes written.
 */
final class TiffWriter extends FilterOutputStream {

    private int position;

    TiffWriter(OutputStream out) {
        super(out);
    }

    /**
     * The number of bytes written so far
     */
    int getPosition() {
        return position;
    }

    public void write(int b) throws IOException {
        out.write(b);
        position++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        position += len;
    }

    void writeShort(int v) throws IOException {
        write(v >> 8);
        write(v);
    }

    void writeInt(int v) throws IOException {
        write(v >> 24);
        write(v >> 16);
        write(v >> 8);
        write(v);
    }

    void writeRational(int num, int den) throws IOException {
        writeInt(num);
        writeInt(den);
    }

    /**
     * Write the string as ASCII followed by a zero byte
     */
    void writeString(String s) throws IOException {
        for (int i=0;i<s.length();i++) {
            write(s.charAt(i));
        }
        write(0);
    }
}
