package com.ixravio.ion.operations;

/**
 * Resources used by the operations library.
 */
public final class R {

    /**
     * Private constructor for R.
     */
    private R() {
        // Do nothing.
    }
}
