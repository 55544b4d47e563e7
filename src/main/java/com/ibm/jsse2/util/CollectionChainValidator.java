package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * This class validates certificate chains against a Collection of trusted
 * certificates. It builds a chain from the supplied certificates and then
 * checks validity, signatures and extensions along it.
 */
public final class CollectionChainValidator extends ChainValidator {

    /** OID for BasicConstraints extension in a certificate */
    final static String basicConstraintsOid;
    /** Further extension OID made available to the package. */
    final static String additionalExtensionOid;
    /** OID for ExtendedKeyUsage extension in a certificate */
    final static String extendedKeyUsageOid;
    /** OID for KeyUsage extension in a certificate */
    final static String keyUsageOid;
    /** OID for the Netscape certificate type extension. */
    final static String netscapeCertTypeOid;
    /** Object Id for the Netscape certificate type extension. */
    final static ObjectIdentifier netscapeCertTypeId =
            NetscapeCertTypeExtension.NetscapeCertType_Id;
    /** Netscape certificate type name required for the first group of variants. */
    private static final String firstGroupUsageName;
    /** Netscape certificate type name required for the second group of variants. */
    private static final String secondGroupUsageName;
    /** Debug tracing instance */
    private static final Debug debug;
    /** Trusted certificates grouped by subject principal. */
    private Map certsBySubject;
    /** Cached trusted certificate collection submitted to the constructor. */
    private Collection trustedCerts;
    /** Decoded message and name table. */
    private static String[] stringTable;

    static {
        stringTable = new String[20];
        secondGroupUsageName = toDecodedString(xorChars(""));
        additionalExtensionOid = toDecodedString(xorChars(""));
        netscapeCertTypeOid = toDecodedString(xorChars(""));
        extendedKeyUsageOid = toDecodedString(xorChars(""));
        basicConstraintsOid = toDecodedString(xorChars(""));
        firstGroupUsageName = toDecodedString(xorChars(""));
        keyUsageOid = toDecodedString(xorChars(""));

        stringTable[0] = toDecodedString(xorChars(""));
        stringTable[1] = toDecodedString(xorChars(""));
        stringTable[2] = toDecodedString(xorChars(""));
        stringTable[3] = toDecodedString(xorChars(""));
        stringTable[4] = toDecodedString(xorChars(""));
        stringTable[5] = toDecodedString(xorChars(""));
        stringTable[6] = toDecodedString(xorChars(""));
        stringTable[7] = toDecodedString(xorChars(""));
        stringTable[8] = toDecodedString(xorChars(""));
        stringTable[9] = toDecodedString(xorChars(""));
        stringTable[10] = toDecodedString(xorChars(""));
        stringTable[11] = toDecodedString(xorChars(""));
        stringTable[12] = toDecodedString(xorChars(""));
        stringTable[13] = toDecodedString(xorChars(""));
        stringTable[14] = toDecodedString(xorChars(""));
        stringTable[15] = toDecodedString(xorChars(""));
        stringTable[16] = toDecodedString(xorChars(""));
        stringTable[17] = toDecodedString(xorChars(""));
        stringTable[18] = toDecodedString(xorChars(""));
        stringTable[19] = toDecodedString(xorChars(""));

        debug = Debug.getInstance(toDecodedString(xorChars("")));
    }

    /**
     * Constructs a new instance of this class for a collection of trusted
     * certificates.
     * @param variant The variant string for this instance
     * @param trustedCerts The trusted <code>X509Certificate</code> entries
     */
    CollectionChainValidator(String variant, Collection trustedCerts) {
        super(stringTable[18], variant);
        this.trustedCerts = trustedCerts;
        certsBySubject = new HashMap();
        for (Iterator iter = trustedCerts.iterator(); iter.hasNext(); ) {
            X509Certificate cert = (X509Certificate)iter.next();
            X500Principal subjectDN = cert.getSubjectX500Principal();
            Collection entries = (Collection)certsBySubject.get(subjectDN);
            if (entries == null) {
                //
                // first entry for this DN
                //
                entries = new ArrayList(2);
                certsBySubject.put(subjectDN, entries);
            }
            entries.add(cert);
        }
    }

