/*
 * Plain stand-in for the runtime's own certificate class, which is not
 * served by any registry. Nothing here makes one: the validator only asks
 * whether a certificate is one.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the parsed extension with this identifier, or null.
     */
    public abstract Object getExtension(ObjectIdentifier id);
}
