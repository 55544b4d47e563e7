/*
 * Every constructor ends in the (message, reason, cert) one. That constructor uses the given
 * message, or else builds one from the reason code and the certificate's subject; the certificate
 * itself is not kept.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Tells why a certificate chain failed validation, and which certificate
 * failed.
 */
public class ChainValidationException extends CertificateException {

    private static final long serialVersionUID = 1L;

    public static final int CERT_EXPIRED = 0;
    public static final int CERT_NOT_YET_VALID = 1;
    public static final int ISSUER_MISMATCH = 2;
    public static final int BAD_SIGNATURE = 3;
    public static final int INVALID_EXTENSION = 4;
    public static final int NO_TRUST_ANCHOR = 5;

    /**
     * Indexed by the reason codes, so the order must match 0 to 5; a code outside that range
     * throws ArrayIndexOutOfBoundsException when no message is given.
     */
    private static final String[] failures = {
        "certificate expired",
        "certificate not yet valid",
        "issuer does not match the next certificate's subject",
        "bad signature",
        "invalid extension",
        "no trust anchor"
    };

    public ChainValidationException(int reason) {
        this(null, reason, null);
    }

    public ChainValidationException(int reason, X509Certificate cert) {
        this(null, reason, cert);
    }

    public ChainValidationException(int reason, X509Certificate cert,
                                    Throwable cause) {
        this(null, reason, cert);
        // initCause is allowed here because the delegated constructor passes no cause to the
        // superclass.
        initCause(cause);
    }

    public ChainValidationException(String message, int reason,
                                    X509Certificate cert) {
        super(message != null ? message : describe(reason, cert));
    }

    private static String describe(int reason, X509Certificate cert) {
        if (cert == null) {
            return failures[reason];
        }
        return failures[reason] + ": " + cert.getSubjectX500Principal();
    }
}
