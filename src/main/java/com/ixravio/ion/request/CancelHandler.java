package com.ixravio.ion.request;

/**
 * Decides whether a {@link CernRequest} may really be cancelled when cancel() is called on it.
 */
public interface CancelHandler
{
    /**
     * @param request the request being cancelled
     * @return true to cancel the request, false to let it run on
     */
    boolean cancel(CernRequest<?> request);
}
