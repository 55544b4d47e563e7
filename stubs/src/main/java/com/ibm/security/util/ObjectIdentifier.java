/*
 * Stand-in for the runtime's object identifier class, which is not served by
 * any registry: an object identifier in its dotted form.
 */
package com.ibm.security.util;

public final class ObjectIdentifier {

    private final String oid;

    public ObjectIdentifier(String oid) {
        this.oid = oid;
    }

    public String toString() {
        return oid;
    }
}
