/*
 * Static helpers behind a private constructor. Digests come back unchecked, with a missing
 * algorithm turned into a RuntimeException. getCipher folds NoSuchPaddingException into
 * NoSuchAlgorithmException, keeping it as the cause, so callers handle one checked exception.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Makes the digests and ciphers that the record layer uses.
 */
final class CryptoFactory {

    private CryptoFactory() {
    }

    static MessageDigest getMD5() {
        return getDigest("MD5");
    }

    static MessageDigest getSHA() {
        // SHA-1 is the standard JCA name for the digest the suite table calls SHA.
        return getDigest("SHA-1");
    }

    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }
}
