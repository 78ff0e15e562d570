package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
* Represents an ASN.1 primitive value held as bytes: an OCTET STRING, BIT STRING, one of the
* character string types, a time or any other primitive type this package does not model.
*/
public class ASN1String extends ASN1Object {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final byte[] value;

    /**
    * Create a new OCTET STRING
    */
    public ASN1String(byte[] value) {
        this(0x04, value);
    }

    /**
    * Create a primitive value of the given universal type
    */
    public ASN1String(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    @Override
    int contentLength() {
        return value.length;
    }

    @Override
    void writeContent(OutputStream out) throws IOException {
        out.write(value);
    }

    /**
    * Return the bytes of the value
    */
    public byte[] getBytes() {
        return value;
    }

    /**
    * Return the content of a BIT STRING, without its leading count of unused bits
    */
    public byte[] getBitStringContent() {
        return Arrays.copyOfRange(value, 1, value.length);
    }

    /**
    * Decode the bytes of this value as an encoded ASN.1 object
    */
    public ASN1Object getEncodedObject() {
        try {
            return new ASN1InputStream(value).readObject();
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid encoded object", e);
        }
    }

    public boolean equals(Object o) {
        return o instanceof ASN1String && ((ASN1String)o).type == type && Arrays.equals(((ASN1String)o).value, value);
    }

    public int hashCode() {
        return Arrays.hashCode(value) ^ type;
    }

    /**
    * Return the text of a character string; other types are shown in hexadecimal
    */
    public String toString() {
        switch (type) {
            case 0x0C:  // UTF8String
                return new String(value, StandardCharsets.UTF_8);
            case 0x12:  // NumericString
            case 0x13:  // PrintableString
            case 0x16:  // IA5String
            case 0x17:  // UTCTime
            case 0x18:  // GeneralizedTime
            case 0x1A:  // VisibleString
                return new String(value, StandardCharsets.US_ASCII);
            case 0x14:  // T61String
                return new String(value, StandardCharsets.ISO_8859_1);
            case 0x1E:  // BMPString
                return new String(value, StandardCharsets.UTF_16BE);
            case 0x1C: { // UniversalString
                StringBuilder sb = new StringBuilder();
                for (int i=0;i+3<value.length;i+=4) {
                    sb.appendCodePoint(((value[i]&0xFF)<<24) | ((value[i+1]&0xFF)<<16) | ((value[i+2]&0xFF)<<8) | (value[i+3]&0xFF));
                }
                return sb.toString();
            }
            default:
                StringBuilder sb = new StringBuilder(value.length*2);
                for (int i=0;i<value.length;i++) {
                    sb.append(Character.forDigit((value[i]>>4)&15, 16)).append(Character.forDigit(value[i]&15, 16));
                }
                return sb.toString();
        }
    }
}
