package com.ixravio.ion.util;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

import javax.crypto.SecretKey;

/**
 * AES-256 encryption with an HMAC, in the JNCryptor (RNCryptor v3) data format.
 * <p>
 * Built from a password and two salts, the keys are derived once and data is in the key-based
 * format. Built from a password alone, each message carries its own salts, the format of the
 * certificates shared through the .ixravio directory.
 */
public class Encryption {

    private final JNCryptor cryptor = new AES256JNCryptor();
    private final char[] password;
    private final SecretKey encryptionKey;
    private final SecretKey hmacKey;

    /**
     * Derives the encryption and HMAC keys from the password.
     *
     * @param encryptionSalt the 8-byte salt of the encryption key.
     * @param hmacSalt       the 8-byte salt of the HMAC key.
     * @param password       the password both keys are derived from.
     * @throws EncryptionException if a key cannot be derived.
     */
    public Encryption(final byte[] encryptionSalt, final byte[] hmacSalt, final char[] password) throws EncryptionException {
        // A null password selects the key-based format in encrypt and decrypt, so it must stay
        // null on this path.
        this.password = null;
        try {
            // Both keys come from the one password with different salts; decrypting needs the same
            // salts the data was written with.
            encryptionKey = cryptor.keyForPassword(password, encryptionSalt);
            hmacKey = cryptor.keyForPassword(password, hmacSalt);
        } catch (CryptorException e) {
            throw new EncryptionException("Failed to derive the encryption keys", e);
        }
    }

    /**
     * @param password the password of the password-based format.
     */
    public Encryption(final char[] password) {
        // The keys stay null; each message then derives its keys from the password and its own
        // salts, one derivation per call.
        this.password = password;
        encryptionKey = null;
        hmacKey = null;
    }

    public byte[] encrypt(final byte[] data) throws EncryptionException {
        try {
            // Each format is readable only by an instance built the same way; key-based data
            // cannot be decrypted with password alone.
            return password != null ? cryptor.encryptData(data, password) : cryptor.encryptData(data, encryptionKey, hmacKey);
        } catch (CryptorException e) {
            throw new EncryptionException("Failed to encrypt data", e);
        }
    }

    /**
     * @throws EncryptionException if the data is not in the expected format, or was encrypted
     *                             with another password or keys (its HMAC does not match).
     */
    public byte[] decrypt(final byte[] data) throws EncryptionException {
        try {
            return password != null ? cryptor.decryptData(data, password) : cryptor.decryptData(data, encryptionKey, hmacKey);
        } catch (CryptorException e) {
            throw new EncryptionException("Failed to decrypt data", e);
        }
    }
}
