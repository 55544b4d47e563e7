package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Validates X.509 certificate chains against a set of trusted certificates.
 */
public abstract class ChainValidator {

    /** An empty array, for building certificate arrays from lists. */
    static final X509Certificate[] emptyCertificates = new X509Certificate[0];

    /** The kind of validator. */
    final String type;

    /** The variant of the checks to apply. */
    final String variant;

    /** The configured validation date; null for the current time. */
    Date date;

    ChainValidator(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    /**
     * Returns a validator of the given variant over the trusted
     * <code>X509Certificate</code> entries.
     */
    public static ChainValidator getInstance(String variant,
                                             Collection trustedCerts) {
        return new CollectionChainValidator(variant, trustedCerts);
    }

    /**
     * Sets the date at which validity is checked; null for the current time.
     */
    public void setValidationDate(Date date) {
        this.date = date;
    }

    /**
     * Validates a chain, leaf first, and returns the chain that was built.
     */
    public final X509Certificate[] validate(X509Certificate[] chain)
                        throws CertificateException {
        return validate(chain, null, null);
    }

    /**
     * Returns the trusted certificates.
     */
    public abstract Collection getTrustedCertificates();

    abstract X509Certificate[] validate(X509Certificate[] certs,
                                        Collection extraTrustedCerts,
                                        Object parameters)
                        throws CertificateException;
}
