/*
 * Tests the null cipher's pass-through behaviour and the static padding and key parity helpers of
 * CipherWrapper.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CipherWrapperTest {

    @Test
    void nullCipherLeavesTheData() throws Exception {
        CipherWrapper cipher = CipherSuiteConstants.B_NULL.newCipher(
                ProtocolVersion.TLS10, new byte[0], null, false);
        assertSame(CipherWrapper.nullCipher, cipher);
        // Output size equals input size, and both array forms return the length and leave the
        // bytes as they were; the buffer forms also advance position by the length, 1 + 3 = 4.
        assertEquals(37, cipher.getOutputSize(37));

        byte[] data = {1, 2, 3, 4, 5};
        assertEquals(3, cipher.encrypt(data, 1, 3));
        assertEquals(3, cipher.decrypt(data, 1, 3));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, data);

        ByteBuffer buffer = ByteBuffer.wrap(data, 1, 3);
        assertEquals(3, cipher.encrypt(buffer));
        assertEquals(4, buffer.position());
        buffer.position(1);
        assertEquals(3, cipher.decrypt(buffer));
        assertEquals(4, buffer.position());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, data);
    }

    @Test
    void paddingFillsTheBlock() {
        byte[] buffer = new byte[20];
        // 13 bytes from offset 2 need 3 more to reach 16, a multiple of 8. Bytes 15 to 17 each
        // hold 2, the return is the padded length 16, and byte 18 is untouched.
        assertEquals(16, CipherWrapper.addPadding(buffer, 2, 13, 8));
        assertArrayEquals(new byte[] {2, 2, 2}, Arrays.copyOfRange(buffer, 15, 18));
        assertEquals(0, buffer[18]);

        // a full block still gets a block of padding
        byte[] full = new byte[16];
        // Eight bytes already fill a block, so eight more are added and the last holds 7.
        assertEquals(16, CipherWrapper.addPadding(full, 0, 8, 8));
        assertEquals(7, full[15]);

        // 8 bytes plus a full block need 16, one more than the array has.
        assertThrows(IllegalArgumentException.class,
                () -> CipherWrapper.addPadding(new byte[15], 0, 8, 8));
    }

    @Test
    void keyBytesGetOddParity() {
        byte[] key = new byte[24];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i * 37);
        }
        CipherWrapper.setOddParity(key, 0);
        CipherWrapper.setOddParity(key, 8);
        CipherWrapper.setOddParity(key, 16);
        for (int i = 0; i < key.length; i++) {
            // Each byte must end with an odd number of set bits while its top seven bits stay as
            // written, so only the lowest bit may change.
            assertEquals(1, Integer.bitCount(key[i] & 0xff) % 2, "byte " + i);
            assertEquals((byte) (i * 37) & 0xfe, key[i] & 0xfe, "byte " + i);
        }
    }
}
