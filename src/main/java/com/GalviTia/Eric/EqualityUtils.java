/*
 * Null-safe comparison for ids and uris; a non-null a decides through its equals.
 */
package com.GalviTia.Eric;

final class EqualityUtils {

    /** Null-safe equals: two nulls are equal. */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
