package com.ixravio.ion.util;

/**
 * Argument checks that fail with an {@link IllegalArgumentException}.
 */
public final class Validate {

    /**
     * Prevent public instantiation
     */
    private Validate() {
    }

    /**
     * @param value the value to check.
     * @param name  the name of the value, used in the exception message.
     * @throws IllegalArgumentException if the value is null, empty or only whitespace.
     */
    public static void notNullOrBlank(final String value, final String name) {
        // trim() drops spaces, tabs and line ends, so "  " and "\n" fail while " a " passes.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be null or blank");
        }
    }
}
