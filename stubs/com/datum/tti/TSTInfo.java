/*
 * Stand-in for the outside com.datum.tti library (an RFC 3161 time-stamp client), which no
 * package registry serves. Only the members that org.galteza.pdf2.DSE200Handler calls are here;
 * the encoding and checking is handed on to Bouncy Castle (org.bouncycastle:bcpkix-jdk18on).
 */
package com.datum.tti;

import java.util.Date;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * What a time-stamp token says: the time, the hash that was stamped and the authority
 */
public class TSTInfo {

    private final TimeStampTokenInfo info;

    TSTInfo(TimeStampTokenInfo info) {
        this.info = info;
    }

    public Date getDate() {
        return info.getGenTime();
    }

    public DataImprint getDataImprint() {
        DataImprint di = new DataImprint();
        di.setHashAlgorithm(AlgorithmIdentifier.fromDotted(info.getMessageImprintAlgOID().getId()));
        di.setHashedData(info.getMessageImprintDigest());
        return di;
    }

    /**
     * Return the name of the authority as its fields separated by ";", eg "CN=TSA;O=Example"
     * @throws TTIException if the token names no authority by a directory name
     */
    public String getTsaName() throws TTIException {
        GeneralName tsa = info.getTsa();
        if (tsa == null || tsa.getTagNo() != GeneralName.directoryName) {
            throw new TTIException("The time-stamp names no authority");
        }
        StringBuilder sb = new StringBuilder();
        for (RDN rdn : X500Name.getInstance(tsa.getName()).getRDNs()) {
            sb.append(sb.length() == 0 ? "" : ";");
            sb.append(BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType())).append('=');
            sb.append(rdn.getFirst().getValue());
        }
        return sb.toString();
    }
}
