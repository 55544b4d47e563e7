/*
 * Checks whether every cipher suite that an SSL socket factory, server socket factory or engine
 * supports is in a fixed set of permitted names, and throws a RuntimeException if any is not. The
 * three public checkCipherSuites overloads pass the supported-suite array to isExportable.
 * isExportable compares the uppercase form of each name against exportableCipherSuites and caches
 * the verdict in resultCache, keyed by the array's contents. All set entries and message strings
 * are built during class initialization by passing each literal through decodeChars and then
 * decodeString. Diagnostics go through debugLog, which prints to standard output only when
 * debugging is switched on.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Enforces export control restrictions on cipher suites.
 *
 */
public class ExportControl {

    /**
     * Created once when the class loads; debugLog treats a null instance as debugging being off.
     */
    private static final Debug debug = Debug.getInstance(
            decodeString(decodeChars("")));

    /**
     * Prints only when a Debug instance exists and it reports the option named by strings[11] as
     * on.
     */
    private static void debugLog(String msg) {
        // strings is declared later in the class body; this still works because debugLog runs only
        // from isExportable, after static initialization has finished.
        if (debug != null && Debug.isOn(strings[11])) {
            System.out.println(msg);
        }
    }

    //
    // Encryption ciphers allowed for export.
    //
    private final static HashSet<String> exportableCipherSuites = new HashSet<>(Arrays.asList(
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
        ));

    //
    // Cache where algorithms governed by a parameter list have
    // been associated with a true/false results.
    //
    private static Hashtable resultCache = new Hashtable(5);

    //
    // Determine if the parameter list is exportable, and
    // associate the result in a cache. Future verifications of the
    // same parameter list will not require checking each entry again.
    //
    private static final boolean isExportable(String[] parameters) {

        // Starts as true, so a null or empty array is reported as exportable without touching the
        // cache.
        boolean result = true;
        debugLog(strings[5]);
        if ((parameters == null) || (parameters.length == 0))
            return result;
        // The list view compares element by element and in order, so {"A","B"} and {"B","A"} get
        // separate cache entries, while a new array holding the same names in the same order finds
        // the existing one.
        List paramKey = Arrays.asList(parameters);
        // A null lookup means this exact list has not been judged yet.
        Boolean isExport = (Boolean)resultCache.get(paramKey);
        if (isExport == null) {
            debugLog(strings[1]);
            // There is no early exit: every entry is checked so that each rejected name is logged,
            // and one rejected name is enough to make the result false. For {"x","Y"}, if only "Y"
            // is in the set, x is logged and the result is false. A null element throws
            // NullPointerException at toUpperCase.
            for (int i = 0; i < parameters.length; i++) {
                // Lookup uses the default-locale uppercase form, so a set entry can only match if
                // it is stored in uppercase.
                if (!exportableCipherSuites.contains(parameters[i].toUpperCase())) {
                    debugLog(strings[6]+parameters[i]);
                    result = false;
                }
            }
            // Two threads that miss on the same key at once both compute the same verdict, so the
            // second put overwrites the entry with an equal value.
            synchronized (ExportControl.class) {
                resultCache.put(paramKey, result ? Boolean.TRUE : Boolean.FALSE);
            }
            // The log message is built from strings[2], then strings[3] only for a false verdict,
            // then strings[7].
            debugLog(strings[2]+((result) ? "" :
                    strings[3])+strings[7]);
        } else {
            // Cache hit: the stored verdict is reused and the names are not checked again.
            result = isExport.booleanValue();
            debugLog(strings[4]+((result) ? "" :
                    strings[3])+strings[8]);
        }
        return result;
    }

    /**
     * Fails if the SSLSocketFactory supports non-exportable cipher
     * suites.
     */
    final static public void checkCipherSuites(SSLSocketFactory factory) {
        // A null factory throws NullPointerException here, while a factory that reports no suites
        // passes.
        if (!isExportable(factory.getSupportedCipherSuites())) {
            throw new RuntimeException(strings[0]);
        }
    }

    /**
     * Fails if the SSLServerSocketFactory supports non-exportable cipher
     * suites.
     */
    final static public void checkCipherSuites(SSLServerSocketFactory factory) {
        // Same check as the socket-factory overload, but a failure carries message strings[9].
        if (!isExportable(factory.getSupportedCipherSuites())) {
            throw new RuntimeException(strings[9]);
        }
    }

    /**
     * Fails if the SSLEngine supports non-exportable cipher
     * suites.
     */
    final static public void checkCipherSuites(SSLEngine engine) {
        // Same check for an engine, but a failure carries message strings[10].
        if (!isExportable(engine.getSupportedCipherSuites())) {
            throw new RuntimeException(strings[10]);
        }
    }

    /**
     * The methods above read this array by position: 0, 9 and 10 for failure messages, 11 for the
     * debug option and the rest for log text, so entries must keep their order.
     */
    private static String[] strings = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    /**
     * Returns the array unchanged unless it has exactly one character, in which case that
     * character is XORed with 'g'. The loop always finishes on its first pass: a length of zero
     * differs from one and returns, and a length of one fails the loop condition.
     */
    private static char[] decodeChars(String encoded) {
        final char[] chars = encoded.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {

                return chars;
            }
        } while (length == 0);
        // XOR with the same value reverses itself, so applying this step twice restores the
        // original character.
        chars[0] ^= 'g';
        return chars;
    }

    /**
     * Changes the array it is given and returns the result as an interned string. For example, the
     * character at position 7 uses key 73, because 7 % 5 is 2.
     */
    private static String decodeString(final char[] chars) {
        final int length = chars.length;
        int i = 0;
        // Each character is XORed with a key cycling through five values
        for (; i < length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 103;
                    break;
            }
            // The change is made in place, so the caller's array ends up holding the decoded
            // characters.
            chars[i] ^= key;
        }
        // Interning makes equal results share one String instance across all the fields
        // initialized this way.
        return new String(chars).intern();
    }
}
