package org.galteza.util.asn1;

public class ContentInfo extends ASN1Sequence {

    private static final long serialVersionUID = -6367633499409775315L;

    public static ContentInfo getInstance(ASN1Object object) {
        return (object instanceof ContentInfo) ? (ContentInfo)object : new ContentInfo(object);
    }
    
    private ContentInfo(ASN1Object object) {
        // The object must be an ASN1Sequence. Its list is shared, not copied.
        super(((ASN1Sequence)object).values);
    }

    public ContentInfo(ASN1Oid contentType, ASN1Object content) {
        add(contentType);
        // Without content the [0] EXPLICIT field is left out, so size() is 1 and getContent
        // returns null.
        if (content != null) {
            add(new ASN1TaggedObject(0, true, content));
        }
    }

    /**
    * The content type; generally one of ASN1Oid.SIGNEDDATA, ASN1Oid.ENVELOPEDDATA etc
    */
    public ASN1Oid getContentType() {
        return (ASN1Oid)get(0);
    }

    /**
    * The content; a SignedData, EnvelopedData or TSTInfo for those content types, otherwise
    * the object itself, or null if there is no content
    */
    public ASN1Object getContent() {
        if (size() > 1) {
            final ASN1Oid type = (ASN1Oid)get(0);
            // The field is an explicit tag, so get() returns the content object itself.
            final ASN1Object content = ((ASN1TaggedObject)get(1)).get();
            if (type.equals(ASN1Oid.SIGNEDDATA)) {
                return SignedData.getInstance(content);
            } else if (type.equals(ASN1Oid.ENVELOPEDDATA)) {
                return EnvelopedData.getInstance(content);
            } else if (type.equals(ASN1Oid.ID_CT_TSTINFO)) {
                // Here the content is an OCTET STRING holding an encoded TSTInfo, which is decoded
                // here.
                return TSTInfo.getInstance(((ASN1String)content).getEncodedObject());
            } else {
                return content;
            }
        } else {
            return null;
        }
    }
}
