/*
 * Versions exist only as these constants, since the constructor is private. v packs both numbers
 * so that plain int comparison orders them: TLS10 gives 3 << 8 | 1 = 769 and SSL30 gives 768.
 */
package com.ibm.jsse2;

/**
 * A record layer protocol version.
 */
final class ProtocolVersion {

    static final ProtocolVersion SSL30   = new ProtocolVersion(3, 0);

    static final ProtocolVersion TLS10   = new ProtocolVersion(3, 1);

    static final ProtocolVersion DEFAULT = TLS10;

    /** major << 8 | minor, for comparisons */
    final int                    v;

    final byte                   major;

    final byte                   minor;

    private ProtocolVersion(int major, int minor) {
        this.v = (major << 8) | minor;
        this.major = (byte) major;
        this.minor = (byte) minor;
    }
}
