package com.ixravio.ion.request;

import com.android.volley.NetworkResponse;

import java.util.Map;

/**
 * The parsed body of a response together with its HTTP metadata, as handed to a
 * {@link CernResponseListener}. Filled in by {@link CernRequest#parseNetworkResponse}.
 */
public class CernResponse<T>
{
    /**
     * Plain public fields with no checks. Any of them is null or 0 if the parsing step did not set
     * it.
     */
    public CernRequest<T> request;

    public NetworkResponse response;

    public int statusCode;

    public Map<String, String> headers;

    public T data;
}
