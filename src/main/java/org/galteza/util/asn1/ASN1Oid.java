/*
 * Holds an OBJECT IDENTIFIER as its encoded content bytes, either built from dotted text by the
 * string constructor or taken as read by ASN1InputStream. toNumericString turns those bytes back
 * into dotted text. equals, hashCode and toDigestName all work on the same bytes, so an OID built
 * from a string matches one read from a stream only when their bytes agree.
 */
package org.galteza.util.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
* Represents an ASN.1 OBJECT IDENTIFIER
*/
public class ASN1Oid extends ASN1Object {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant is encoded once at class load by the dotted-string constructor; toDigestName
     * compares against five of them.
     */
    public static final ASN1Oid DATA = new ASN1Oid("1.2.840.113549.1.7.1");
    public static final ASN1Oid SIGNEDDATA = new ASN1Oid("1.2.840.113549.1.7.2");
    public static final ASN1Oid ENVELOPEDDATA = new ASN1Oid("1.2.840.113549.1.7.3");
    public static final ASN1Oid ID_CT_TSTINFO = new ASN1Oid("1.2.840.113549.1.9.16.1.4");
    public static final ASN1Oid CONTENTTYPE = new ASN1Oid("1.2.840.113549.1.9.3");
    public static final ASN1Oid MESSAGEDIGEST = new ASN1Oid("1.2.840.113549.1.9.4");
    public static final ASN1Oid ID_AA_TIMESTAMPTOKEN = new ASN1Oid("1.2.840.113549.1.9.16.2.14");
    public static final ASN1Oid ADBE_REVOCATIONINFOARCHIVAL = new ASN1Oid("1.2.840.113583.1.1.8");
    public static final ASN1Oid PKCS_9_AT_EMAILADDRESS = new ASN1Oid("1.2.840.113549.1.9.1");
    public static final ASN1Oid COMMONNAME = new ASN1Oid("2.5.4.3");
    public static final ASN1Oid COUNTRYNAME = new ASN1Oid("2.5.4.6");
    public static final ASN1Oid LOCALITYNAME = new ASN1Oid("2.5.4.7");
    public static final ASN1Oid STATEORPROVINCENAME = new ASN1Oid("2.5.4.8");
    public static final ASN1Oid STREETADDRESS = new ASN1Oid("2.5.4.9");
    public static final ASN1Oid ORGANIZATION = new ASN1Oid("2.5.4.10");
    public static final ASN1Oid ORGANIZATIONALUNITNAME = new ASN1Oid("2.5.4.11");
    public static final ASN1Oid RSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.1");
    public static final ASN1Oid ID_DSA = new ASN1Oid("1.2.840.10040.4.1");
    public static final ASN1Oid DES_EDE3_CBC = new ASN1Oid("1.2.840.113549.3.7");
    public static final ASN1Oid MD5 = new ASN1Oid("1.2.840.113549.2.5");
    public static final ASN1Oid ID_SHA1 = new ASN1Oid("1.3.14.3.2.26");
    public static final ASN1Oid ID_SHA256 = new ASN1Oid("2.16.840.1.101.3.4.2.1");
    public static final ASN1Oid ID_SHA384 = new ASN1Oid("2.16.840.1.101.3.4.2.2");
    public static final ASN1Oid ID_SHA512 = new ASN1Oid("2.16.840.1.101.3.4.2.3");

    /**
     * Content octets only, without identifier or length; the base class adds those when writing.
     */
    private final byte[] value;

    /**
    * Create an OID from its dotted form, eg "2.5.4.3"
    */
    public ASN1Oid(String oid) {
        String[] parts = oid.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeArc(out, new BigInteger(parts[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(parts[1])));
        for (int i=2;i<parts.length;i++) {
            writeArc(out, new BigInteger(parts[i]));
        }
        this.value = out.toByteArray();
    }

    /**
    * Create an OID from its encoded content
    */
    ASN1Oid(byte[] value) {
        this.value = value;
    }

    private static void writeArc(ByteArrayOutputStream out, BigInteger arc) {
        // Each arc is written in base 128, most significant group first, with the high bit set on
        // every byte but the last; n counts the 7-bit groups, rounded up. For 840 the bitLength is
        // 10, so n = 2 and the bytes are 0x86 (6 from 840>>7) and 0x48 (840&0x7F = 72). For 0, n
        // is 0 and only the single byte 0 is written.
        int n = (arc.bitLength() + 6) / 7;
        for (int i=n-1;i>0;i--) {
            // Since & binds tighter than |, the mask applies to the shifted value before the high
            // bit is added.
            out.write(0x80 | arc.shiftRight(i*7).intValue() & 0x7F);
        }
        out.write(arc.intValue() & 0x7F);
    }

    public int getType() {
        return 0x06;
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
    * Return the dotted form of this OID, eg "2.5.4.3"
    */
    public String toNumericString() {
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (int i=0;i<value.length;i++) {
            // Seven bits are added per byte, and a byte with its high bit clear ends the arc, so
            // any bytes after the last such byte add nothing to the result.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(value[i] & 0x7F));
            if ((value[i] & 0x80) == 0) {
                if (first) {
                    // The first subidentifier splits into two arcs: values of 80 or more go to arc
                    // 2, and others are divided by 40, so 85 gives 2.5 and 42 gives 1.2.
                    int a = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                    sb.append(a).append('.').append(arc.subtract(BigInteger.valueOf(a*40)));
                    first = false;
                } else {
                    sb.append('.').append(arc);
                }
                arc = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    /**
    * Return the name of the MessageDigest algorithm this OID identifies; for an OID not listed
    * here, its dotted form, which the security providers also accept
    */
    public String toDigestName() {
        if (equals(ID_SHA1)) {
            return "SHA1";
        } else if (equals(ID_SHA256)) {
            return "SHA-256";
        } else if (equals(ID_SHA384)) {
            return "SHA-384";
        } else if (equals(ID_SHA512)) {
            return "SHA-512";
        } else if (equals(MD5)) {
            return "MD5";
        }
        return toNumericString();
    }

    public boolean equals(Object o) {
        return o instanceof ASN1Oid && Arrays.equals(((ASN1Oid)o).value, value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    public String toString() {
        return toNumericString();
    }
}