    /**
     * Returns the <code>Collection</code> of trusted certificates that was
     * supplied to the constructor.
     *
     * @return A <code>Collection</code> of trusted certificates.
     */
    @Override
    public Collection getTrustedCertificates() {
        return trustedCerts;
    }

    /**
     * Attempt to build a valid certificate chain from an ordered list of
     * X.509 certificates. This performs basic chain checking to establish
     * if a series of certificates form a valid chain that can be traced
     * back to a trusted entry.
     *
     * The certs array is not modified by this method.
     *
     * @param certs An ordered array of certificates proposed to
     *              belong to a chain. Root certs may be omitted
     *              in the list provided that a suitable trusted
     *              certificate is sourced.
     * @param extraTrustedCerts Additional trusted certificates; not used
     *  by this implementation.
     * @param parameters Additional parameters for chain validation; not
     *  used by this implementation.
     * @exception CertificateException Thrown if no certificates are supplied
     *   or if chain validation otherwise fails.
     * @return the possible valid certificate chain that was built from the
     *  <code>certs</code> parameter supplied to this method.
     */
    @Override
    X509Certificate[] validate(X509Certificate[] certs,
                                            Collection extraTrustedCerts,
                                            Object parameters)
                        throws CertificateException {
        //
        // if no certs, there is no chain
        //
        if (certs == null || certs.length == 0) {
            throw new CertificateException(stringTable[7]);
        }

        //
        // use a single validation time for the whole check: the configured
        // date if there is one, otherwise the current time.
        //
        Date date = (this.date != null)? this.date : new Date();

        //
        // build an ordered chain of certificates, leaf first, root last
        //
        X509Certificate[] orderedChain = buildChain(certs, date);

        //
        // iterate the chain from the top down, checking each certificate
        // against its issuer.
        //
        for (int i = orderedChain.length - 2; i >= 0; --i) {
            X509Certificate issuer = orderedChain[i + 1];
            X509Certificate child = orderedChain[i];

            //
            // check for temporal validity of the certificate
            //
            try {
                child.checkValidity(date);
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.CERT_EXPIRED, child);

            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.CERT_NOT_YET_VALID, child);
            }

            //
            // simple test for issuer/subject DN match. this test is cheaper than
            // validating the child's signature.
            //
            if (!child.getIssuerX500Principal().
                    equals(issuer.getSubjectX500Principal())) {
                throw new ChainValidationException(
                                        ChainValidationException.ISSUER_MISMATCH, child);
            }

            //
            // validate the certificate by verifying the signature
            //
            try {
                child.verify(issuer.getPublicKey());

            } catch (GeneralSecurityException e) {
                throw new ChainValidationException(
                                        ChainValidationException.BAD_SIGNATURE, child, e);
            }

