package com.ixravio.ion.operations;

/**
 * Thrown when {@link EncryptFileRoller} cannot set up, write or close its encrypted files.
 */
public class EncryptRollerException extends Exception {

    public EncryptRollerException(final String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the roller as the cause, so logs show it.
     */
    public EncryptRollerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
