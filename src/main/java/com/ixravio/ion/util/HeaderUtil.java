package com.ixravio.ion.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A helper class that has functions aimed at making it easier to manage a Map of Strings as headers.
 */
public final class HeaderUtil {

    /**
     * Prevent public instantiation
     */
    private HeaderUtil() {
    }

    /**
     * Returns a map where all key entries have been lowercase. It is assumed that all keys are unique
     * after being converted to all lowercase characters.
     *
     * @param h the headers to lowercase;
     * @return the converted headers.
     */
    public static Map<String, String> lowerCaseHeaders(final Map<String, String> h) {
        // h must not be null. Locale.US keeps the result independent of the device locale, such as
        // the Turkish dotless i. Keys that are equal after lowercasing collapse to one, keeping
        // the value iterated last.
        final Map<String, String> lower = new HashMap<>();
        h.forEach((key, value) -> lower.put(key.toLowerCase(Locale.US), value));
        return lower;
    }
}
