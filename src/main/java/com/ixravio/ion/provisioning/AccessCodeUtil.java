package com.ixravio.ion.provisioning;

/**
 * Reads what an access code tells by itself.
 */
public final class AccessCodeUtil {

    private AccessCodeUtil() {
    }

    /**
     * Reads the region id from an access code. No code format with a readable region is known
     * here, so every code is refused and the caller asks the server for the region instead.
     *
     * @param accessCode the access code
     * @return the region id
     * @throws IllegalArgumentException if the region cannot be read from the code
     */
    public static String decodeRegion(String accessCode) {
        // Always throws, for every input including null. Callers must catch
        // IllegalArgumentException and fall back to the server region check.
        throw new IllegalArgumentException("No region can be read from the access code");
    }
}
