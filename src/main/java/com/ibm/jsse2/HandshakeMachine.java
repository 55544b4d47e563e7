package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the records of one content type. Handshake messages are written
 * into it with the write methods, then sealed into one record and queued by
 * writeRecord; writeToBuffer seals application data straight into a
 * BufferWindow's destination.
 */
final class HandshakeMachine extends ByteArrayOutputStream {

    private static final int     headerSize    = 5;

    private static final int     maxDataSize   = 16384;

    private static final byte    ct_handshake  = 22;

    private static final byte    ht_finished   = 20;

    private final byte           contentType;

    private final ProtocolVersion protocol;

    private final HandshakeQueue queue;

    private boolean              finished;

    HandshakeMachine(byte contentType, ProtocolVersion protocol,
            HandshakeQueue queue) {
        this.contentType = contentType;
        this.protocol = protocol;
        this.queue = queue;
    }

    /**
     * Seals what was written into one record: header, data and MAC, all but
     * the header encrypted, and hands it to the queue.
     */
    void writeRecord(SslMac mac, CipherWrapper cipher) throws IOException {
        finished = false;
        if (count == 0) {
            return;
        }
        byte[] macBytes = mac.mac(contentType, buf, 0, count);
        int plainLength = count + macBytes.length;
        int length = cipher.getOutputSize(plainLength);
        byte[] record = new byte[headerSize + length];
        record[0] = contentType;
        record[1] = protocol.major;
        record[2] = protocol.minor;
        record[3] = (byte) (length >> 8);
        record[4] = (byte) length;
        System.arraycopy(buf, 0, record, headerSize, count);
        System.arraycopy(macBytes, 0, record, headerSize + count,
                macBytes.length);
        cipher.encrypt(record, headerSize, plainLength);
        queue.enqueue(ByteBuffer.wrap(record));
        finished = (contentType == ct_handshake) && (buf[0] == ht_finished);
        reset();
    }

    /**
     * Tells whether the last record written by writeRecord carried a
     * Finished message.
     */
    boolean isFinishedMessage() {
        return finished;
    }

    /**
     * Seals the window's sources, up to one record's worth, into the
     * window's destination at its position.
     */
    void writeToBuffer(BufferWindow bufWin, SslMac mac, CipherWrapper cipher)
            throws IOException {
        ByteBuffer dest = bufWin.destination;
        int start = dest.position();
        dest.put(contentType).put(protocol.major).put(protocol.minor)
                .putShort((short) 0);
        int dataStart = dest.position();
        bufWin.copyOut(Math.min(bufWin.getRemaining(), maxDataSize));

        ByteBuffer data = dest.duplicate();
        data.flip();
        data.position(dataStart);
        dest.put(mac.mac(contentType, data));

        dest.limit(dest.position());
        dest.position(dataStart);
        int length = cipher.encrypt(dest);
        dest.putShort(start + 3, (short) length);
        bufWin.resetLimits();
    }
}
