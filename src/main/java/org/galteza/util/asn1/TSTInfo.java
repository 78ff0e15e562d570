package org.galteza.util.asn1;

/**
* The RFC 3161 TSTInfo structure, the content of a ContentInfo of type ASN1Oid.ID_CT_TSTINFO
*/
public class TSTInfo extends ASN1Sequence {

    private static final long serialVersionUID = 1L;

    public static TSTInfo getInstance(ASN1Object object) {
        return (object instanceof TSTInfo) ? (TSTInfo)object : new TSTInfo(object);
    }

    private TSTInfo(ASN1Object object) {
        // The object must be an ASN1Sequence. Its list is shared, not copied.
        super(((ASN1Sequence)object).values);
    }
}
