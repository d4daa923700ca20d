package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernRequest;

/**
 * A screen or fragment that sends Ion requests: it queues them, knows the server base URL and
 * gives the context the requests are built with.
 */
public interface IonRequestContext
{
    /**
     * Queues the request and returns it.
     */
    <T, S extends CernRequest<T>> S addRequest(S request);

    /**
     * Base URL of the Ion server the requests go to.
     */
    String getBaseUrl();

    /**
     * The context passed to request constructors. For an IonActivity it is the activity itself.
     */
    Context getIonContext();
}
