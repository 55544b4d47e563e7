/*
 * Wraps a javax.crypto Cipher so that records can be encrypted and decrypted in place, with block
 * padding added and checked here rather than by the Cipher. getInstance maps a bulk cipher
 * constant to a transformation, builds the Cipher through CryptoFactory and initializes it once
 * for a single direction. The shared nullCipher stands for the null bulk cipher and passes data
 * through unchanged. encrypt pads and then enciphers, while decrypt deciphers and then strips the
 * padding; each has a byte-array form and a ByteBuffer form. blockSize, set by init, decides
 * whether padding applies, and protocolVersion decides how strictly decrypted padding is checked.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherWrapper implements CipherSuiteConstants {

    /**
     * Shared pass-through instance: its cipher is null, so encrypt and decrypt return the input
     * length untouched, and doFinal or finish must not be called on it.
     */
    static final CipherWrapper    nullCipher = new CipherWrapper();

    /**
     * Null when debugging is off; every dump below checks it before calling Debug.isOn.
     */
    private static final Debug    debug      =
            Debug.getInstance(decodeString(encodeChars("")));

    private final ProtocolVersion protocolVersion;

    private final String          transformation;

    private final Cipher          cipher;

    /**
     * Zero for stream and null ciphers, which turns off addPadding and removePadding; otherwise
     * the Cipher's block size.
     */
    private int                   blockSize;

    /**
     * Used only for nullCipher, so transformation and cipher stay null.
     */
    private CipherWrapper() {
        protocolVersion = ProtocolVersion.DEFAULT;
        transformation = null;
        cipher = null;
    }

    private CipherWrapper(ProtocolVersion protocolVersion,
            String transformation) throws NoSuchAlgorithmException {

        this.protocolVersion = protocolVersion;
        this.transformation = transformation;
        cipher = CryptoFactory.getCipher(transformation);
    }

    /**
     * Returns a Cipher already keyed for one direction; any setup failure other than
     * NoSuchAlgorithmException is rethrown as a NoSuchAlgorithmException carrying the original
     * cause.
     */
    static CipherWrapper getInstance(ProtocolVersion protocolVersion,
            CipherSuite.BulkCipher baseCipher, byte[] key, byte[] iv,
            boolean encrypt) throws NoSuchAlgorithmException {

        // The supported flag is checked first, so even B_NULL is rejected when it is marked
        // unsupported.
        if (baseCipher.supported == false) {
            throw new NoSuchAlgorithmException(strings[11] + baseCipher);
        }

        // Map the bulk cipher to a cipher transformation.
        String transformation = null;
        // No Cipher object is built for the null bulk cipher; all callers share the same instance.
        if (baseCipher == B_NULL) {
            return nullCipher;
        } else if (baseCipher == B_RC4_128) {
            transformation = strings[8];
        } else if (baseCipher == B_3DES) {
            // Several constants share a transformation and differ only in the key and IV lengths
            // that callers supply.
            transformation = strings[12];
        } else if (baseCipher == B_DES) {
            transformation = strings[9];
        } else if (baseCipher == B_DES_40) {
            transformation = strings[9];
        } else if (baseCipher == B_RC2_40) {
            transformation = strings[13];
        } else if (baseCipher == B_RC4_40) {
            transformation = strings[8];
        } else if ((baseCipher == B_AES_128)
                || (baseCipher == B_AES_256)) {
            transformation = strings[10];
        }
        // Reached by any bulk cipher constant not listed above.
        if (transformation == null) {
            throw new NoSuchAlgorithmException(strings[11] + baseCipher);
        }

        try {
            CipherWrapper cw =
                    new CipherWrapper(protocolVersion, transformation);
            cw.init(key, iv, encrypt);
            return cw;
        } catch (NoSuchAlgorithmException e) {
            // Rethrown as is so that it is not wrapped by the generic handler below.
            throw e;
        } catch (Exception e) {
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(
                    strings[7] + baseCipher.name).initCause(e);
        } catch (ExceptionInInitializerError e) {
            // A failure in a provider's static initialization is an Error, not an Exception, so it
            // needs its own handler to be reported the same way.
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(
                    strings[7] + baseCipher.name).initCause(e);
        }
    }

    /**
     * Must run exactly once before encrypt or decrypt; it also fixes blockSize, which every
     * padding step depends on.
     */
    private void init(byte[] key, byte[] iv, boolean encrypt)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        // Takes the algorithm name before the first slash of the transformation, or the whole
        // string if there is no slash; the key spec is built with that name.
        int endIndex = transformation.indexOf('/');
        if (endIndex == -1) {
            endIndex = transformation.length();
        }
        String algorithm = transformation.substring(0, endIndex);

        if (algorithm.equalsIgnoreCase(strings[17])) {
            // Forces odd parity on the first 8 key bytes; the key array passed in by the caller is
            // changed in place.
            setOddParity(key, 0);
        } else if (algorithm.equalsIgnoreCase(strings[14])) {
            // Adjusts parity on three consecutive 8-byte parts of the key, so the key must be at
            // least 24 bytes long.
            setOddParity(key, 0);
            setOddParity(key, 8);
            setOddParity(key, 16);
        }
        SecretKeySpec skeySpec = new SecretKeySpec(key, algorithm);
        AlgorithmParameterSpec paramSpec = null;
        // A null IV passes null parameters to the Cipher, as for stream ciphers.
        if (iv != null) {
            if (algorithm.equalsIgnoreCase(strings[18])) {
                // The effective key size in bits comes from the key length; for example, a 5-byte
                // key gives 40 bits.
                paramSpec = new RC2ParameterSpec((8 * key.length), iv);
            } else {
                paramSpec = new IvParameterSpec(iv);
            }
        }
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        cipher.init(mode, skeySpec, paramSpec);
        if ((debug != null) && Debug.isOn(strings[15])) {
            System.out.println(strings[19] + transformation + strings[16]
                    + cipher.getProvider());
        }

        // Get the effective block size, or 0 if we are a stream/null cipher.
        blockSize = cipher.getBlockSize();
        // A block size of 1 is treated the same as a stream cipher, so no padding is added or
        // removed.
        if (blockSize == 1) {
            blockSize = 0;
        }
    }

    /**
     * The buffer must have free space after offset+length for up to blockSize padding bytes; the
     * return value is the padded ciphertext length, which is also the number of bytes to send.
     */
    int encrypt(byte[] buffer, int offset, int length) {

        if (cipher == null) {
            // The null cipher leaves the data as is and reports the original length.
            return length;
        } else {
            try {
                // Add padding to the input if necessary.
                if (blockSize != 0) {
                    // For example, a 20-byte input with an 8-byte block becomes 24 bytes.
                    length = addPadding(buffer, offset, length, blockSize);
                }

                if ((debug != null) && Debug.isOn(strings[2])) {
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println(strings[20] + length);
                        ByteArrayOutputStream outBuffer =
                                new ByteArrayOutputStream();
                        hd.encodeBuffer(new ByteArrayInputStream(buffer,
                                offset, length), outBuffer);
                        System.out.println(outBuffer.toString(strings[3]));
                    } catch (IOException e) {
                    }
                }

                // Encrypt in place.
                int destLength =
                        cipher.update(buffer, offset, length, buffer, offset);
                // In-place update must turn the whole padded input into the same number of output
                // bytes; if a provider buffers part of it, the record would be cut short, so this
                // is treated as fatal.
                if (destLength != length) {
                    throw new RuntimeException(strings[0]
                            + cipher.getProvider().getName());
                }

                return destLength;
            } catch (ShortBufferException e) {
                // Reported as an unchecked array bounds error, so callers of this method do not
                // need to handle a checked exception.
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }
    }

    /**
     * Encrypts the bytes from position to limit. Padding may move the limit forward past the
     * original data, so capacity must allow for it. On return, position and limit both sit at the
     * end of the ciphertext.
     */
    int encrypt(ByteBuffer buffer) {

        int destLength;
        int length = buffer.remaining();
        if (cipher == null) {
            // Marks the data as consumed even though it is unchanged, matching what the cipher
            // path leaves behind.
            buffer.position(buffer.limit());
            return length;
        } else {
            try {
                // Add padding to the input if necessary.
                int position = buffer.position();
                if (blockSize != 0) {
                    length = addPadding(buffer, blockSize);
                    // addPadding leaves position at the padded end, so it is moved back to make
                    // the padded span readable again.
                    buffer.position(position);
                }

                if ((debug != null) && Debug.isOn(strings[2])) {
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println(strings[20] + length);
                        ByteArrayOutputStream outBuffer =
                                new ByteArrayOutputStream();
                        hd.encodeBuffer(buffer, outBuffer);
                        System.out.println(outBuffer.toString(strings[3]));
                    } catch (IOException e) {
                    }
                    // The dump consumes the buffer, so position is restored before encryption.
                    buffer.position(position);
                }

                // Encrypt in place.
                ByteBuffer readBB = buffer.duplicate();
                destLength = cipher.update(readBB, buffer);
                int endPosition = buffer.position();
                // Reading and writing must advance together, or the output would have overrun or
                // trailed the input.
                if (endPosition != readBB.position()) {
                    throw new RuntimeException(strings[21]);
                }
                if (destLength != length) {
                    throw new RuntimeException(strings[0]
                            + cipher.getProvider().getName());
                }

                return destLength;
            } catch (ShortBufferException e) {
                RuntimeException re = new RuntimeException(e.toString());
                re.initCause(e);
                throw re;
            }
        }
    }

    /**
     * Decrypts in place and returns the length of the plaintext without padding. Bad padding
     * raises BadPaddingException only after the whole record has been deciphered.
     */
    int decrypt(byte buffer[], int offset, int length)
            throws BadPaddingException {

        if (cipher == null) {
            return length;
        } else {
            try {
                // Decrypt in place.
                int destLength =
                        cipher.update(buffer, offset, length, buffer, offset);
                // A length mismatch here means the provider held back output; decrypted padding
                // could not be found reliably, so this is fatal.
                if (destLength != length) {
                    throw new RuntimeException(strings[0]
                            + cipher.getProvider().getName());
                }

                if ((debug != null) && Debug.isOn(strings[2])) {
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println(strings[1] + destLength);
                        ByteArrayOutputStream outBuffer =
                                new ByteArrayOutputStream();
                        hd.encodeBuffer(new ByteArrayInputStream(buffer,
                                offset, destLength), outBuffer);
                        System.out.println(outBuffer.toString(strings[3]));
                    } catch (IOException e) {
                    }
                }

                // Remove padding from the decrypted input.
                if (blockSize != 0) {
                    // Padding is stripped only after the whole record has been deciphered, since
                    // the pad length is the last plaintext byte.
                    destLength =
                            removePadding(buffer, offset, destLength,
                                    blockSize, protocolVersion);
                }
                return destLength;
            } catch (ShortBufferException e) {
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }
    }

    /**
     * Decrypts the bytes between position and limit in place. For a block cipher, position and
     * limit end at the end of the unpadded plaintext, and the return value is that length.
     */
    int decrypt(ByteBuffer buffer) throws BadPaddingException {
        int destLength;
        int length = buffer.remaining();
        if (cipher == null) {
            buffer.position(buffer.limit());
            return length;
        } else {
            try {
                // Decrypt in place.
                int position = buffer.position();
                ByteBuffer readBB = buffer.duplicate();
                // The duplicate reads while the original buffer receives output over the same
                // bytes, so both advance by the record length.
                destLength = cipher.update(readBB, buffer);
                if (destLength != length) {
                    throw new RuntimeException(strings[0]
                            + cipher.getProvider().getName());
                }

                if ((debug != null) && Debug.isOn(strings[2])) {
                    // update left position at the end, so it is moved back so the dump shows the
                    // plaintext.
                    buffer.position(position);
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println(strings[1] + destLength);
                        ByteArrayOutputStream outBuffer =
                                new ByteArrayOutputStream();
                        hd.encodeBuffer(buffer, outBuffer);
                        System.out.println(outBuffer.toString(strings[3]));
                    } catch (IOException e) {
                    }
                }

                // Remove padding from the decrypted input.
                if (blockSize != 0) {
                    // Padding removal reads relative to the current position, so it must start
                    // again from the first plaintext byte.
                    buffer.position(position);
                    destLength =
                            removePadding(buffer, blockSize, protocolVersion);
                }

                return destLength;
            } catch (ShortBufferException e) {
                RuntimeException re = new RuntimeException(e.toString());
                re.initCause(e);
                throw re;
            }
        }
    }

    /**
     * Appends pad bytes, each holding one less than their count. For example, length 20 with block
     * 8 gives newlen 21, which is rounded up to 24, so 4 bytes of value 3 are written. Length 23
     * gives 24 at once, so a single byte of value 0 is written. At least one byte is always added.
     */
    static int addPadding(byte[] buffer, int offset, int length, int blockSize) {

        int newlen = length + 1;
        if ((newlen % blockSize) != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte pad = (byte) (newlen - length);
        // The check is made before any write, so too small a buffer leaves its contents unchanged.
        if (buffer.length < newlen + offset) {
            throw new IllegalArgumentException(strings[22]);
        }

        offset += length;
        for (int i = 0; i < pad; i++) {
            buffer[offset++] = (byte) (pad - 1);
        }

        return newlen;
    }

    /**
     * Same arithmetic as the array form, but it writes by absolute index after the data. It raises
     * the limit to cover the padding and then leaves position and limit both at the padded end.
     */
    private static int addPadding(ByteBuffer buffer, int blockSize) {

        int length = buffer.remaining();
        int position = buffer.position();
        int newlen = length + 1;
        if ((newlen % blockSize) != 0) {
            newlen += blockSize - 1;
            newlen -= newlen % blockSize;
        }
        byte pad = (byte) (newlen - length);
        buffer.limit(newlen + position);

        int offset = position + length;
        for (int i = 0; i < pad; i++) {
            buffer.put(offset++, (byte) (pad - 1));
        }

        buffer.position(offset);
        buffer.limit(offset);

        return newlen;
    }

    /**
     * Predicts the length that encrypt will produce for a given input without touching any data;
     * for example, 20 gives 24 with 8-byte blocks and 20 for a stream cipher.
     */
    int getOutputSize(int inputLength) {
        int newlen = 0;
        if (blockSize != 0) {
            newlen = inputLength + 1;
            if ((newlen % blockSize) != 0) {
                newlen += blockSize - 1;
                newlen -= newlen % blockSize;
            }
        } else {
            newlen = inputLength;
        }
        return newlen;
    }

    /**
     * Reads the pad length from the last byte and drops that many bytes plus the length byte
     * itself. For example, 24 bytes ending in 3 gives 20.
     */
    private static int removePadding(byte[] buffer, int offset, int length,
            int blockSize, ProtocolVersion protocolVersion)
            throws BadPaddingException {

        int endOffset = offset + length - 1;
        int pad = buffer[endOffset] & 0xff;
        int newlen = length - (pad + 1);
        if (newlen < 0) {
            // Calculate the new length for the message, excluding the padding
            // value. If the result is negative, then the length of the record
            // is invalid. The most likely cause of this is an invalid pad
            // length.
            throw new BadPaddingException(strings[5] + pad);
        } else if (protocolVersion.v >= ProtocolVersion.TLS10.v) {
            // Every padding byte must hold the padding length.
            for (int i = 1; i <= pad; i++) {
                int val = buffer[endOffset - i] & 0xff;
                if (val != pad) {
                    throw new BadPaddingException(strings[4] + val);
                }
            }
        } else if (pad > blockSize) {
            throw new BadPaddingException(strings[6] + pad);
        }

        // The returned length excludes the padding.
        return newlen;
    }

    /**
     * Same checks as the array form, applied between position and limit. Position and limit both
     * end after the plaintext, so the padding drops out of the buffer's readable range.
     */
    private static int removePadding(ByteBuffer buffer, int blockSize,
            ProtocolVersion protocolVersion) throws BadPaddingException {

        int newlen;
        int length = buffer.remaining();
        int position = buffer.position();
        int endOffset = position + length - 1;
        int pad = buffer.get(endOffset) & 0xff;
        newlen = length - (pad + 1);
        if (newlen < 0) {
            // Calculate the new length for the message, excluding the padding
            // value. If the result is negative, then the length of the record
            // is invalid. The most likely cause of this is an invalid pad
            // length.
            throw new BadPaddingException(strings[5] + pad);
        } else if (protocolVersion.v >= ProtocolVersion.TLS10.v) {
            buffer.put(endOffset, (byte) 0);
            // Every padding byte must hold the padding length.
            for (int i = 1; i <= pad; i++) {
                int val = buffer.get(endOffset - i) & 0xff;
                if (val != pad) {
                    throw new BadPaddingException(strings[4] + val);
                }
            }
        } else if (pad > blockSize) {
            throw new BadPaddingException(strings[6] + pad);
        }
        // Setting both to the end of the plaintext marks the plaintext as consumed, matching what
        // the cipher path leaves after encryption.
        buffer.position(position + newlen);
        buffer.limit(position + newlen);

        // The returned length excludes the padding.
        return newlen;
    }

    /**
     * Completes the Cipher on the given bytes; any failure is reported only as a null result.
     */
    byte[] doFinal(byte[] data) {

        try {
            data = cipher.doFinal(data);
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Ends the Cipher operation and discards its output and any exception.
     */
    void finish() {

        try {
            cipher.doFinal();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the low bit of each of the 8 bytes starting at offset so that the byte has an odd
     * number of one-bits. The upper seven bits are counted; if the count is even, the low bit is
     * set, otherwise it is cleared. A null key is left alone.
     */
    static void setOddParity(byte[] parityKey, int offset) {

        byte[] bitMask = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02 };

        if (parityKey == null) {
            return;
        }

        // Fix the key parity
        for (int i = 0; i < 8; i++) {

            int bitCount = 0;

            // Check the number of bits
            for (int m = 0; m < bitMask.length; m++) {
                if ((parityKey[i + offset] & bitMask[m]) == bitMask[m]) {
                    bitCount++;
                }
            }

            // Clear the low bit if the bit count is odd, else set it
            if ((bitCount & 0x1) == 1) {
                parityKey[i + offset] =
                        (byte) (parityKey[i + offset] & 0xFE);
            } else {
                parityKey[i + offset] =
                        (byte) (parityKey[i + offset] | 0x1);
            }
        }
    }

    /**
     * Messages and names used by the methods above, chosen by index. Static fields initialize in
     * the order they are written, so nothing declared earlier may read this array during class
     * loading; the debug field above calls decodeString directly instead.
     */
    private static String[] strings = {
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))
    };

    // Convert to characters, masking a single-character string
    private static char[] encodeChars(String src) {

        char[] chars = src.toCharArray();
        // Only a one-character string has its single character XORed with 102; empty and longer
        // strings pass through unchanged.
        if (chars.length < 2) {
            if (chars.length == 0) {
                return chars;
            }
            chars[0] = (char) (chars[0] ^ 102);
        }

        return chars;
    }

    // Unmask each character with a rotating key
    private static String decodeString(char[] chars) {

        // XORs each character with a key chosen by its index modulo 5, so the same function
        // reverses its own output. The interned result lets equal strings share one instance.
        for (int i = 0, length = chars.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
