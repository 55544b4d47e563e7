/*
 * Tests BufferWindow, which gathers a range of source buffers into one destination with copyOut,
 * or scatters one buffer over a range of destinations with copyIn, along with its argument checks.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BufferWindowTest {

    /**
     * Flipped so the buffer reads from position 0 up to its length.
     */
    private static ByteBuffer bytes(int... values) {
        ByteBuffer buf = ByteBuffer.allocate(values.length);
        for (int v : values) {
            buf.put((byte) v);
        }
        buf.flip();
        return buf;
    }

    /**
     * Sources hold 2, 1 and 3 bytes, so copyOut(5) takes 2, then 1, then 2 of the third, whose
     * limit is cut to 2 during the copy. resetLimits restores that limit to 3 and the destination
     * limit to its capacity 10, and resetPositions rewinds the destination and every source to 0.
     */
    @Test
    void copyOutGathersAndResets() {
        ByteBuffer[] sources = {bytes(1, 2), bytes(3), bytes(4, 5, 6)};
        ByteBuffer dest = ByteBuffer.allocate(10);
        BufferWindow win = new BufferWindow(sources, 0, 3, dest);
        assertEquals(6, win.getRemaining());

        win.copyOut(5);
        assertEquals(5, win.getConsumed());
        assertEquals(5, win.getWritten());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Arrays.copyOf(dest.array(), 5));
        assertEquals(2, sources[2].limit());

        win.resetLimits();
        assertEquals(3, sources[2].limit());
        assertEquals(10, dest.limit());
        win.resetPositions();
        assertEquals(0, dest.position());
        for (ByteBuffer source : sources) {
            assertEquals(0, source.position());
        }
    }

    /**
     * Four bytes are spread over buffers of capacity 2, 1 and 4: the first two fill, and the last
     * takes one byte and is left at position 1.
     */
    @Test
    void copyInScatters() {
        ByteBuffer[] buffers = {ByteBuffer.allocate(2), ByteBuffer.allocate(1), ByteBuffer.allocate(4)};
        BufferWindow win = new BufferWindow(ByteBuffer.allocate(1), buffers, 0, 3);
        win.copyIn(bytes(1, 2, 3, 4));
        assertEquals(4, win.getWritten());
        assertArrayEquals(new byte[] {1, 2}, buffers[0].array());
        assertArrayEquals(new byte[] {3}, buffers[1].array());
        assertArrayEquals(new byte[] {4, 0, 0, 0}, buffers[2].array());
        assertEquals(1, buffers[2].position());
    }

    /**
     * Offset 1 and length 1 select only the middle buffer; asking for 10 copies just its 2 bytes
     * and leaves the others unread.
     */
    @Test
    void windowOnlyOverItsRange() {
        ByteBuffer[] sources = {bytes(9), bytes(1, 2), bytes(8)};
        ByteBuffer dest = ByteBuffer.allocate(10);
        BufferWindow win = new BufferWindow(sources, 1, 1, dest);
        assertEquals(2, win.getRemaining());
        win.copyOut(10);
        assertEquals(2, win.getConsumed());
        assertEquals(0, sources[0].position());
        assertEquals(0, sources[2].position());
    }

    /**
     * Null buffers, or a null element within the range, give IllegalArgumentException; a range
     * outside the array, such as offset 1 with length 2 over two buffers, gives
     * IndexOutOfBoundsException.
     */
    @Test
    void badArgumentsAreRefused() {
        ByteBuffer dest = ByteBuffer.allocate(4);
        ByteBuffer[] sources = {bytes(1), bytes(2)};
        assertThrows(IllegalArgumentException.class, () -> new BufferWindow(sources, 0, 2, null));
        assertThrows(IllegalArgumentException.class, () -> new BufferWindow(null, 0, 0, dest));
        assertThrows(IllegalArgumentException.class, () -> new BufferWindow(dest, null, 0, 0));
        assertThrows(IndexOutOfBoundsException.class, () -> new BufferWindow(sources, -1, 1, dest));
        assertThrows(IndexOutOfBoundsException.class, () -> new BufferWindow(sources, 1, 2, dest));
        assertThrows(IndexOutOfBoundsException.class, () -> new BufferWindow(sources, 0, -1, dest));
        assertThrows(IllegalArgumentException.class,
                () -> new BufferWindow(new ByteBuffer[] {bytes(1), null}, 0, 2, dest));
    }

    /**
     * A read-only buffer is refused as the copyOut destination or among the copyIn targets, and
     * accepted where it is only read.
     */
    @Test
    void readOnlyBuffersAreRefusedWhereTheyWouldBeWritten() {
        ByteBuffer readOnly = bytes(1).asReadOnlyBuffer();
        assertThrows(ReadOnlyBufferException.class,
                () -> new BufferWindow(new ByteBuffer[] {bytes(1)}, 0, 1, readOnly));
        assertThrows(ReadOnlyBufferException.class,
                () -> new BufferWindow(ByteBuffer.allocate(1), new ByteBuffer[] {readOnly}, 0, 1));
        // the other way round, each is only read
        new BufferWindow(new ByteBuffer[] {readOnly}, 0, 1, ByteBuffer.allocate(1));
        new BufferWindow(readOnly, new ByteBuffer[] {bytes(1)}, 0, 1);
    }
}
