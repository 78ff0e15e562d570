package org.galteza.util.asn1;

/**
* The CMS SignedData structure, the content of a ContentInfo of type ASN1Oid.SIGNEDDATA
*/
public class SignedData extends ASN1Sequence {

    private static final long serialVersionUID = 1L;

    public static SignedData getInstance(ASN1Object object) {
        return (object instanceof SignedData) ? (SignedData)object : new SignedData(object);
    }

    private SignedData(ASN1Object object) {
        // The object must be an ASN1Sequence. Its list is shared, not copied.
        super(((ASN1Sequence)object).values);
    }
}
