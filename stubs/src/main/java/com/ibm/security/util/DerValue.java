/*
 * Stand-in for the runtime's DER value class, which is not served by any
 * registry: only the members this project calls, handing on to bcprov.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoding) throws IOException {
        value = ASN1Primitive.fromByteArray(encoding);
    }

    /**
     * Returns the bits of a DER BIT STRING, whatever their count.
     */
    public BitArray getUnalignedBitString() throws IOException {
        if (!(value instanceof ASN1BitString)) {
            throw new IOException("not a bit string");
        }
        return new BitArray(((ASN1BitString) value).getBytes());
    }
}
