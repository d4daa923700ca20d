package com.ixravio.ion.security;

/**
 * An activity that takes part in the authentication lifecycle. The authentication manager calls
 * these once the user is logged in.
 */
public interface AuthnActivity {

    void onAuthnCreate();

    void onAuthnStart();

    void onAuthnResume();

    /**
     * The lifecycle step being run. The order matters: callers compare ordinals.
     */
    enum State {
        /**
         * Keep the lifecycle order. A value inserted between these shifts the ordinals that
         * callers compare.
         */
        CREATE, START, RESUME
    }
}
