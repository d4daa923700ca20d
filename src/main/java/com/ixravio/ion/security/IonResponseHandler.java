package com.ixravio.ion.security;

/**
 * Handles an HTTP status code on behalf of an activity.
 */
public interface IonResponseHandler {

    /**
     * @return true if the status was handled and the caller should do nothing more.
     */
    boolean handleStatus(int statusCode, IonActivity activity);
}
