package com.ixravio.ion.util;

/**
 * Thrown when {@link Encryption} cannot set up its keys, encrypt or decrypt.
 */
public class EncryptionException extends Exception {

    public EncryptionException(final String message, final Throwable cause) {
        // The cause is kept, so the log shows which JNCryptor failure lay beneath.
        super(message, cause);
    }
}
