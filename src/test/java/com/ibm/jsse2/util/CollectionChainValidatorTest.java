/*
 * Tests ChainValidator against a fixed trust store holding one self-signed root. At class load it
 * makes EC key pairs and signs a three-level chain of leaf, intermediate and root with Bouncy
 * Castle. Each test builds further certificates from these keys, with altered names, signers,
 * validity or extensions. It then checks either the completed chain or the type and message of the
 * CertificateException thrown.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CollectionChainValidatorTest {

    /**
     * One day in milliseconds, the unit for every validity window and date shift below.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Fixed once, so every certificate window and every shifted validation date is measured from
     * the same instant.
     */
    private static final Date NOW = new Date();
    private static final KeyPair ROOT_KEY = newKey();
    private static final KeyPair INTER_KEY = newKey();
    private static final KeyPair LEAF_KEY = newKey();
    /**
     * Signs nothing in the trusted chain; certificates signed with it carry a trusted issuer name
     * but a signature that cannot verify.
     */
    private static final KeyPair OTHER_KEY = newKey();

    /**
     * The only trust anchor handed to the validator, valid ten days either side of NOW.
     */
    private static final X509Certificate ROOT = ca("CN=Root", "CN=Root", ROOT_KEY, ROOT_KEY);
    private static final X509Certificate INTER = ca("CN=Inter", "CN=Root", INTER_KEY, ROOT_KEY);
    /**
     * Valid only one day either side of NOW, so a validation date five days off falls outside the
     * leaf but inside the ten-day CA windows.
     */
    private static final X509Certificate LEAF = cert("CN=Leaf", "CN=Inter", LEAF_KEY, INTER_KEY, 1);

    private static KeyPair newKey() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            // 256-bit EC keys, matching the SHA256withECDSA signer used in cert.
            kpg.initialize(256);
            return kpg.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate valid from days ago to days ahead. */
    static X509Certificate cert(String subject, String issuer, KeyPair subjectKey,
            KeyPair issuerKey, int days, Extension... extensions) {
        try {
            // The serial comes from nanoTime, so certificates built one after another get
            // different serials. The window runs from NOW minus days to NOW plus days; for days =
            // 1 that is 48 hours. days * DAY is computed in long, so it cannot overflow.
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
                    new Date(NOW.getTime() - days * DAY), new Date(NOW.getTime() + days * DAY),
                    new X500Name(subject), subjectKey.getPublic());
            for (Extension extension : extensions) {
                builder.addExtension(extension);
            }
            // Signed with the issuer's private key, so a certificate verifies only under the
            // public key of the issuer that was passed in.
            return new JcaX509CertificateConverter().getCertificate(builder.build(
                    new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Extension ext(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
        try {
            return Extension.create(oid, critical, value);
        } catch (IOException e) {
            // Rethrown unchecked so ext can be called inside static field initialisers and
            // argument lists.
            throw new UncheckedIOException(e);
        }
    }

    /** A CA certificate with non-critical basicConstraints and the further extensions given. */
    private static X509Certificate ca(String subject, String issuer, KeyPair subjectKey,
            KeyPair issuerKey, Extension... more) {
        // Puts basicConstraints first and the extras after it; one extra gives an array of length
        // 2.
        Extension[] extensions = new Extension[more.length + 1];
        extensions[0] = ext(Extension.basicConstraints, false, new BasicConstraints(true));
        System.arraycopy(more, 0, extensions, 1, more.length);
        // CA certificates get the wider ten-day window.
        return cert(subject, issuer, subjectKey, issuerKey, 10, extensions);
    }

    private static ChainValidator validator() {
        // A fresh validator on each call, so a validation date set in one test does not carry over
        // to another.
        return ChainValidator.getInstance("", Collections.singleton(ROOT));
    }

    private static CertificateException failure(X509Certificate... chain) {
        // Returns the thrown exception so callers can check its message, cause or subtype.
        return assertThrows(CertificateException.class, () -> validator().validate(chain));
    }

    @Test
    void chainIsBuiltToTheTrustedRoot() throws Exception {
        // Given a chain without its root, validate appends the trusted root.
        assertArrayEquals(new X509Certificate[] {LEAF, INTER, ROOT},
                validator().validate(new X509Certificate[] {LEAF, INTER}));
        X509Certificate[] withRoot = {LEAF, INTER, ROOT};
        // A chain that already ends in the trusted root comes back as the very same array.
        assertSame(withRoot, validator().validate(withRoot));
    }

    @Test
    void missingChainOrAnchorFails() {
        assertThrows(CertificateException.class, () -> validator().validate(null));
        // No arguments passes an empty array, which must also fail.
        failure();
        KeyPair otherRootKey = newKey();
        // Same subject and key as INTER, but signed by a root that is not trusted.
        X509Certificate otherInter = ca("CN=Inter", "CN=Other Root", INTER_KEY, otherRootKey);
        assertTrue(failure(LEAF, otherInter).getMessage().startsWith("no trust anchor"));
        // a trusted subject whose key did not sign the chain is no anchor either
        X509Certificate forged = ca("CN=Inter", "CN=Root", INTER_KEY, OTHER_KEY);
        assertTrue(failure(LEAF, forged).getMessage().startsWith("no trust anchor"));
    }

    @Test
    void validityIsCheckedAtTheValidationDate() {
        ChainValidator expired = validator();
        // Five days ahead is past the leaf's end but within the CAs' windows, so the error names
        // the leaf.
        expired.setValidationDate(new Date(NOW.getTime() + 5 * DAY));
        CertificateException e = assertThrows(ChainValidationException.class,
                () -> expired.validate(new X509Certificate[] {LEAF, INTER}));
        assertEquals("certificate expired: CN=Leaf", e.getMessage());

        ChainValidator early = validator();
        early.setValidationDate(new Date(NOW.getTime() - 5 * DAY));
        e = assertThrows(ChainValidationException.class,
                () -> early.validate(new X509Certificate[] {LEAF, INTER}));
        assertEquals("certificate not yet valid: CN=Leaf", e.getMessage());
    }

    @Test
    void issuerAndSignatureMustMatch() {
        // The signature is valid, but the issuer name does not match the parent's subject.
        X509Certificate wrongIssuer = cert("CN=Leaf", "CN=Someone", LEAF_KEY, INTER_KEY, 1);
        assertTrue(failure(wrongIssuer, INTER).getMessage().startsWith("issuer does not match"));
        // The name matches, but the signature was made with an unrelated key; the underlying
        // SignatureException is kept as the cause.
        X509Certificate wrongSigner = cert("CN=Leaf", "CN=Inter", LEAF_KEY, OTHER_KEY, 1);
        CertificateException e = failure(wrongSigner, INTER);
        assertTrue(e.getMessage().startsWith("bad signature"));
        assertTrue(e.getCause() instanceof java.security.SignatureException);
    }

    @Test
    void caExtensionsAreEnforced() throws Exception {
        // Has no basicConstraints, so it cannot act as an intermediate CA.
        X509Certificate notCa = cert("CN=Inter", "CN=Root", INTER_KEY, ROOT_KEY, 10);
        assertTrue(failure(LEAF, notCa) instanceof ChainValidationException);

        // a path length of zero allows no CA certificate below it
        X509Certificate noPath = cert("CN=Inter", "CN=Root", INTER_KEY, ROOT_KEY, 10,
                ext(Extension.basicConstraints, false, new BasicConstraints(0)));
        KeyPair subKey = newKey();
        X509Certificate sub = ca("CN=Sub", "CN=Inter", subKey, INTER_KEY);
        X509Certificate subLeaf = cert("CN=Leaf", "CN=Sub", LEAF_KEY, subKey, 1);
        // A path length of 0 still allows an end-entity certificate directly below it.
        assertEquals(3, validator().validate(new X509Certificate[] {LEAF, noPath}).length);
        assertTrue(failure(subLeaf, sub, noPath) instanceof ChainValidationException);

        // keyUsage without keyCertSign forbids signing certificates, so the chain is refused.
        X509Certificate noCertSign = ca("CN=Inter", "CN=Root", INTER_KEY, ROOT_KEY,
                ext(Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature)));
        assertTrue(failure(LEAF, noCertSign) instanceof ChainValidationException);
        X509Certificate certSign = ca("CN=Inter", "CN=Root", INTER_KEY, ROOT_KEY,
                ext(Extension.keyUsage, false, new KeyUsage(KeyUsage.keyCertSign)));
        assertEquals(3, validator().validate(new X509Certificate[] {LEAF, certSign}).length);

        // A critical extension with an identifier the validator does not know makes the
        // certificate invalid.
        X509Certificate unknownCritical = ca("CN=Inter", "CN=Root", INTER_KEY, ROOT_KEY,
                ext(new ASN1ObjectIdentifier("1.2.3.4"), true, DERNull.INSTANCE));
        assertEquals("invalid extension: CN=Inter", failure(LEAF, unknownCritical).getMessage());
    }

    @Test
    void unknownVariantIsRefused() {
        ChainValidator validator = ChainValidator.getInstance("other", Collections.singleton(ROOT));
        CertificateException e = assertThrows(CertificateException.class,
                () -> validator.validate(new X509Certificate[] {LEAF, INTER}));
        // A variant name other than the empty one fails with a plain CertificateException, not the
        // chain-specific subtype.
        assertFalse(e instanceof ChainValidationException);
    }
}
