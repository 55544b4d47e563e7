/*
 * Each method reads its property anew on every call through Boolean.getBoolean, which is true only
 * for the value "true", ignoring case.
 */
package com.ibm.jsse2;

/**
 * Switches read from boolean system properties.
 */
final class DebugFlags {

    private DebugFlags() {
    }

    static boolean isFipsMode() {
        return Boolean.getBoolean("com.ibm.jsse2.fipsMode");
    }

    static boolean useNamedProvider() {
        return Boolean.getBoolean("com.ibm.jsse2.useNamedProvider");
    }
}
