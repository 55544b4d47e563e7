/*
 * Stand-in for the runtime's Netscape certificate type extension, which is
 * not served by any registry: only the members this project calls, handing
 * on to bouncycastle's NetscapeCertType.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.misc.NetscapeCertType;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id =
            new ObjectIdentifier("2.16.840.1.113730.1.1");

    private static final Map flags = new HashMap();

    static {
        flags.put("sslClient", Integer.valueOf(NetscapeCertType.sslClient));
        flags.put("sslServer", Integer.valueOf(NetscapeCertType.sslServer));
        flags.put("smime", Integer.valueOf(NetscapeCertType.smime));
        flags.put("objectSigning", Integer.valueOf(NetscapeCertType.objectSigning));
        flags.put("reserved", Integer.valueOf(NetscapeCertType.reserved));
        flags.put("sslCA", Integer.valueOf(NetscapeCertType.sslCA));
        flags.put("smimeCA", Integer.valueOf(NetscapeCertType.smimeCA));
        flags.put("objectSigningCA", Integer.valueOf(NetscapeCertType.objectSigningCA));
    }

    private final NetscapeCertType certType;

    /**
     * Makes the extension from the bytes of its bit string.
     */
    public NetscapeCertTypeExtension(byte[] bits) {
        certType = new NetscapeCertType(new DERBitString(bits));
    }

    /**
     * Tells whether the named certificate type is set.
     */
    public Object get(String name) throws IOException {
        Integer flag = (Integer) flags.get(name);
        if (flag == null) {
            throw new IOException("unknown certificate type: " + name);
        }
        return Boolean.valueOf(certType.hasUsages(flag.intValue()));
    }
}
