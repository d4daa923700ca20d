package com.ixravio.ion.session;

/**
 * Receives the result of a server session check.
 */
public interface SessionCheckHandler
{
    /**
     * Session states as the server names them.
     */
    enum Status
    {
        /**
         * The constants must stay spelled as the server names its states, lower case with
         * underscores.
         */
        unlocked, locked, logged_off, terminated_session, invalid_session
    }

    /**
     * Called with the session state the server reported.
     */
    void onSuccess(Status status);

    /**
     * Called when the check failed.
     *
     * @return true if the failure must not be offered for a retry
     */
    boolean onFailure();
}
