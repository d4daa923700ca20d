package com.ixravio.ion.util;

/**
 * Hook for the SecureRandom fixes that Android 4.1-4.3 (API 16-18) needed, where the OpenSSL PRNG
 * was not seeded properly. The app runs on API 26 and above, where the platform PRNG is sound, so
 * there is nothing to fix and {@link #apply()} does nothing.
 */
public final class PRNGFixes {

    /**
     * Prevent public instantiation
     */
    private PRNGFixes() {
    }

    /**
     * Applies the PRNG fixes that the running platform needs: none on API 26 and above.
     */
    public static void apply() {
        // Nothing to fix on the supported API levels.
    }
}
