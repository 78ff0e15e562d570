package org.galteza.util.asn1;

import java.io.IOException;
import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

/**
* A CMS KeyTransRecipientInfo: the content key encrypted for one recipient, who is named by
* the issuer and serial number of their certificate.
* <pre>
* SEQUENCE { version INTEGER, SEQUENCE { issuer Name, serialNumber INTEGER },
*            keyEncryptionAlgorithm AlgorithmIdentifier, encryptedKey OCTET STRING }
* </pre>
*/
public class RecipientInfo extends ASN1Sequence {

    private static final long serialVersionUID = 1L;

    public static RecipientInfo getInstance(ASN1Object object) {
        return (object instanceof RecipientInfo) ? (RecipientInfo)object : new RecipientInfo(object);
    }

    private RecipientInfo(ASN1Object object) {
        super(((ASN1Sequence)object).values);
    }

    public RecipientInfo(X500Principal issuer, BigInteger serialNumber, ASN1Oid keyEncryptionAlgorithm, byte[] encryptedKey) throws IOException {
        add(new ASN1Integer(0));
        add(new ASN1Sequence(new ASN1InputStream(issuer.getEncoded()).readObject(), new ASN1Integer(serialNumber)));
        add(new ASN1Sequence(keyEncryptionAlgorithm, NULL));
        add(new ASN1String(encryptedKey));
    }

    public X500Principal getIssuer() {
        return new X500Principal(getSequence(1).get(0).getEncoded());
    }

    public BigInteger getSerialNumber() {
        return ((ASN1Integer)getSequence(1).get(1)).get();
    }

    public ASN1Oid getKeyEncryptionAlgorithm() {
        return (ASN1Oid)getSequence(2).get(0);
    }

    public byte[] getEncryptedKey() {
        return ((ASN1String)get(3)).getBytes();
    }
}
