package org.galteza.tiff;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.galteza.util.BackedInputStream;

/**
 * A TIFF file, either read from a stream one image (IFD) at a time, or written to a
 * stream an image at a time.
 */
public final class Tiff {

    final Reader reader;
    private final TiffWriter writer;
    private final List<TiffImage> images = new ArrayList<TiffImage>();
    private int nextOffset;
    private TiffImage pending;

    /**
     * Read a TIFF from the supplied stream, which must start with the TIFF header.
     */
    public Tiff(BackedInputStream in) throws IOException {
        this.writer = null;
        this.reader = new Reader(in);
        in.seek(0);
        int b1 = in.read();
        int b2 = in.read();
        if (b1 == 'I' && b2 == 'I') {
            reader.bigEndian = false;
        } else if (b1 == 'M' && b2 == 'M') {
            reader.bigEndian = true;
        } else {
            throw new IOException("Not a TIFF file");
        }
        reader.seek(2);
        if (reader.readShort() != 42) {
            throw new IOException("Not a TIFF file");
        }
        nextOffset = reader.readInt();
    }

    /**
     * Write a new TIFF to the supplied stream. Images are added with {@link #addImage}, and the
     * TIFF must be closed when done.
     */
    public Tiff(OutputStream out) throws IOException {
        this.reader = null;
        this.writer = new TiffWriter(out);
        writer.write('M');
        writer.write('M');
        writer.writeShort(42);
        writer.writeInt(8);
    }

    /**
     * Read all the remaining images.
     */
    public void parse() throws IOException {
        while (getNext() != null);
    }

    /**
     * Return the image at the given index, from those read so far.
     */
    public TiffImage getImage(int n) {
        return images.get(n);
    }

    /**
     * Read the next image, or return <code>null</code> if there are no more.
     */
    public TiffImage getNext() throws IOException {
        if (nextOffset == 0) {
            return null;
        }
        TiffImage image = new TiffImage(this, nextOffset);
        images.add(image);
        nextOffset = image.getNextIfdOffset();
        return image;
    }

    /**
     * Add an image to the TIFF being written. Each image is written when the next is added, or
     * when the TIFF is closed, so its IFD can point to the one after it.
     */
    public void addImage(TiffImage image) throws IOException {
        if (pending != null) {
            pending.writeImage(true, false, writer);
        }
        pending = image;
    }

    /**
     * Write the last image and flush the stream. The stream itself is not closed.
     */
    public void close() throws IOException {
        if (writer != null) {
            if (pending != null) {
                pending.writeImage(false, false, writer);
                pending = null;
            }
            writer.flush();
        }
    }

    /**
     * Reads TIFF values in the byte order of the file.
     */
    static final class Reader {
        private final BackedInputStream in;
        boolean bigEndian;

        Reader(BackedInputStream in) {
            this.in = in;
        }

        BackedInputStream getSource() {
            return in;
        }

        int getOffset() {
            return (int)in.tell();
        }

        void seek(int offset) throws IOException {
            in.seek(offset);
        }

        int readByte() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Unexpected end of TIFF");
            }
            return b;
        }

        int readSignedByte() throws IOException {
            return (byte)readByte();
        }

        int readShort() throws IOException {
            int a = readByte(), b = readByte();
            return bigEndian ? (a << 8) | b : (b << 8) | a;
        }

        int readSignedShort() throws IOException {
            return (short)readShort();
        }

        int readInt() throws IOException {
            int a = readShort(), b = readShort();
            return bigEndian ? (a << 16) | b : (b << 16) | a;
        }

        int readSignedInt() throws IOException {
            return readInt();
        }

        double readRational() throws IOException {
            long num = readInt() & 0xFFFFFFFFL;
            long den = readInt() & 0xFFFFFFFFL;
            return den == 0 ? 0 : (double)num / den;
        }

        double readSignedRational() throws IOException {
            int num = readInt();
            int den = readInt();
            return den == 0 ? 0 : (double)num / den;
        }

        float readFloat() throws IOException {
            return Float.intBitsToFloat(readInt());
        }

        double readDouble() throws IOException {
            long a = readInt() & 0xFFFFFFFFL, b = readInt() & 0xFFFFFFFFL;
            return Double.longBitsToDouble(bigEndian ? (a << 32) | b : (b << 32) | a);
        }

        void readFully(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                int n = in.read(b, off, len);
                if (n < 0) {
                    throw new IOException("Unexpected end of TIFF");
                }
                off += n;
                len -= n;
            }
        }
    }
}
