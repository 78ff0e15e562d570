package org.galteza.util.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
* Reads ASN.1 objects encoded in BER or DER from a stream.
*/
public class ASN1InputStream {

    private final InputStream in;
    private int pos;

    public ASN1InputStream(InputStream in) {
        this.in = in;
    }

    public ASN1InputStream(byte[] data) {
        this(new ByteArrayInputStream(data));
    }

    /**
    * Return the number of bytes read so far
    */
    int tell() {
        return pos;
    }

    /**
    * Read the next object, or return null at the end of the stream or at an end-of-contents
    * marker that closes an indefinite length.
    */
    public ASN1Object readObject() throws IOException {
        int type = in.read();
        if (type < 0) {
            return null;
        }
        pos++;
        int n = readLength();
        if (type == 0 && n == 0) {
            return null;
        }
        boolean constructed = (type & 0x20) != 0;
        int tag = type & 0x1F;
        if ((type & 0xC0) != 0) {
            if (constructed) {
                return ASN1TaggedObject.readTagged(this, n, tag);
            }
            // An implicit tag on a primitive value: the content is kept as an octet string
            return new ASN1TaggedObject(tag, false, new ASN1String(readBytes(n)), false);
        } else if (tag == 0x10) {
            return ASN1Sequence.readSequence(this, n);
        } else if (tag == 0x11) {
            return ASN1Set.readSet(this, n);
        } else if (constructed) {
            // A constructed string in BER: its pieces are joined
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int off = pos;
            ASN1Object o;
            while ((n == -1 || pos-off < n) && (o = readObject()) != null) {
                out.write(((ASN1String)o).getBytes());
            }
            return new ASN1String(tag, out.toByteArray());
        }
        byte[] b = readBytes(n);
        if (tag == 0x02) {
            return new ASN1Integer(new BigInteger(b));
        } else if (tag == 0x06) {
            return new ASN1Oid(b);
        } else if (tag == 0x05) {
            return ASN1Object.NULL;
        } else {
            return new ASN1String(tag, b);
        }
    }

    public void close() throws IOException {
        in.close();
    }

    private int read() throws IOException {
        int c = in.read();
        if (c < 0) {
            throw new EOFException();
        }
        pos++;
        return c;
    }

    /**
    * Read a length, returning -1 for an indefinite length
    */
    private int readLength() throws IOException {
        int c = read();
        if (c == 0x80) {
            return -1;
        } else if (c < 0x80) {
            return c;
        }
        int n = 0;
        for (int i=c&0x7F;i>0;i--) {
            n = (n << 8) | read();
        }
        return n;
    }

    private byte[] readBytes(int n) throws IOException {
        if (n < 0) {
            throw new IOException("Indefinite length on a primitive value");
        }
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int c = in.read(b, off, n-off);
            if (c < 0) {
                throw new EOFException();
            }
            off += c;
        }
        pos += n;
        return b;
    }
}
