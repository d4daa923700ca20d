package com.ixravio.ion.security;

import android.content.Intent;

/**
 * Describes state of IonSession.
 */
public enum AuthnState {
    /* Currently active session exists. */
    LOGGED_IN,
    /* Currently active session doesn't exist - login required. */
    LOGIN_REQUIRED,
    /*
     * Currently active session was established without the use of
     * PIN. Subsequent session to be established requires PIN.
     */
    PIN_REQUIRED,
    /** Currently active session was established with an expired
     * certificate or no session exists because one of the moiety certificates
     * has expired.
     */
    NO_CERTIFICATE,
    /** Reauthentication is required. */
    REAUTH_REQUIRED,
    /**
     * SSO authentication/authorization is pending.
     */
    AUTH_PENDING;

    //Extra value used for EXTRA data upon receipt of SSOAuthnStateX broadcast.
    public static final String APPLICATION_ID_EXTRA = "com.ixravio.ion.session.APPLICATION_ID";
    /**
     * SSO Authentication broadcast action.
     */
    public static final String SSO_AUTHN_BROADCAST_ACTION =
            "com.ixravio.ion.security.SSOAuthnState"; //$NON-NLS-1$
    /**
     * SSO cross-application Authentication broadcast action.
     */
    public static final String SSO_AUTHN_XBROADCAST_ACTION =
            "com.ixravio.ion.security.SSOAuthnStateX"; //$NON-NLS-1$
    /**
     * Authentication broadcast action.
     */
    public static final String AUTHN_BROADCAST_ACTION =
            "com.ixravio.ion.security.AuthnState"; //$NON-NLS-1$
    /**
     * The extra keys are built from the enum's fully qualified name. Moving or renaming this class
     * changes the keys, and senders and receivers must then agree on the new ones.
     */
    public static final String CURRENT_AUTHN_STATE_EXTRA =
            AuthnState.class.getName() + ".CURRENT_AUTHN_STATE_EXTRA"; //$NON-NLS-1$
    public static final String PREVIOUS_AUTHN_STATE_EXTRA =
            AuthnState.class.getName() + ".PREVIOUS_AUTHN_STATE_EXTRA"; //$NON-NLS-1$

    /**
     * Convenience Method to return the current {@link AuthnState} from an {@link Intent}.
     * @param intent - The {@link Intent} that contains the {@link AuthnState} extra.
     * @return <code>null</code> if there is no {@link AuthnState}, otherwise returns the current {@link AuthnState}.
     */
    public static AuthnState getCurrent(Intent intent) {
        if (intent == null) {
            return null;
        }
        final String currentAuthnStateName = intent.getStringExtra(CURRENT_AUTHN_STATE_EXTRA);
        if (currentAuthnStateName == null) {
            return null;
        }
        // The extra holds a constant's name. valueOf throws IllegalArgumentException for any
        // string that is not an exact constant name, so renaming a constant breaks intents that
        // carry the old name.
        return AuthnState.valueOf(currentAuthnStateName);
    }

    /**
     * Inspects {@code intent} to determine whether an {@link #AUTHN_BROADCAST_ACTION} (or {@link #SSO_AUTHN_BROADCAST_ACTION} in the case of SSO)
     * broadcast action indicates that a user has logged out.
     *
     * @param intent
     *            {@code Intent} to be processed to determine whether or not it
     *            indicates that a user has logged out.
     * @return {@code true} if the {@code intent} indicates that the user has
     *         logged out, else {@code false} if the {@code intent} indicates
     *         some other state or is not an {@link #AUTHN_BROADCAST_ACTION} (or {@link #SSO_AUTHN_BROADCAST_ACTION}) broadcast
     *         action.
     */
    public static boolean isLogout(final Intent intent) {
        // True only for a change from a session state (LOGGED_IN, PIN_REQUIRED, REAUTH_REQUIRED)
        // to LOGIN_REQUIRED or NO_CERTIFICATE. AUTH_PENDING on either side never counts. A missing
        // extra or a null intent gives false. The intent's action is not checked.
        final AuthnState current = getCurrent(intent);
        final boolean logOutState = (current == AuthnState.LOGIN_REQUIRED || current == AuthnState.NO_CERTIFICATE);
        final AuthnState previous = getPrevious(intent);
        final boolean isPreviousState = (previous == AuthnState.LOGGED_IN
                || previous == AuthnState.PIN_REQUIRED || previous == AuthnState.REAUTH_REQUIRED);
        return isPreviousState && logOutState;
    }

