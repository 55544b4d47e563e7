/*
 * Holds shared constants only, so every field is implicitly public static final and each caller
 * reuses the same KeyExchange, BulkCipher and MacAlgorithm instances; the tests and Example call
 * newMac and newCipher on them.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.BulkCipher;
import com.ibm.jsse2.CipherSuite.KeyExchange;
import com.ibm.jsse2.CipherSuite.MacAlgorithm;

/**
 * The key exchanges, bulk ciphers and MAC algorithms of the suite table.
 * A bulk cipher names its key length, then its IV length.
 */
interface CipherSuiteConstants {

    KeyExchange  K_NULL        = new KeyExchange("NULL", false);
    KeyExchange  K_RSA         = new KeyExchange("RSA", true);
    KeyExchange  K_RSA_EXPORT  = new KeyExchange("RSA_EXPORT", true);
    KeyExchange  K_DHE_RSA     = new KeyExchange("DHE_RSA", true);
    KeyExchange  K_DHE_DSS     = new KeyExchange("DHE_DSS", true);
    KeyExchange  K_DH_ANON     = new KeyExchange("DH_anon", false);
    KeyExchange  K_KRB5        = new KeyExchange("KRB5", true);
    KeyExchange  K_KRB5_EXPORT = new KeyExchange("KRB5_EXPORT", true);

    /**
     * No key and no IV; CipherWrapperTest expects newCipher on it to return the shared
     * CipherWrapper.nullCipher.
     */
    BulkCipher   B_NULL        = new BulkCipher("NULL", 0, 0, true);
    BulkCipher   B_RC4_40      = new BulkCipher("RC4_40", 16, 0, true);
    BulkCipher   B_RC4_128     = new BulkCipher("RC4_128", 16, 0, true);
    BulkCipher   B_DES_40      = new BulkCipher("DES_40", 8, 8, true);
    BulkCipher   B_DES         = new BulkCipher("DES", 8, 8, true);
    BulkCipher   B_3DES        = new BulkCipher("3DES", 24, 8, true);
    BulkCipher   B_RC2_40      = new BulkCipher("RC2_40", 16, 8, true);
    BulkCipher   B_AES_128     = new BulkCipher("AES_128", 16, 16, true);
    BulkCipher   B_AES_256     = new BulkCipher("AES_256", 32, 16, true);

    /**
     * The number is the MAC length in bytes: SslMacTest expects getMacSize of 20 from M_SHA and
     * zero-length MACs from M_NULL.
     */
    MacAlgorithm M_NULL        = new MacAlgorithm("NULL", 0);
    MacAlgorithm M_MD5         = new MacAlgorithm("MD5", 16);
    MacAlgorithm M_SHA         = new MacAlgorithm("SHA", 20);
}
