/*
 * Null-tolerant String helpers: isEmpty treats null and "" alike, and the other methods build on
 * that or on a null check.
 */
package io.quisque.enelxsdk.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String nullIfEmpty(String value) {
        return isEmpty(value) ? null : value;
    }

    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Two nulls are equal; a null and any non-null string are not.
     */
    public static boolean nullSafeEqualsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
