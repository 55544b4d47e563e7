/*
 * Checks SslMac against reference MACs built here from the JCE: HMAC over a pseudo-header and the
 * data for TLS 1.0, and the SSLv3 pad construction for SSL 3.0. It also checks that each mac call
 * advances the sequence number and that the array and buffer forms agree.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SslMacTest {

    private static final byte[] DATA = "record data".getBytes(StandardCharsets.US_ASCII);

    /**
     * Pseudo-header: 8-byte sequence, type, version 3.1 only when withVersion, and a 2-byte
     * length. That is 13 bytes with the version and 11 without; copyOf trims to what was written.
     */
    private static byte[] header(long sequence, int type, boolean withVersion, int length) {
        ByteBuffer buf = ByteBuffer.allocate(13);
        buf.putLong(sequence).put((byte) type);
        if (withVersion) {
            buf.put((byte) 3).put((byte) 1);
        }
        buf.putShort((short) length);
        return Arrays.copyOf(buf.array(), buf.position());
    }

    private static byte[] hmac(String algorithm, byte[] key, long sequence) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        // Every reference uses type 23 and the length of DATA, which is 11.
        mac.update(header(sequence, 23, true, DATA.length));
        return mac.doFinal(DATA);
    }

    /**
     * Outer hash of secret, pad2 and the inner hash, where the inner hash covers secret, pad1,
     * header and data. digest resets md, so the same digest can start the outer hash.
     */
    private static byte[] ssl3Mac(String algorithm, int padLength, byte[] secret, long sequence)
            throws Exception {
        byte[] pad1 = new byte[padLength];
        byte[] pad2 = new byte[padLength];
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5c);
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(secret);
        md.update(pad1);
        md.update(header(sequence, 23, false, DATA.length));
        byte[] inner = md.digest(DATA);
        md.update(secret);
        md.update(pad2);
        return md.digest(inner);
    }

    @Test
    void tlsMacIsHmacAndSequenceAdvances() throws Exception {
        byte[] key = new byte[20];
        Arrays.fill(key, (byte) 7);
        SslMac sha = CipherSuiteConstants.M_SHA.newMac(ProtocolVersion.TLS10, key);
        assertEquals(20, sha.getMacSize());
        // Sequence 0 on the first call and 1 on the second, from the same instance.
        assertArrayEquals(hmac("HmacSHA1", key, 0), sha.mac((byte) 23, DATA, 0, DATA.length));
        assertArrayEquals(hmac("HmacSHA1", key, 1), sha.mac((byte) 23, DATA, 0, DATA.length));

        // MD5 takes a 16-byte key, the size given to M_MD5.
        byte[] md5Key = Arrays.copyOf(key, 16);
        SslMac md5 = CipherSuiteConstants.M_MD5.newMac(ProtocolVersion.TLS10, md5Key);
        assertArrayEquals(hmac("HmacMD5", md5Key, 0), md5.mac((byte) 23, DATA, 0, DATA.length));
    }

    @Test
    void sslv3MacIsTheSsl3Construction() throws Exception {
        byte[] secret = new byte[20];
        Arrays.fill(secret, (byte) 3);
        SslMac sha = CipherSuiteConstants.M_SHA.newMac(ProtocolVersion.SSL30, secret);
        // SSL30 selects the pad construction, with 40 pad bytes for SHA-1 and 48 for MD5.
        assertArrayEquals(ssl3Mac("SHA-1", 40, secret, 0), sha.mac((byte) 23, DATA, 0, DATA.length));
        assertArrayEquals(ssl3Mac("SHA-1", 40, secret, 1), sha.mac((byte) 23, DATA, 0, DATA.length));

        byte[] md5Secret = Arrays.copyOf(secret, 16);
        SslMac md5 = CipherSuiteConstants.M_MD5.newMac(ProtocolVersion.SSL30, md5Secret);
        assertArrayEquals(ssl3Mac("MD5", 48, md5Secret, 0), md5.mac((byte) 23, DATA, 0, DATA.length));
    }

    @Test
    void bufferAndArrayFormsAgree() throws Exception {
        byte[] key = new byte[20];
        // Two instances on one key, so both MACs are computed at sequence 0.
        SslMac fromArray = CipherSuiteConstants.M_SHA.newMac(ProtocolVersion.TLS10, key);
        SslMac fromBuffer = CipherSuiteConstants.M_SHA.newMac(ProtocolVersion.TLS10, key);
        // DATA sits at offsets 2 to 12 with two spare bytes on each side, so both forms must
        // honour the offset.
        byte[] padded = new byte[DATA.length + 4];
        System.arraycopy(DATA, 0, padded, 2, DATA.length);
        ByteBuffer buffer = ByteBuffer.wrap(padded, 2, DATA.length);
        assertArrayEquals(fromArray.mac((byte) 23, padded, 2, DATA.length),
                fromBuffer.mac((byte) 23, buffer));
        // The buffer form consumes its input: position moves from 2 to the limit 13.
        assertEquals(2 + DATA.length, buffer.position());
    }

    @Test
    void nullMacAndMissingInput() throws Exception {
        SslMac none = CipherSuiteConstants.M_NULL.newMac(ProtocolVersion.TLS10, null);
        assertEquals(0, none.getMacSize());
        // M_NULL accepts a null key and yields empty MACs, as does the shared nullMac.
        assertEquals(0, none.mac((byte) 23, DATA, 0, DATA.length).length);
        assertEquals(0, SslMac.nullMac.mac((byte) 23, ByteBuffer.wrap(DATA)).length);

        SslMac sha = CipherSuiteConstants.M_SHA.newMac(ProtocolVersion.TLS10, new byte[20]);
        // A real MAC given null data fails with an unchecked exception.
        assertThrows(RuntimeException.class, () -> sha.mac((byte) 23, null, 0, 0));
    }
}
