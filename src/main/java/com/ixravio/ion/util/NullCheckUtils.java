package com.ixravio.ion.util;

/**
 * Null checks shared by the Ion packages.
 */
public final class NullCheckUtils {

    /**
     * Prevent public instantiation
     */
    private NullCheckUtils() {
    }

    /**
     * @param value the string to check.
     * @return true when the string is null or has no characters; whitespace counts as content.
     */
    public static boolean isNullOrEmpty(final String value) {
        // Unlike Validate.notNullOrBlank, a string of spaces returns false here.
        return value == null || value.isEmpty();
    }
}
