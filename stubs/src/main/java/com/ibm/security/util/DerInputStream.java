/*
 * Stand-in for the runtime's DER reader, which is not served by any
 * registry: only the members this project calls, handing on to bcprov.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the data as one DER OCTET STRING and returns its contents.
     */
    public byte[] getOctetString() throws IOException {
        ASN1Primitive value = ASN1Primitive.fromByteArray(data);
        if (!(value instanceof ASN1OctetString)) {
            throw new IOException("not an octet string");
        }
        return ((ASN1OctetString) value).getOctets();
    }
}
