/*
 * Tests ExportControl.checkCipherSuites against the JDK's default factories and an SSLEngine, each
 * expected to be refused with a RuntimeException. It also tests a factory that reports no suites,
 * which is expected to pass.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {

    /** A factory that reports no cipher suites at all. */
    static final class NoSuites extends SSLSocketFactory {
        /**
         * Both suite lists are empty, and every createSocket throws, so the test passes only if
         * the check reads the suite lists and opens no socket.
         */
        public String[] getDefaultCipherSuites() {
            return new String[0];
        }

        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        public Socket createSocket(Socket s, String host, int port, boolean autoClose) {
            throw new UnsupportedOperationException();
        }

        public Socket createSocket(String host, int port) {
            throw new UnsupportedOperationException();
        }

        public Socket createSocket(String host, int port, InetAddress local, int localPort) {
            throw new UnsupportedOperationException();
        }

        public Socket createSocket(InetAddress host, int port) {
            throw new UnsupportedOperationException();
        }

        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    void namedSuitesAreRefused() throws Exception {
        SSLSocketFactory sockets = (SSLSocketFactory) SSLSocketFactory.getDefault();
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(sockets));
        // the second check of the same list answers from the cache
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(sockets));
        // The server socket factory and an engine from the default context go through their own
        // overloads and are refused the same way.
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(
                (SSLServerSocketFactory) SSLServerSocketFactory.getDefault()));
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(
                SSLContext.getDefault().createSSLEngine()));
    }

    @Test
    void noSuitesPass() {
        // Passing means returning without an exception.
        ExportControl.checkCipherSuites(new NoSuites());
    }
}
