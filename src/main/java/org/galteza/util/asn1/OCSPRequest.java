/*
 * Builds an OCSP request: each cert id is wrapped in its own sequence, these go into one list
 * sequence, which is wrapped once more.
 */
package org.galteza.util.asn1;

import java.util.Collection;
import java.util.Collections;

public class OCSPRequest extends ASN1Sequence {

    public OCSPRequest(OCSPCertId id) {
        this(Collections.singleton(id));
    }
    
    public OCSPRequest(Collection<OCSPCertId> idlist) {
        ASN1Sequence toplevel = new ASN1Sequence();
        for (OCSPCertId id : idlist) {
            toplevel.add(new ASN1Sequence(id));
        }
        add(new ASN1Sequence(toplevel));
    }
}
