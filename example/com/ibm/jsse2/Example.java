/*
 * Drives the record layer by hand with a TLS 1.0 SHA MAC and the null cipher. A 16-byte Finished
 * message goes through HandshakeMachine and HandshakeQueue into the shared buffer out, then the
 * first argument is sealed there as application data. After each record, report checks its MAC
 * with a second SslMac built on the same key. Later arguments feed ChainValidator, and the export
 * control check runs last.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.ChainValidator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLSocketFactory;

/**
 * Plays the part of the engine code above the record layer: seals a Finished
 * handshake message, then TEXT as application data, and checks each record's
 * MAC as the receiver would; validates a chain read from PEM files, the first
 * the trust anchor and the rest the chain, leaf first; and runs the export
 * control check on the JDK's default socket factory.
 *
 * Arguments: TEXT [trusted.pem chain.pem ...]
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: Example TEXT [trusted.pem chain.pem ...]");
            return;
        }
        // Twenty bytes, the MAC size given to M_SHA.
        byte[] key = new byte[20];
        new SecureRandom().nextBytes(key);
        SslMac mac = CipherSuiteConstants.M_SHA.newMac(ProtocolVersion.TLS10, key);
        // A separate instance with the same key: SslMac advances its sequence number on each mac
        // call, so report must check records in the order they were sealed for the two sides to
        // agree.
        SslMac receiver = CipherSuiteConstants.M_SHA.newMac(ProtocolVersion.TLS10, key);
        // The null cipher leaves bytes as they are, which is why report can find the MAC in clear
        // at the end of each record.
        CipherWrapper cipher = CipherSuiteConstants.B_NULL.newCipher(ProtocolVersion.TLS10, null, null, false);
        HandshakeQueue queue = new HandshakeQueue();
        // Room for one full record: 5 header bytes, up to 16384 data bytes and a 20-byte MAC,
        // 16409 in all.
        ByteBuffer out = ByteBuffer.allocate(17000);

        HandshakeMachine handshake = new HandshakeMachine((byte) 22, ProtocolVersion.TLS10, queue);
        // Handshake message type 20 with a three-byte body length of 12 in bytes 1 to 3, then 12
        // zero bytes: 4 + 12 = 16.
        byte[] finished = new byte[16];
        finished[0] = 20;
        finished[3] = 12;
        handshake.write(finished, 0, finished.length);
        queue.feedHandshake(handshake, mac, cipher);
        // No sources, because the handshake record is already sealed in the queue and only needs
        // copying out; HandshakeQueueTest expects FINISHED in the same case.
        HandshakeStatus status = queue.processRecord(handshake,
                new BufferWindow(new ByteBuffer[0], 0, 0, out), mac, cipher);
        report("handshake", status, out, receiver);

        HandshakeMachine appData = new HandshakeMachine((byte) 23, ProtocolVersion.TLS10, queue);
        ByteBuffer[] sources = {ByteBuffer.wrap(args[0].getBytes(StandardCharsets.UTF_8))};
        out.clear();
        status = queue.processRecord(appData, new BufferWindow(sources, 0, 1, out), mac, cipher);
        report("application data", status, out, receiver);

        if (args.length > 1) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate trusted = read(factory, args[1]);
            // args[1] is the trust anchor; the chain starts at args[2], leaf first, and is empty
            // when only two arguments are given.
            X509Certificate[] chain = new X509Certificate[args.length - 2];
            for (int i = 0; i < chain.length; i++) {
                chain[i] = read(factory, args[i + 2]);
            }
            try {
                X509Certificate[] built = ChainValidator.getInstance("",
                        Collections.singleton(trusted)).validate(chain);
                System.out.println("chain valid:");
                for (X509Certificate cert : built) {
                    System.out.println("  " + cert.getSubjectX500Principal());
                }
            } catch (CertificateException e) {
                System.out.println("chain refused: " + e.getMessage());
            }
        }

        try {
            ExportControl.checkCipherSuites((SSLSocketFactory) SSLSocketFactory.getDefault());
            System.out.println("export control: the default socket factory passed");
        } catch (RuntimeException e) {
            System.out.println("export control: the default socket factory was refused");
        }
    }

    /**
     * Flips out to read back what processRecord wrote and assumes the null-cipher layout of
     * header, data, MAC. For the Finished record, 5 + 16 + 20 = 41 bytes, so dataLength is 41 - 5
     * - 20 = 16 and the MAC occupies bytes 21 to 40.
     */
    private static void report(String what, HandshakeStatus status, ByteBuffer out, SslMac receiver) {
        out.flip();
        byte[] record = new byte[out.remaining()];
        out.get(record);
        StringBuilder hex = new StringBuilder();
        for (byte b : record) {
            hex.append(String.format("%02x", b & 0xff));
        }
        System.out.println(what + " record, status " + status + ": " + hex);
        int dataLength = record.length - 5 - receiver.getMacSize();
        byte[] expected = receiver.mac(record[0], record, 5, dataLength);
        boolean matched = Arrays.equals(expected, Arrays.copyOfRange(record, 5 + dataLength, record.length));
        System.out.println("  MAC " + (matched ? "matched" : "did not match"));
    }

    /**
     * The finally block closes the stream even when parsing fails; only the first certificate in
     * the file is read.
     */
    private static X509Certificate read(CertificateFactory factory, String path) throws Exception {
        InputStream in = new FileInputStream(path);
        try {
            return (X509Certificate) factory.generateCertificate(in);
        } finally {
            in.close();
        }
    }
}