            //
            // the leaf certificate is not checked for CA extensions
            //
            if (i != 0) {
                checkExtensions(child, i);
            }
        }

        //
        // do a temporal check on the last certificate in the chain,
        // which is not checked above
        //
        int lastIndex = orderedChain.length - 1;
        X509Certificate cert = orderedChain[lastIndex];
        try {
            cert.checkValidity(date);
        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.CERT_EXPIRED, cert);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.CERT_NOT_YET_VALID, cert);
        }

        //
        // don't bother checking the extensions of the root certificate if it
        // is the only certificate in the chain or not a version 3 certificate
        //
        if ((lastIndex != 0) && (cert.getVersion() == 3)) {
                checkExtensions(cert, lastIndex);
        }

        return orderedChain;
    }

    private void checkExtensions(X509Certificate child, int position)
                        throws CertificateException {
        //
        // start with the set of critical extensions and remove the entries
        // that are processed by the checks below.
        //
        Set criticalExts = child.getCriticalExtensionOIDs();
        if (criticalExts == null) {
            criticalExts = Collections.EMPTY_SET;
        } else {
            criticalExts = new HashSet(criticalExts);
        }

        //
        // certificates above the leaf must be CA certificates whose path
        // length constraint allows the certificates issued below them.
        //
        checkBasicConstraints(child, criticalExts, position);

        checkKeyUsage(child, criticalExts);

        checkNetscapeType(child, criticalExts);

        //
        // any critical extension left over has not been processed
        //
        if (!criticalExts.isEmpty()) {
            throw new ChainValidationException(
                    ChainValidationException.INVALID_EXTENSION, child);
        }
    }

    private void checkNetscapeType(X509Certificate child, Set criticalExts)
                        throws CertificateException {
        //
        // check the correct netscape usage
        //
        if (variant.equals(stringTable[10])) {
            return;
        } else if (variant.equals(stringTable[9]) ||
            variant.equals(stringTable[8])) {

            if (!hasNetscapeUsage(child, firstGroupUsageName)) {
                throw new ChainValidationException(
                    stringTable[15],
                    ChainValidationException.INVALID_EXTENSION,
                    child);
            }

            criticalExts.remove(netscapeCertTypeOid);

        } else if (variant.equals(stringTable[14]) ||
            variant.equals(stringTable[13])) {

            if (!hasNetscapeUsage(child, secondGroupUsageName)) {
                throw new ChainValidationException(
                    stringTable[12],
                    ChainValidationException.INVALID_EXTENSION,
                    child);
            }

            criticalExts.remove(netscapeCertTypeOid);
        } else {
            throw new CertificateException(stringTable[11]
                                                        + variant);
        }
    }

    static boolean hasNetscapeUsage(X509Certificate child, String nsType) {
        //
        // check for the netscape type extension; a certificate without it
        // passes, one whose extension cannot be parsed fails
        //
        NetscapeCertTypeExtension netscapeType = null;
        try {
            if (child instanceof X509CertImpl) {
                netscapeType = (NetscapeCertTypeExtension)
                                ((X509CertImpl)child).getExtension(
                                netscapeCertTypeId);
                if (netscapeType == null) {
                    return true;
                }
            } else {
                byte[] netscapeTypeValue = child.getExtensionValue(
                                                    netscapeCertTypeOid);
                if (netscapeTypeValue == null) {
                    return true;
                }
                byte[] bitString = (new DerInputStream(netscapeTypeValue)).
                                        getOctetString();
                byte[] netscapeTypeBits = (new DerValue(bitString)).
                                                getUnalignedBitString().
                                                toByteArray();
                netscapeType = new NetscapeCertTypeExtension(netscapeTypeBits);
            }

            Boolean val = (Boolean)netscapeType.get(nsType);
            return val.booleanValue();

        } catch (IOException e) {
            return false;
        }
    }

    private void checkBasicConstraints(X509Certificate child, Set criticalExts,
                int position) throws CertificateException {
        //
        // this extension should always be present on a CA
        //
        criticalExts.remove(basicConstraintsOid);

        int maxPath = child.getBasicConstraints();
        if (maxPath < 0) {
            throw new ChainValidationException(stringTable[17],
                ChainValidationException.INVALID_EXTENSION, child);
        } else {
            //
            // position is the place in the chain; the CA certificates
            // below this one must not exceed its path length constraint
            //
            if (position - 1 > maxPath) {
                throw new ChainValidationException(stringTable[16],
                ChainValidationException.INVALID_EXTENSION, child);
            }
        }
    }

    private void checkKeyUsage(X509Certificate child, Set criticalExts)
                        throws CertificateException {

        //
        // If key usage is present, enforce the certificateSign bit
        //
        criticalExts.remove(keyUsageOid);
        criticalExts.remove(extendedKeyUsageOid);

        boolean [] keyUsages = child.getKeyUsage();
        if (keyUsages != null && (keyUsages.length < 6 || keyUsages[5] == false)) {
            throw new ChainValidationException(stringTable[19],
                ChainValidationException.INVALID_EXTENSION, child);
        }
    }

    private X509Certificate[] buildChain(X509Certificate[] certs, Date date)
            throws CertificateException {

        List possibleChain = new ArrayList(certs.length);
        //
        // first check to see if any of the certificates is a trusted
        // certificate. if it is then the passed in certificates are
        // returned as they are.
        //
        for (int i = 0; i < certs.length; i++) {
            X509Certificate trusted = findTrustedCert(certs[i]);
            if (trusted != null) {
                if (debug != null) {
                    if (Debug.isOn(stringTable[1])) {
                        System.out.println(stringTable[5]);
                        System.out.println(trusted);
                    }
                }
                //
                // simply return the specified certificates. note that this
                // leaves the actual passed in array intact.
                //
                return certs;
            }
        }

        //
        // copy the certificates into the new chain
        //
        for (int i = 0; i < certs.length; i++) {
            possibleChain.add(certs[i]);
            if (debug != null) {
                if (Debug.isOn(stringTable[1])) {
                    System.out.println(stringTable[2] + certs[i].
                                        toString());
                }
            }
        }

        //
        // if we have reached here none of the passed in certificates is
        // trusted, so look for a trusted issuer of the last one.
        //
        X509Certificate last = certs[certs.length - 1];
        X500Principal subject = last.getSubjectX500Principal();
        X500Principal issuer = last.getIssuerX500Principal();

        //
        // if self signed, then we did not have a suitable trust anchor
        //
        if (!subject.equals(issuer)) {
            //
            // look for a trusted certificate with the issuer as subject that
            // is currently valid and has signed the last certificate
            //
            List matchingCerts = (List)certsBySubject.get(issuer);
            if (matchingCerts != null) {
                for (Iterator iter = matchingCerts.iterator(); iter.hasNext(); ) {
                    X509Certificate matching = (X509Certificate)iter.next();
                    try {
                        matching.checkValidity(date);
                        //
                        // last cert must be signed by it if this is the anchor.
                        //
                        last.verify(matching.getPublicKey());
                        //
                        // append the temporal
                        // and signature valid certificate to the certificate
                        // chain being built.
                        //
                        possibleChain.add(matching);
                        if (debug != null) {
                            if (Debug.isOn(stringTable[1])) {
                                System.out.println(stringTable[5]);
                                System.out.println(matching);
                            }
                        }

                        return (X509Certificate[])possibleChain.toArray(
                                                    emptyCertificates);
                    } catch (CertificateExpiredException e) {
                        if (debug != null) {
                            if (Debug.isOn(stringTable[1])) {
                                System.out.println(stringTable[6]);
                                System.out.println(matching);
                            }
                        }
                    } catch (CertificateNotYetValidException e) {
                        if (debug != null) {
                            if (Debug.isOn(stringTable[1])) {
                                System.out.println(stringTable[3]);
                                System.out.println(matching);
                            }
                        }
                    } catch (GeneralSecurityException e) {
                        if (debug != null) {
                            if (Debug.isOn(stringTable[1])) {
                                System.out.println(stringTable[0]);
                                System.out.println(matching);
                            }
                        }
                    }
                }
            }
        }

        if (debug != null) {
            if (Debug.isOn(stringTable[1])) {
                System.out.println(stringTable[4]);
            }
        }

        throw new ChainValidationException(
                ChainValidationException.NO_TRUST_ANCHOR);
    }

    private X509Certificate findTrustedCert(X509Certificate cert) {
        //
        // look directly in the list of certs with a matching subject
        //
        List matchingCerts = (List)certsBySubject.get(
                                        cert.getSubjectX500Principal());
        if (matchingCerts == null) {
            return null;
        }

        for (Iterator iter = matchingCerts.iterator(); iter.hasNext(); ) {
            X509Certificate entry = (X509Certificate)iter.next();
            if (entry.equals(cert)) {
                return cert;
            }
        }

        return null;
    }

    /**
     * First decoding step for the string table: a single character is
     * XOR-ed with a fixed key, longer strings are left as they are.
     */
    private static char[] xorChars(String cs) {
        char[] chars = cs.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x36;
        return chars;
    }

     /**
     * xor chars to generate string for string table
     */
    private static String toDecodedString(char[] chars) {
        int numChars = chars.length;
        int place = 0;
        while (place < numChars) {
            int key;
            switch (place % 5) {
                case 0: key = 19;
                    break;
                case 1: key = 25;
                    break;
                case 2: key = 127;
                    break;
                case 3: key = 9;
                    break;
                default: key = 54;
            }
            chars[place] ^= key;
            place++;
        }
        return new String(chars).intern();
    }

}
