/*
 * Stand-in for the runtime's bit array class, which is not served by any
 * registry: the bits of a bit string, packed into bytes from the high bit.
 */
package com.ibm.security.util;

public final class BitArray {

    private final byte[] bytes;

    BitArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
