/*
 * Reads a distinguished name, a sequence of sets that each hold an attribute sequence of OID and
 * string value, into a map keyed by short field names. getFields walks the sets in order, and a
 * key seen more than once has its stored String turned into a List.
 */
package org.galteza.util.asn1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistinguishedName extends ASN1Sequence {
    
    private static final long serialVersionUID = -9010779521801816927L;

    public static DistinguishedName getInstance(ASN1Object object) {
        return (object instanceof DistinguishedName) ? (DistinguishedName)object : new DistinguishedName(object);
    }
    
    private DistinguishedName(ASN1Object object) {
        super(((ASN1Sequence)object).values);
    }

    /**
    * Return the fields of the DN as a Map, with the key being the field name (or an OID if the name isn't recognized), and the value being
    * either a single String value, or a List of String values.
    */
    public Map<String, Object> getFields() {
        final Map<String, Object> map = new HashMap<String, Object>();
        for (int i=0;i<size();i++) {
            // Only the first entry of each set is read; that entry is a sequence holding the
            // attribute OID and then its string value.
            final ASN1Sequence set = ((ASN1Sequence)((ASN1Set)get(i)).get(0));
            final ASN1Oid oid = (ASN1Oid)set.get(0);
            String type;
            if (oid.equals(ASN1Oid.PKCS_9_AT_EMAILADDRESS)) {
                type = "email";
            } else if (oid.equals(ASN1Oid.COUNTRYNAME)) {
                type = "C";
            } else if (oid.equals(ASN1Oid.ORGANIZATIONALUNITNAME)) {
                type = "OU";
            } else if (oid.equals(ASN1Oid.ORGANIZATION)) {
                type = "O";
            } else if (oid.equals(ASN1Oid.COMMONNAME)) {
                type = "CN";
            } else if (oid.equals(ASN1Oid.LOCALITYNAME)) {
                type = "L";
            } else if (oid.equals(ASN1Oid.STATEORPROVINCENAME)) {
                type = "ST";
            } else if (oid.equals(ASN1Oid.STREETADDRESS)) {
                type = "STREET";
            } else {
                // OIDs not matched above are keyed by their numeric form.
                type = oid.toNumericString();
            }
            final String value = ((ASN1String)set.get(1)).toString();
            if (map.containsKey(type)) {
                if (map.get(type) instanceof String) {
                    List<String> list = new ArrayList<String>();
                    // put returns the earlier String, which goes first into the new list so the
                    // order is kept; for OU values A then B, the map ends with OU=[A, B].
                    list.add((String)map.put(type, list));
                }
                ((List<String>)map.get(type)).add(value);
            } else {
                map.put(type, value);
            }
        }
        return map;        
    }
}
