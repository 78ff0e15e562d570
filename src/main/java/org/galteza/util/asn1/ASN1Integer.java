/*
 * Holds an ASN.1 INTEGER as a BigInteger and supplies the length and content bytes that
 * ASN1Object.write frames with the identifier 0x02 and a length.
 */
package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
* Represents an ASN.1 INTEGER
*/
public class ASN1Integer extends ASN1Object {

    private static final long serialVersionUID = 1L;

    private final BigInteger value;

    public ASN1Integer(BigInteger value) {
        this.value = value;
    }

    public ASN1Integer(long value) {
        this(BigInteger.valueOf(value));
    }

    public int getType() {
        return 0x02;
    }

    @Override
    int contentLength() {
        // Both the length and the content come from toByteArray, the minimal two's-complement
        // form, so they agree: 128 takes two bytes, 00 80, since 80 alone would read as -128.
        return value.toByteArray().length;
    }

    @Override
    void writeContent(OutputStream out) throws IOException {
        out.write(value.toByteArray());
    }

    /**
    * Return the value
    */
    public BigInteger get() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof ASN1Integer && ((ASN1Integer)o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString();
    }
}
