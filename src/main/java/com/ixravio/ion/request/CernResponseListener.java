package com.ixravio.ion.request;

import com.android.volley.VolleyError;

/**
 * Callbacks of a {@link CernRequest}. onRequestFinished follows every response, no-content or
 * error delivery; interrupted and restarted tell of requests parked and sent again by the common
 * response handling.
 */
public interface CernResponseListener<T>
{
    void onResponse(T response);

    void onErrorResponse(VolleyError error);

    void onNoContent(T response);

    /**
     * Comes after onResponse, onNoContent or onErrorResponse, so shared cleanup belongs here.
     */
    void onRequestFinished();

    void onRequestInterrupted(CernRequest<?> request);

    void onRequestRestarted(CernRequest<?> request);
}
