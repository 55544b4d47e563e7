/*
 * Tests HandshakeQueue.processRecord with a TLS 1.0 SHA MAC and the null cipher, so records read
 * back in clear. Queued handshake records come out in order with the status they imply, and
 * application data is sealed straight from source buffers. A closed queue drains before refusing
 * further work. A second SslMac on the same key recomputes each MAC in record order, keeping its
 * sequence numbers in step with the sender's.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.junit.jupiter.api.Test;

class HandshakeQueueTest {

    /**
     * Twenty ASCII characters give the 20-byte key that M_SHA expects.
     */
    static final byte[] KEY = "twenty byte mac key!".getBytes(StandardCharsets.US_ASCII);

    private final HandshakeQueue queue = new HandshakeQueue();
    private final SslMac mac;
    private final SslMac receiver;
    private final CipherWrapper cipher;

    HandshakeQueueTest() throws Exception {
        mac = CipherSuiteConstants.M_SHA.newMac(ProtocolVersion.TLS10, KEY);
        receiver = CipherSuiteConstants.M_SHA.newMac(ProtocolVersion.TLS10, KEY);
        cipher = CipherSuiteConstants.B_NULL.newCipher(ProtocolVersion.TLS10, null, null, false);
    }

    /**
     * Each call uses a fresh handshake-type machine, and afterwards the queue holds its sealed
     * record. The machine is returned so its Finished flag can be checked and it can drive
     * processRecord.
     */
    private HandshakeMachine feed(byte[] message) throws IOException {
        HandshakeMachine hs = new HandshakeMachine((byte) 22, ProtocolVersion.TLS10, queue);
        hs.write(message, 0, message.length);
        queue.feedHandshake(hs, mac, cipher);
        return hs;
    }

    private HandshakeStatus process(HandshakeMachine hs, ByteBuffer dest, ByteBuffer... sources)
            throws IOException {
        return queue.processRecord(hs, new BufferWindow(sources, 0, sources.length, dest), mac, cipher);
    }

    /** Reads one record from the buffer and checks its header, data and MAC. */
    private void assertRecord(ByteBuffer record, int type, byte[] data) {
        byte[] expectedMac = receiver.mac((byte) type, data, 0, data.length);
        assertEquals(type, record.get());
        assertEquals(3, record.get());
        assertEquals(1, record.get());
        assertEquals(data.length + expectedMac.length, record.getShort());
        byte[] body = new byte[data.length];
        record.get(body);
        assertArrayEquals(data, body);
        byte[] recordMac = new byte[expectedMac.length];
        record.get(recordMac);
        assertArrayEquals(expectedMac, recordMac);
    }

    @Test
    void handshakeRecordComesOutAsWritten() throws IOException {
        byte[] hello = {1, 0, 0, 3, 9, 8, 7};
        HandshakeMachine hs = feed(hello);
        assertFalse(hs.isFinishedMessage());
        assertTrue(queue.hasPendingData());

        ByteBuffer dest = ByteBuffer.allocate(100);
        // A null status: nothing else is queued and the message was not Finished.
        assertNull(process(hs, dest));
        dest.flip();
        assertRecord(dest, 22, hello);
        assertFalse(dest.hasRemaining());
        assertFalse(queue.hasPendingData());
    }

    @Test
    void finishedAndQueuedRecordsSetTheStatus() throws IOException {
        HandshakeMachine hs = feed(new byte[] {20, 0, 0, 1, 5});
        assertTrue(hs.isFinishedMessage());
        ByteBuffer dest = ByteBuffer.allocate(100);
        assertEquals(HandshakeStatus.FINISHED, process(hs, dest));
        assertFalse(queue.hasPendingData());
        dest.flip();
        assertRecord(dest, 22, new byte[] {20, 0, 0, 1, 5});

        feed(new byte[] {11, 0, 0, 0});
        feed(new byte[] {14, 0, 0, 0});
        dest.clear();
        // Two records are queued. The first call copies one and reports NEED_WRAP because the
        // other remains; the second call copies it and reports null.
        assertEquals(HandshakeStatus.NEED_WRAP, process(hs, dest));
        assertNull(process(hs, dest));
        dest.flip();
        assertRecord(dest, 22, new byte[] {11, 0, 0, 0});
        assertRecord(dest, 22, new byte[] {14, 0, 0, 0});
    }

    @Test
    void applicationDataIsSealedFromTheSources() throws IOException {
        HandshakeMachine app = new HandshakeMachine((byte) 23, ProtocolVersion.TLS10, queue);
        ByteBuffer first = ByteBuffer.wrap("hello ".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer second = ByteBuffer.wrap("world".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer dest = ByteBuffer.allocate(100);

        // The 6 and 5 bytes of the two sources are gathered into one 11-byte record. Afterwards
        // the destination limit and both source limits are back to their original values, and both
        // sources are empty.
        assertNull(process(app, dest, first, second));
        assertEquals(100, dest.limit());
        dest.flip();
        assertRecord(dest, 23, "hello world".getBytes(StandardCharsets.US_ASCII));
        assertFalse(dest.hasRemaining());
        assertEquals(6, first.limit());
        assertEquals(5, second.limit());
        assertFalse(first.hasRemaining() || second.hasRemaining());
    }

    @Test
    void closedQueueDrainsAndRefusesNewRecords() throws IOException {
        HandshakeMachine hs = feed(new byte[] {2, 0, 0, 0});
        queue.close();
        // The record queued before close is still pending, so the queue is not yet drained.
        assertFalse(queue.isDrained());
        assertThrows(IOException.class, () -> feed(new byte[] {2, 0, 0, 0}));
        assertThrows(IOException.class, () -> queue.enqueueChecked(ByteBuffer.allocate(1)));

        ByteBuffer dest = ByteBuffer.allocate(100);
        assertNull(process(hs, dest));
        dest.flip();
        assertRecord(dest, 22, new byte[] {2, 0, 0, 0});
        assertTrue(queue.isDrained());
        assertFalse(queue.hasPendingData());
        // Once the queue is drained, processing again is an IOException.
        assertThrows(IOException.class, () -> process(hs, ByteBuffer.allocate(100)));
    }
}
