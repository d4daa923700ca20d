package com.ixravio.ion.request;

import com.android.volley.VolleyError;

/**
 * {@link CernResponseListener} whose callbacks all do nothing, so a caller overrides only the ones
 * it needs.
 */
public class CernResponseListenerImpl<T> implements CernResponseListener<T>
{
    /**
     * Every callback is empty. A subclass that does not override onErrorResponse silently ignores
     * failures.
     */
    @Override
    public void onResponse(T response)
    {
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
    }

    @Override
    public void onNoContent(T response)
    {
    }

    @Override
    public void onRequestFinished()
    {
    }

    @Override
    public void onRequestInterrupted(CernRequest<?> request)
    {
    }

    @Override
    public void onRequestRestarted(CernRequest<?> request)
    {
    }
}
