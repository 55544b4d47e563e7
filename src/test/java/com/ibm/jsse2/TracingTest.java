/*
 * Checks that, with handshake debug tracing on, processing a queued TLS 1.0 handshake record
 * prints a hex dump of that record to standard output. The expected dump is the record header
 * followed by the five body bytes written into the handshake machine.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own, with javax.net.debug=all set before the classes
 * load (see the surefire execution "tracing" in pom.xml).
 */
class TracingTest {

    @Test
    void processRecordDumpsTheRecord() throws Exception {
        HandshakeQueue queue = new HandshakeQueue();
        HandshakeMachine hs = new HandshakeMachine((byte) 22, ProtocolVersion.TLS10, queue);
        hs.write(new byte[] {1, 0, 0, 1, (byte) 0xab}, 0, 5);
        queue.feedHandshake(hs, SslMac.nullMac, CipherWrapper.nullCipher);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is swapped only around processRecord, so the capture holds the trace of
        // that call alone; autoflush pushes each line to the buffer as it is printed.
        System.setOut(new PrintStream(out, true));
        try {
            BufferWindow win = new BufferWindow(new ByteBuffer[0], 0, 0, ByteBuffer.allocate(64));
            queue.processRecord(hs, win, SslMac.nullMac, CipherWrapper.nullCipher);
        } finally {
            // Restoring in finally keeps later output visible even when processRecord throws.
            System.setOut(stdout);
        }
        // The content type 22 prints as 16, followed by the version bytes 03 01, the length 00 05
        // and the five bytes written above.
        assertTrue(out.toString().contains("16 03 01 00 05 01 00 00 01 AB"), out.toString());
    }
}
