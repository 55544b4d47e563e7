/*
 * Computes the record MAC for SSL3 and TLS over a chosen digest, keeping a 64-bit sequence number
 * that each computed MAC uses and then increments. The constructor picks the digest and the pads
 * from the MAC type and protocol version. For TLS it XORs the secret into private copies of
 * 64-byte HMAC pads, while for SSL3 it uses shared pads and hashes the secret directly. Both mac
 * entry points go through computeMac, which sends the input to the SSL3 or the TLS routine. MACs
 * must be computed in the same order as the records they cover, or the sequence numbers will not
 * match.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

final class SslMac {

    /**
     * The null MAC never reads protocol or secret, so it can be built with nulls.
     */
    static final SslMac          nullMac        =
            new SslMac(CipherSuiteConstants.M_NULL, null, null);

    private CipherSuite.MacAlgorithm type;

    private boolean              tls;

    private int                  macSize;

    private MessageDigest        digest;

    private byte[]               secret;

    private byte[]               ipad;

    private byte[]               opad;

    /**
     * Counts every MAC computed by this instance; it is never reset after construction.
     */
    private long                 sequence;

    private ProtocolVersion      protocol;

    private static final byte    innerPadByte   = 0x36;

    private static final byte    outerPadByte   = 0x5c;

    /**
     * The SSL3 pads are 48 bytes when used with the MD5 digest and 40 bytes with SHA.
     */
    static final byte[]          md5InnerPad    = newPad(innerPadByte, 48);

    static final byte[]          md5OuterPad    = newPad(outerPadByte, 48);

    static final byte[]          sha1InnerPad   = newPad(innerPadByte, 40);

    static final byte[]          sha1OuterPad   = newPad(outerPadByte, 40);

    static final byte[]          hmacInnerPad   = newPad(innerPadByte, 64);

    static final byte[]          hmacOuterPad   = newPad(outerPadByte, 64);

    private static final byte[]  EMPTY          = new byte[0];

    /**
     * For TLS, the secret is XORed byte by byte into the pad copies, so it must be no longer than
     * 64 bytes. Pads shorter than that are used with the secret left unpadded; the rest of each
     * pad keeps its constant value.
     */
    SslMac(CipherSuite.MacAlgorithm type, ProtocolVersion protocol,
            final byte[] secret) {
        this.type = type;
        this.protocol = protocol;
        macSize = type.macLength;

        if (type == CipherSuiteConstants.M_NULL) {
            digest = null;
        } else if (type == CipherSuiteConstants.M_MD5) {
            digest = CryptoFactory.getMD5();
            if (protocol.v >= ProtocolVersion.TLS10.v) {
                tls = true;
                // The pads are cloned because the secret is XORed into them below, which must not
                // change the shared static pads.
                ipad = hmacInnerPad.clone();
                opad = hmacOuterPad.clone();
            } else {
                tls = false;
                // These static pads are shared between instances and never modified, since the XOR
                // step below runs only when tls is set.
                ipad = md5InnerPad;
                opad = md5OuterPad;
            }
        } else if (type == CipherSuiteConstants.M_SHA) {
            digest = CryptoFactory.getSHA();
            if (protocol.v >= ProtocolVersion.TLS10.v) {
                tls = true;
                ipad = hmacInnerPad.clone();
                opad = hmacOuterPad.clone();
            } else {
                tls = false;
                ipad = sha1InnerPad;
                opad = sha1OuterPad;
            }
        } else {
            // Any MAC type other than null, MD5 or SHA is rejected here.
            throw new RuntimeException(strings[0] + type);
        }
        if (tls) {
            for (int i = 0; i < secret.length; ++i) {
                ipad[i] ^= secret[i];
                opad[i] ^= secret[i];
            }
        }

        this.secret = secret;
        sequence = 0;

    }

    int getMacSize() {
        return macSize;
    }

    final byte[] mac(byte contentType, byte[] data, int offset, int length) {
        return computeMac(contentType, null, data, offset, length);
    }

    final byte[] mac(byte contentType, ByteBuffer input) {
        return computeMac(contentType, input, null, 0, input.remaining());
    }

    private byte[] computeMac(byte contentType, ByteBuffer input, byte[] data,
            int offset, int length) {

        // The null MAC returns an empty array and does not advance the sequence number.
        if (macSize == 0) {
            return EMPTY;
        }
        // Exactly one of the buffer or the array must be given.
        if ((input != null && data != null) || (input == null && data == null)) {
            throw new RuntimeException(strings[1]);
        }
        if (tls) {
            return computeTlsMac(contentType, input, data, offset, length);
        } else {
            return computeSsl3Mac(contentType, input, data, offset, length);
        }
    }

    private final byte[] computeSsl3Mac(byte contentType, ByteBuffer input,
            byte[] data, int offset, int length) {

        // Inner hash: secret, inner pad, sequence number, content type, a 2-byte length, then the
        // data. digest() resets the MessageDigest, so the outer hash below starts fresh.
        digest.update(secret);
        digest.update(ipad);
        // The sequence number is written big-endian, most significant byte first.
        digest.update((byte) (sequence >> 56));
        digest.update((byte) (sequence >> 48));
        digest.update((byte) (sequence >> 40));
        digest.update((byte) (sequence >> 32));
        digest.update((byte) (sequence >> 24));
        digest.update((byte) (sequence >> 16));
        digest.update((byte) (sequence >> 8));
        digest.update((byte) (sequence >> 0));
        ++sequence;
        digest.update(contentType);
        // Only the low 16 bits of the length are hashed; for example, 300 is written as 0x01 and
        // then 0x2C.
        digest.update((byte) (length >> 8));
        digest.update((byte) (length >> 0));
        if (input != null) {
            // Hashing a ByteBuffer consumes it, leaving its position at its limit.
            digest.update(input);
        } else {
            digest.update(data, offset, length);
        }
        byte[] tmp = digest.digest();

        // Outer hash: secret, outer pad, then the inner digest.
        digest.update(secret);
        digest.update(opad);
        digest.update(tmp);
        return digest.digest();
    }

    /**
     * Follows the HMAC layout: inner hash over the keyed inner pad, sequence number, content type,
     * protocol major and minor bytes, length and data; then outer hash over the keyed outer pad
     * and the inner digest.
     */
    private final byte[] computeTlsMac(byte contentType, ByteBuffer input,
            byte[] data, int offset, int length) {
        digest.update(ipad);
        digest.update((byte) (sequence >> 56));
        digest.update((byte) (sequence >> 48));
        digest.update((byte) (sequence >> 40));
        digest.update((byte) (sequence >> 32));
        digest.update((byte) (sequence >> 24));
        digest.update((byte) (sequence >> 16));
        digest.update((byte) (sequence >> 8));
        digest.update((byte) (sequence >> 0));
        ++sequence;
        digest.update(contentType);
        digest.update(protocol.major);
        digest.update(protocol.minor);
        digest.update((byte) (length >> 8));
        digest.update((byte) (length >> 0));
        if (input != null) {
            digest.update(input);
        } else {
            digest.update(data, offset, length);
        }
        byte[] tmp = digest.digest();

        digest.update(opad);
        digest.update(tmp);
        return digest.digest();
    }

    /**
     * Returns an array of the given length in which every byte is b.
     */
    private static byte[] newPad(byte b, int count) {
        byte[] pad = new byte[count];
        while (count-- > 0) {
            pad[count] = b;
        }
        return pad;
    }

    /**
     * Messages used in the exceptions above, chosen by index.
     */
    private static String[] strings = {
            decodeString("".toCharArray()),
            decodeString("".toCharArray())
    };

    // Unmask each character with a rotating key
    private static String decodeString(char[] chars) {

        // XORs each character with a key chosen by its index modulo 5 and returns the interned
        // result.
        for (int i = 0, length = chars.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

}
