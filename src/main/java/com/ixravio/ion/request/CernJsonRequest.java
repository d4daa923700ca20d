/*
 * Sends a request that asks for JSON by setting the Accept header, then turns the response body
 * into an object of the class given at construction. The shorter constructors fill in GET, a null
 * body or null timeout, retries and backoff, which the base class replaces with its defaults. The
 * Gson-taking constructors first chain to the matching constructor without Gson and only then
 * store the instance. The base class calls parseResponseBody while building the response, and any
 * ParseError thrown there becomes a failed Volley response.
 */
package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Class which defines the JSON request object.  The class handles ensuring a JSON response.
 */
public class CernJsonRequest<T> extends CernRequest<T>
{
    /**
     * Target type handed to fromJson; it is fixed at construction and shared by every parse of
     * this request.
     */
    private final Class<T> responseTypeClass;

    /**
     * Stays null unless a Gson-taking constructor or setCustomGsonInstance sets it, and null makes
     * each parse build a default Gson.
     */
    private Gson customGsonInstance;

    public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> listener, Class<T> cls,
                           Context context)
    {
        // The three nulls reach the base constructor, which then uses 10000 ms, 3 retries and a
        // 2.0 backoff.
        this(url, listener, cls, context, null, null, null);
    }

    public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> listener, Class<T> cls,
                           Context context,
                           Integer timeout, Integer retries, Float backoff)
    {
        // Uses the listener-wrapping path, so success, no-content and error callbacks all go to
        // the one CernResponseListener.
        this(Method.GET, url, listener, null, cls, context, timeout, retries, backoff);
    }

    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener,
                           Response.ErrorListener errorListener, byte[] body, Class<T> cls, Context context)
    {
        this(method, url, listener, errorListener, body, cls, context, null, null, null);
    }

    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener,
                           Response.ErrorListener errorListener, byte[] body, Class<T> cls, Context context,
                           Integer timeout, Integer retries, Float backoff)
    {
        super(method, url, listener, errorListener, body, context, timeout, retries, backoff);

        this.getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);
        responseTypeClass = cls;
    }

    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener,
                           byte[] body, Class<T> cls, Context context)
    {
        this(method, url, listener, body, cls, context, null, null, null);
    }

    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener,
                           byte[] body, Class<T> cls, Context context, Integer timeout,
                           Integer retries, Float backoff)
    {
        // The base class wraps this listener in Volley listeners, so the request needs no separate
        // error listener.
        super(method, url, listener, body, context, timeout, retries, backoff);
        this.getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);
        responseTypeClass = cls;
    }

    public CernJsonRequest(final int method, final String url,
                           final Response.Listener<CernResponse<T>> responseListener,
                           final Response.ErrorListener errorListener, final byte[] requestBody,
                           final Class<T> classType, final Gson gson, Context context)
    {
        this(method, url, responseListener, errorListener, requestBody, classType, gson, context,
                null, null, null);
    }

    public CernJsonRequest(final int method, final String url,
                           final Response.Listener<CernResponse<T>> responseListener,
                           final Response.ErrorListener errorListener, final byte[] requestBody,
                           final Class<T> classType, final Gson gson, final Context context,
                           final Integer timeout, final Integer retries, final Float backoff)
    {

        this(method, url, responseListener, errorListener, requestBody, classType, context, timeout,
                retries, backoff);
        // Assigned after the chained constructor returns; an explicitly passed null still means a
        // default Gson is built per parse.
        customGsonInstance = gson;
    }

    public CernJsonRequest(final int method, final String url,
                           final CernResponseListener<CernResponse<T>> responseListener,
                           final byte[] requestBody, final Class<T> classType, final Gson gson,
                           Context context)
    {
        this(method, url, responseListener, requestBody, classType, gson, context, null, null, null);
    }

    public CernJsonRequest(final int method, final String url,
                           final CernResponseListener<CernResponse<T>> responseListener,
                           final byte[] requestBody, final Class<T> classType, final Gson gson,
                           final Context context, final Integer timeout, final Integer retries,
                           final Float backoff)
    {

        this(method, url, responseListener, requestBody, classType, context, timeout, retries,
                backoff);
        // Same ordering as the other Gson constructor: the base setup, including the Accept
        // header, is already done here.
        customGsonInstance = gson;

    }

    /**
     * Decodes the body with the charset from the response headers (UTF-8 when none is given) and
     * turns bad encodings or malformed JSON into ParseError, which the caller returns as a failed
     * response.
     */
    @Override
    protected T parseResponseBody(final NetworkResponse response) throws VolleyError
    {
        try
        {
            final Gson gsonInstance;
            if (customGsonInstance == null)
            {
                gsonInstance = new Gson();
            }
            else
            {
                gsonInstance = customGsonInstance;
            }
            // For example, a "Content-Type: application/json; charset=ISO-8859-1" header decodes
            // the bytes as ISO-8859-1, while "application/json" alone falls back to UTF-8.
            final InputStreamReader reader =
                    new InputStreamReader(
                            new ByteArrayInputStream(response.data),
                            HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Every parse goes through the New Relic instrumented fromJson.
            return GsonInstrumentation.fromJson(gsonInstance, reader, responseTypeClass);
        }
        catch (UnsupportedEncodingException e)
        {
            // Raised when the charset named in the headers is not known to the runtime.
            throw new ParseError(e);
        }
        catch (JsonSyntaxException e)
        {
            // Malformed JSON lands here, so the listener sees an error instead of a half-built
            // object.
            throw new ParseError(e);
        }
    }

    /**
     * Replaces any Gson given at construction; passing null returns to building a default Gson for
     * each parse.
     */
    protected void setCustomGsonInstance(final Gson gsonInstance)
    {
        customGsonInstance = gsonInstance;
    }
}