    /**
     * Inspects {@code intent} to determine whether an
     * {@link #AUTHN_BROADCAST_ACTION} (or {@link #SSO_AUTHN_BROADCAST_ACTION} in the case of SSO)
     * broadcast action indicates that a user has logged in.
     *
     * @param intent
     *            {@code Intent} to be processed to determine whether or not it
     *            indicates that a user has logged in.
     * @return {@code true} if the {@code intent} indicates that the user has
     *         logged in, else {@code false} if the {@code intent} indicates
     *         some other state or is not an {@link #AUTHN_BROADCAST_ACTION} (or {@link #SSO_AUTHN_BROADCAST_ACTION}) broadcast
     *         action.
     */
    public static boolean isLogIn(final Intent intent) {
        // This is the reverse of isLogout: a change from LOGIN_REQUIRED or NO_CERTIFICATE to a
        // session state. A missing extra gives false, and the action is not checked.
        final AuthnState current = getCurrent(intent);
        final boolean logInState = (current == AuthnState.LOGGED_IN || current == AuthnState.PIN_REQUIRED
                || current == AuthnState.REAUTH_REQUIRED);

        final AuthnState previous = getPrevious(intent);
        final boolean isPreviousState = (previous == AuthnState.LOGIN_REQUIRED
                || previous == AuthnState.NO_CERTIFICATE);

        return isPreviousState && logInState;
    }

    /**
     * Convenience Method the check if the state will result in an SSO state broadcast.
     * @param state - The current {@link AuthnState} to check.
     * @return <code>true</code> if the {@link AuthnState} will perform an SSO state broadcast
     */
    public static boolean isSSOAuthnState(AuthnState state) {
        // REAUTH_REQUIRED, NO_CERTIFICATE, AUTH_PENDING and null all give false.
        return isPinRequired(state) || isLoggedIn(state) || isLoginRequired(state);
    }

    /**
     * Convenience Method to check if the current {@link AuthnState} is in pin required. This state will result in the SSO state broadcast.
     *
     * @param state the {@link AuthnState}.
     * @return <code>true</code> if the current {@link AuthnState} is the pinned required state else <code>false</code>
     */
    private static boolean isPinRequired(AuthnState state) {
        return state == PIN_REQUIRED;
    }

    /**
     * Convenience Method to check if the current {@link AuthnState} is logged in. This state will result in the SSO state broadcast.
     *
     * @param state the {@link AuthnState}.
     * @return <code>true</code> if the current {@link AuthnState} is the logged in state else <code>false</code>
     */
    private static boolean isLoggedIn(AuthnState state) {
        return state == LOGGED_IN;
    }

    /**
     * Convenience Method to check if the current {@link AuthnState} is login required. This state will result in the SSO state broadcast.
     *
     * @param state the {@link AuthnState}.
     * @return <code>true</code> if the current {@link AuthnState} is the login required state else <code>false</code>
     */
    private static boolean isLoginRequired(AuthnState state) {
        return state == LOGIN_REQUIRED;
    }

    /**
     * Convenience Method to return the previous {@link AuthnState} from an {@link Intent}.
     * @param intent - The {@link Intent} to get the previous {@link AuthnState} from.
     * @return the previous {@link AuthnState} if one exists.
     */
    public static AuthnState getPrevious(Intent intent) {
        if (intent == null) {
            return null;
        }
        final String previousAuthnStateName = intent.getStringExtra(PREVIOUS_AUTHN_STATE_EXTRA);
        if (previousAuthnStateName == null) {
            return null;
        }
        return AuthnState.valueOf(previousAuthnStateName);
    }

    /**
     * Checks if a {@link AuthnState} results in a session being created.
     * @param state -  The {@link AuthnState} to check.
     * @return <code>true</code> if the session is created else <code>false</code>
     */
    public static boolean isSessionCreatedState(AuthnState state) {
        // These are the same three states that isLogIn counts as logged in and isLogout counts as
        // the previous session.
        return state == LOGGED_IN || state == PIN_REQUIRED || state == REAUTH_REQUIRED;
    }
}
