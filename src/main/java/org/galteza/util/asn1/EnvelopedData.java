package org.galteza.util.asn1;

import java.io.ByteArrayOutputStream;

/**
* The CMS EnvelopedData structure, the content of a ContentInfo of type ASN1Oid.ENVELOPEDDATA.
* <pre>
* SEQUENCE { version INTEGER, originatorInfo [0] IMPLICIT OPTIONAL, recipientInfos SET OF RecipientInfo,
*            encryptedContentInfo SEQUENCE { contentType OID, contentEncryptionAlgorithm AlgorithmIdentifier,
*                                            encryptedContent [0] IMPLICIT OCTET STRING OPTIONAL } }
* </pre>
*/
public class EnvelopedData extends ASN1Sequence {

    private static final long serialVersionUID = 1L;

    public static EnvelopedData getInstance(ASN1Object object) {
        return (object instanceof EnvelopedData) ? (EnvelopedData)object : new EnvelopedData(object);
    }

    private EnvelopedData(ASN1Object object) {
        super(((ASN1Sequence)object).values);
    }

    /**
    * Create a new EnvelopedData
    * @param contentType the type of the content that was encrypted, eg ASN1Oid.DATA
    * @param encryptionAlgorithm the content encryption algorithm
    * @param encryptionAlgorithmParams the parameters of that algorithm, eg the IV
    * @param encryptedContent the encrypted content
    * @param recipients who the content key is encrypted for
    */
    public EnvelopedData(ASN1Oid contentType, ASN1Oid encryptionAlgorithm, ASN1Object encryptionAlgorithmParams, byte[] encryptedContent, RecipientInfo[] recipients) {
        add(new ASN1Integer(0));
        add(new ASN1Set(recipients));
        ASN1Sequence info = new ASN1Sequence();
        info.add(contentType);
        info.add(new ASN1Sequence(encryptionAlgorithm, encryptionAlgorithmParams == null ? NULL : encryptionAlgorithmParams));
        info.add(new ASN1TaggedObject(0, false, new ASN1String(encryptedContent), false));
        add(info);
    }

    // The recipientInfos follow the version, and the optional originatorInfo if it is there
    private ASN1Set getRecipients() {
        return get(1) instanceof ASN1TaggedObject ? getSet(2) : getSet(1);
    }

    private ASN1Sequence getEncryptedContentInfo() {
        return get(1) instanceof ASN1TaggedObject ? getSequence(3) : getSequence(2);
    }

    public int getNumRecipients() {
        return getRecipients().size();
    }

    public RecipientInfo getRecipientInfo(int i) {
        return RecipientInfo.getInstance(getRecipients().get(i));
    }

    public ASN1Oid getEncryptionAlgorithm() {
        return (ASN1Oid)getEncryptedContentInfo().getSequence(1).get(0);
    }

    /**
    * Return the parameters of the content encryption algorithm if they are an OCTET STRING
    * (the IV of a CBC cipher), otherwise null
    */
    public byte[] getEncryptionAlgorithmParams() {
        ASN1Sequence alg = getEncryptedContentInfo().getSequence(1);
        return alg.size() > 1 && alg.get(1) instanceof ASN1String ? ((ASN1String)alg.get(1)).getBytes() : null;
    }

    /**
    * Return the encrypted content, joining its pieces if it was split, or null if it is absent
    */
    public byte[] getEncryptedContent() {
        ASN1Object o = getEncryptedContentInfo().getTaggedObject(0, 2).get();
        if (o instanceof ASN1String) {
            return ((ASN1String)o).getBytes();
        } else if (o instanceof ASN1Sequence) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (ASN1Object piece : ((ASN1Sequence)o).all()) {
                out.writeBytes(((ASN1String)piece).getBytes());
            }
            return out.toByteArray();
        }
        return null;
    }
}
