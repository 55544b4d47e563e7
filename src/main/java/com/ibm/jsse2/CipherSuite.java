/*
 * Keeps a registry of TLS/SSL cipher suites built once at class load. The static block registers
 * each known suite with its 16-bit id, sort priority, key exchange, bulk cipher and strength
 * flags. Every suite goes into an id map, and only the usable ones go into a name map. forName
 * rejects unknown or unusable names, while forId makes an unusable placeholder for ids it does not
 * know. Names and messages come from strings decoded by XOR at load time, so the string table and
 * both maps must be initialized before the static block runs.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherSuiteConstants {
    
    static final int majorVersion = 1;

    /**
     * Text fragments used by index elsewhere in the class. The constructor picks the MAC by which
     * of entries 9, 10, 12 or 13 the suite name ends with, and entries 2 and 3 frame duplicate-id
     * errors. It is declared before the static block so it is filled before any register call uses
     * it.
     */
    private final static String[] strings = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
    };
    
    /**
     * Read once at class load, so every suite's usable flag reflects the FIPS mode in force then.
     * forName queries the mode again on each failure, but only to choose its message text.
     */
    private static final boolean fipsRestricted = DebugFlags.isFipsMode();

    static final int maxRecordSize = 300;
    
    static final boolean legacyMode = false;
    
    /**
     * byId holds every registered suite, usable or not, keyed by its 16-bit id, and byName holds
     * only usable suites. Both must come before the static block below, because Java runs static
     * initializers in textual order.
     */
    private static final Map byId = new HashMap();
    private static final Map byName = new HashMap();

    static final CipherSuite NULL_WITH_NULL_NULL;
    static final CipherSuite EMPTY_RENEGOTIATION_SCSV;
    
    static {
        // The arguments are name, id, priority, key exchange, bulk cipher, strong, and allowed
        // under FIPS. These two entries pass strong=false, so they are never usable and stay out
        // of byName; only forId reaches them.
        register(decodeString(toXorChars("")), 0x0000,   1, K_NULL,        B_NULL,    false, false);
        register(decodeString(toXorChars("")), 0x00ff,   2, K_NULL,        B_NULL,    false, false);

        // Entries with false in the last column drop out of byName whenever FIPS mode was on at
        // load time, whatever their other flags say.
        register(decodeString(toXorChars("")), 0x0004, 950, K_RSA,         B_RC4_128,  true, false);
        register(decodeString(toXorChars("")), 0x0005, 940, K_RSA,         B_RC4_128,  true, false);

        register(decodeString(toXorChars("")), 0x002f, 830, K_RSA,         B_AES_128,  true,  true);
        register(decodeString(toXorChars("")), 0x0035, 828, K_RSA,         B_AES_256,  true,  true);

        register(decodeString(toXorChars("")), 0x0033, 825, K_DHE_RSA,     B_AES_128,  true,  true);
        register(decodeString(toXorChars("")), 0x0039, 823, K_DHE_RSA,     B_AES_256,  true,  true);

        register(decodeString(toXorChars("")), 0x0032, 820, K_DHE_DSS,     B_AES_128,  true,  true);
        register(decodeString(toXorChars("")), 0x0038, 818, K_DHE_DSS,     B_AES_256,  true,  true);

        register(decodeString(toXorChars("")), 0x000a, 650, K_RSA,         B_3DES,     true,  true);
        register(decodeString(toXorChars("")), 0xfeff, 645, K_RSA,         B_3DES,     true,  true);
        register(decodeString(toXorChars("")), 0x0016, 640, K_DHE_RSA,     B_3DES,     true,  true);
        register(decodeString(toXorChars("")), 0x0013, 630, K_DHE_DSS,     B_3DES,     true,  true);

        register(decodeString(toXorChars("")), 0x0066, 600, K_DHE_DSS,     B_RC4_128,  true, false);

        register(decodeString(toXorChars("")), 0x0009, 550, K_RSA,         B_DES,      true, false);
        register(decodeString(toXorChars("")), 0xfefe, 545, K_RSA,         B_DES,      true, false);
        register(decodeString(toXorChars("")), 0x0015, 540, K_DHE_RSA,     B_DES,      true, false);
        register(decodeString(toXorChars("")), 0x0012, 530, K_DHE_DSS,     B_DES,      true, false);

        register(decodeString(toXorChars("")), 0x0003, 350, K_RSA_EXPORT,  B_RC4_40,   true, false);
        register(decodeString(toXorChars("")), 0x0008, 340, K_RSA_EXPORT,  B_DES_40,   true, false);
        register(decodeString(toXorChars("")), 0x0006, 337, K_RSA_EXPORT,  B_RC2_40,   true, false);
        register(decodeString(toXorChars("")), 0x0014, 335, K_DHE_RSA,     B_DES_40,   true, false);
        register(decodeString(toXorChars("")), 0x0011, 330, K_DHE_DSS,     B_DES_40,   true, false);

        register(decodeString(toXorChars("")), 0x0020, 100, K_KRB5,        B_RC4_128,  true, false);
        register(decodeString(toXorChars("")), 0x0024,  90, K_KRB5,        B_RC4_128,  true, false);
        
        register(decodeString(toXorChars("")), 0x001f,  80, K_KRB5,        B_3DES,     true, false);
        register(decodeString(toXorChars("")), 0x0023,  75, K_KRB5,        B_3DES,     true, false);
        
        register(decodeString(toXorChars("")), 0x001e,  70, K_KRB5,        B_DES,      true, false);
        register(decodeString(toXorChars("")), 0x0022,  65, K_KRB5,        B_DES,      true, false);

        register(decodeString(toXorChars("")), 0x0028,  60, K_KRB5_EXPORT, B_RC4_40,   true, false);
        register(decodeString(toXorChars("")), 0x002b,  50, K_KRB5_EXPORT, B_RC4_40,   true, false);

        register(decodeString(toXorChars("")), 0x0026,  40, K_KRB5_EXPORT, B_DES_40,   true, false);
        register(decodeString(toXorChars("")), 0x0029,  30, K_KRB5_EXPORT, B_DES_40,   true, false);

        register(decodeString(toXorChars("")), 0x0001, 250, K_RSA,         B_NULL,     true, false);
        register(decodeString(toXorChars("")), 0x0002, 240, K_RSA,         B_NULL,     true, false);

        // Whether these become usable depends on the authenticated flag of K_DH_ANON, which the
        // constructor ANDs into the result.
        register(decodeString(toXorChars("")), 0x0034, 190, K_DH_ANON,     B_AES_128,  true,  true);
        register(decodeString(toXorChars("")), 0x003a, 185, K_DH_ANON,     B_AES_256,  true,  true);
        register(decodeString(toXorChars("")), 0x0018, 182, K_DH_ANON,     B_RC4_128,  true, false);
        register(decodeString(toXorChars("")), 0x001b, 180, K_DH_ANON,     B_3DES,     true,  true);
        register(decodeString(toXorChars("")), 0x001a, 150, K_DH_ANON,     B_DES,      true, false);
        register(decodeString(toXorChars("")), 0x0017, 130, K_DH_ANON,     B_RC4_40,   true, false);
        register(decodeString(toXorChars("")), 0x0019, 120, K_DH_ANON,     B_DES_40,   true, false);

        // known suites that are never usable
        registerUnusable(decodeString(toXorChars("")), 0x0007);
        registerUnusable(decodeString(toXorChars("")), 0x000b);
        registerUnusable(decodeString(toXorChars("")), 0x000c);
        registerUnusable(decodeString(toXorChars("")), 0x000d);
        registerUnusable(decodeString(toXorChars("")), 0x000e);
        registerUnusable(decodeString(toXorChars("")), 0x000f);
        registerUnusable(decodeString(toXorChars("")), 0x0010);
        registerUnusable(decodeString(toXorChars("")), 0x001c);
        registerUnusable(decodeString(toXorChars("")), 0x001d);
        registerUnusable(decodeString(toXorChars("")), 0x0062);
        registerUnusable(decodeString(toXorChars("")), 0x0063);
        registerUnusable(decodeString(toXorChars("")), 0x0064);
        registerUnusable(decodeString(toXorChars("")), 0x0065);
        registerUnusable(decodeString(toXorChars("")), 0xffe0);
        registerUnusable(decodeString(toXorChars("")), 0xffe1);
        registerUnusable(decodeString(toXorChars("")), 0x0021);
        registerUnusable(decodeString(toXorChars("")), 0x0025);
        registerUnusable(decodeString(toXorChars("")), 0x0027);
        registerUnusable(decodeString(toXorChars("")), 0x002a);
    
        // These lookups run after all registration so the ids resolve to the registered entries
        // rather than to fresh placeholders; 0x00 and 0xFF combine to id 0x00ff.
        NULL_WITH_NULL_NULL = forId(0x00, 0x00);
        EMPTY_RENEGOTIATION_SCSV = forId(0x00, 0xFF);
    }


    final String name;

    final int id;       // 16-bit suite id

    final int priority; // higher values sort first

    final KeyExchange keyExchange;

    final BulkCipher bulkCipher;

    final MacAlgorithm macAlgorithm;

    /**
     * Copied from the bulk cipher, and true only when that cipher was built with its five-argument
     * constructor.
     */
    final boolean aead;
    
    /**
     * Fixed at construction; isUsable adds a runtime availability check on top of it.
     */
    final boolean usable;

    /**
     * The MAC is not a parameter but is chosen from the name's suffix, checked in a fixed order. A
     * name matching none of the four suffixes throws IllegalArgumentException, which during static
     * registration makes class loading fail.
     */
    private CipherSuite(String name, int id, int priority, KeyExchange kex, BulkCipher cipher,
            boolean strong, boolean useFips) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.keyExchange = kex;
        this.bulkCipher = cipher;
        this.aead = cipher.aead;
        if (name.endsWith(strings[9])) {
            macAlgorithm = M_MD5;
        } else if (name.endsWith(strings[12])) {
            macAlgorithm = M_SHA;
        } else if (name.endsWith(strings[10])) {
            macAlgorithm = M_NULL;
        } else if (name.endsWith(strings[13])) {
            macAlgorithm = M_NULL;
        } else {
            throw new IllegalArgumentException(strings[11] + name);
        }
        
        // The non-short-circuit & evaluates all three terms, so kex and cipher must be non-null.
        // Example: strong=true with an unauthenticated key exchange and a supported cipher gives
        // false, whatever the FIPS mode.
        boolean usable = strong & kex.authenticated & cipher.supported;
        if (fipsRestricted) {
            usable &= useFips;
        }
        this.usable = usable;
    }

    /**
     * Placeholder form used by registerUnusable and forId. All algorithm fields are null and the
     * priority is 0, so callers must check usable before touching them.
     */
    private CipherSuite(String name, int id) {
        this.name = name;
        this.id = id;
        this.usable = false;
        this.priority = 0;
        this.keyExchange = null;
        this.bulkCipher = null;
        this.macAlgorithm = null;
        this.aead = false;
    }
    
    boolean isUsable() {
        // The && short-circuit matters here: placeholders have a null bulkCipher, and their false
        // usable flag keeps isAvailable from being called on it.
        return usable && bulkCipher.isAvailable();
    }
    
    // AES suites need at least ProtocolVersion.TLS10
    boolean isSupportedBy(ProtocolVersion version) {
        // Any version at or above TLS10 accepts every suite; below it, only the two AES ciphers
        // are refused. Placeholders, whose bulkCipher is null, compare unequal to both and pass.
        if (version.v >= ProtocolVersion.TLS10.v) {
            return true;
        }
        if ((bulkCipher == B_AES_128) || (bulkCipher == B_AES_256)) {
            return false;
        }
        return true;
    }
    
    /**
     * Example: this priority 830 and other 950 give 120, a positive result, so this suite sorts
     * after the other. Registered priorities stay within 0..950, so the subtraction cannot
     * overflow.
     */
    public int compareTo(Object cp) {
        // suites with a higher priority sort ahead of lower ones
        return ((CipherSuite)cp).priority - this.priority;
    }
    
    public String toString() {
        return name;
    }
    
    /**
     * Only usable suites can be found; an unusable registered suite and an unknown name both throw
     * IllegalArgumentException. A name starting with strings[5] has its first three characters
     * replaced by strings[8] before lookup, so both spellings resolve to one entry.
     */
    static CipherSuite forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(strings[7]);
        }
        if (name.startsWith(strings[5])) {
            name = strings[8] + name.substring(3);
        }
        CipherSuite suite = (CipherSuite)byName.get(name);
        if (suite != null && suite.usable) {
            return suite;
        }
        String diags = "";
        if (DebugFlags.isFipsMode()) {
            diags = strings[4];
        }
        throw new IllegalArgumentException(strings[6] + name + diags);
    }
    
    static CipherSuite forId(int superId, int subId) {
        
        // Masking keeps only the low 8 bits of each half, so out-of-range arguments wrap instead
        // of failing; for example, forId(0x1c0, 0x2f) builds id 0xc02f.
        superId &= 0xff;
        subId  &= 0xff;
        
        int id = (superId << 8) | subId;
        
        // An unknown id yields a new placeholder on each call and is never added to byId, so two
        // lookups of the same unknown id return distinct objects. Its name embeds both halves in
        // hex without padding, so a sub id of 0x0a appears as one digit.
        CipherSuite c = (CipherSuite)byId.get(new Integer(id));
        if (c == null) {
            String superName = Integer.toString(superId, 16);
            String subName   = Integer.toString(subId, 16);
            String name = strings[0] + (superName) + strings[1] + (subName);
            c = new CipherSuite(name, id);
        }
        return c;
    }
    
    /**
     * Returns the map's live view of usable suites only; placeholders and unusable registered
     * suites never appear in it.
     */
    static Collection all() {
        return byName.values();
    }
    
    /**
     * Every suite enters byId, and only usable ones also enter byName. A repeated id or a repeated
     * usable name throws RuntimeException, which inside the static block aborts class
     * initialization.
     */
    private static void register(String name, int id, int priority,
        KeyExchange kex, BulkCipher cipher, boolean strong, boolean useFips) {
        CipherSuite c = new CipherSuite(name, id, priority, kex, cipher, strong, useFips);
        if (byId.put(new Integer(id), c) != null) {
            throw new RuntimeException(strings[2] + id + strings[3] + name);
        }
        if (c.usable) {
            if (byName.put(name, c) != null) {
                throw new RuntimeException(strings[2] + id + strings[3] + name);
            }
        }
    }

    // registers a known suite that is never usable
    private static void registerUnusable(String name, int id) {
        // Placeholders share the id map with registered suites, so reusing an id already taken by
        // register throws here too.
        CipherSuite c = new CipherSuite(name, id);
        if (byId.put(new Integer(id), c) != null) {
            throw new RuntimeException(strings[2] + id + strings[3] + name);
        }
    }
    
    static final class KeyExchange {
        final String name;
        /**
         * ANDed into each suite's usable flag, so false here makes every suite using this key
         * exchange unusable.
         */
        final boolean authenticated;
        
        KeyExchange(String name, boolean authenticated) {
            this.name = name;
            this.authenticated = authenticated;
        }
        
        public String toString() {
            return name;
        }
    }
    
    static final class BulkCipher {
        private static final Map cache;
        
        final String name;
        /**
         * ANDed into the suite's usable flag, and also checked first by isAvailable.
         */
        final boolean supported;
        final int keySize;
        final int ivSize;
        final int macSize;
        final boolean aead;
        
        /**
         * Non-AEAD form: the IV size is set equal to the key size and aead is false.
         */
        BulkCipher(String name, int keySize, int macSize, boolean supported) {
            this.name = name;
            this.keySize = keySize;
            this.macSize = macSize;
            this.supported = supported;
            this.ivSize = keySize;
            this.aead = false;
        }

        /**
         * AEAD form: the only constructor that sets aead to true, and it takes a separate IV size.
         */
        BulkCipher(String name, int keySize, int ivSize, int macSize, boolean supported) {
            this.name = name;
            this.keySize = keySize;
            this.macSize = macSize;
            this.supported = supported;
            this.ivSize = ivSize;
            this.aead = true;
        }
        
        CipherWrapper newCipher(ProtocolVersion version, byte[] key, byte[] iv,
                boolean decryption) throws NoSuchAlgorithmException {
            // The flag is inverted before being passed on, so CipherWrapper receives true when the
            // cipher is for encryption.
            return CipherWrapper.getInstance(version, this, key, iv, !decryption);
        }
        
        /**
         * Unsupported ciphers fail without any probe, and every supported cipher other than
         * B_AES_256 counts as available without a test.
         */
        boolean isAvailable() {
            if (!supported)
                return false;
            // only this cipher is probed at runtime; the result is cached
            if (this == B_AES_256)
                return testAvailable(this);
            return true;
        }
        
        /**
         * Shares the class lock with testAvailable, so the first availability check after clearing
         * runs the probe again.
         */
        static synchronized void clearCache() {
            cache.clear();
        }

        /**
         * On a cache miss, this builds a cipher with arrays sized from the ivSize and macSize
         * fields. NoSuchAlgorithmException records false; any other exception propagates and
         * leaves nothing cached, so the probe repeats on the next call.
         */
        private static synchronized boolean testAvailable(BulkCipher cipher) {
            Boolean b = (Boolean)cache.get(cipher);
            CipherWrapper wrapper = null;
            if (b == null) {
                try {
                    byte[] key = new byte[cipher.ivSize];
                    byte[] iv = new byte[cipher.macSize];
                    wrapper = cipher.newCipher(ProtocolVersion.DEFAULT, key, iv, true);
                    b = Boolean.TRUE;
                } catch (NoSuchAlgorithmException e) {
                    b = Boolean.FALSE;
                }
                // The result is stored before the trial doFinal runs, so if doFinal throws, true
                // has already been cached.
                cache.put(cipher, b);
                if (wrapper!=null) {
                    // getBytes uses the platform default charset, so the length of the trial input
                    // can differ between platforms.
                    byte[] testBuffer = testData.getBytes();
                    wrapper.doFinal(testBuffer);
                }
            }
            return b.booleanValue();
        }

        public String toString() {
            return name;
        }
        
        /**
         * Set in the static block below and used only as input to the trial run in testAvailable.
         */
        private static String testData;

        static {
            // Reverses a repeating five-key XOR over a literal, with the key chosen by index
            // modulo 5. This block must also assign cache, since a final static field has to be
            // set exactly once in an initializer.
            char[] chars = "".toCharArray();
            int i = 0;
            while (i < chars.length) {
                int xorChar;
                switch (i % 5) {
                    case 0: xorChar = 8; break;
                    case 1: xorChar = 56; break;
                    case 2: xorChar = 45; break;
                    case 3: xorChar = 114; break;
                    default: xorChar = 50; break;
                }
                chars[i] = (char)(chars[i] ^ xorChar);
                i++;
            }
            testData = new String(chars).intern();
            cache = new HashMap(8);
        }

    }
    
    static final class MacAlgorithm {
        final String name;
        final int macLength;
        
        MacAlgorithm(String name, int length) {
            this.name = name;
            macLength = length;
        }
        
        /**
         * Each call builds a new SslMac from this algorithm, the protocol version and the key.
         */
        SslMac newMac(ProtocolVersion version, byte[] key) throws NoSuchAlgorithmException {
            return new SslMac(this, version, key);
        }
        
        public String toString() {
            return name;
        }
    }

    /**
     * Only a one-character input is changed here, XORed with 0x3f. decodeString then XORs index 0
     * with 0x13, so a single character ends up XORed with both values, while longer inputs pass
     * through unchanged.
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3f;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its index modulo 5, so index 7 uses 0x60.
     * It then interns the result so equal decoded strings share one instance.
     */
    private static String decodeString(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int xorChar;
            switch (i%5) {
                case 0: xorChar = 0x13; break;
                case 1: xorChar = 0x57; break;
                case 2: xorChar = 0x60; break;
                case 3: xorChar = 0x54; break;
                default: xorChar = 0x3f; break;
            }
            chars[i] = (char)(chars[i] ^ xorChar);
            i++;
        }
        return (new String(chars)).intern();
    }
}
