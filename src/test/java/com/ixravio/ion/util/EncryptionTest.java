/*
 * Round-trips a small byte secret through Encryption, both with explicit salts and with a password
 * alone, and expects a different password to fail decryption with EncryptionException. It runs on
 * plain JUnit, without Robolectric.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class EncryptionTest {

    /**
     * A session-like JSON value in UTF-8 bytes serves as the secret.
     */
    private static final byte[] SECRET = "{\"sessionId\":\"s-1\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    public void keyBasedRoundTripAndAnotherPasswordIsRefused() throws EncryptionException {
        // Fixed salts are reused so the encrypting and decrypting instances get the same inputs,
        // with only the password varied.
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8}, hmacSalt = {8, 7, 6, 5, 4, 3, 2, 1};
        byte[] stored = new Encryption(salt, hmacSalt, "right".toCharArray()).encrypt(SECRET);

        assertArrayEquals(SECRET, new Encryption(salt, hmacSalt, "right".toCharArray()).decrypt(stored));
        // The wrong password must throw EncryptionException rather than return other bytes.
        assertThrows(EncryptionException.class, () -> new Encryption(salt, hmacSalt, "wrong".toCharArray()).decrypt(stored));
    }

    @Test
    public void passwordBasedRoundTripAndAnotherPasswordIsRefused() throws EncryptionException {
        // With only a password, the stored bytes must hold all that decryption needs.
        byte[] stored = new Encryption("right".toCharArray()).encrypt(SECRET);

        assertArrayEquals(SECRET, new Encryption("right".toCharArray()).decrypt(stored));
        assertThrows(EncryptionException.class, () -> new Encryption("wrong".toCharArray()).decrypt(stored));
    }
}
