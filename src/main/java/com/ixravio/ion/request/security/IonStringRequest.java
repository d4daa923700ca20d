package com.ixravio.ion.request.security;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.IonCommonResponseHandler;

import java.io.UnsupportedEncodingException;

/**
 * Request to an Ion server whose body is read as text. Like {@link IonJsonRequest} it carries the
 * security headers, takes its timeout and retries from the build settings, and offers every error
 * to the common response handling before the listener gets it.
 */
public class IonStringRequest extends CernRequest<String>
{
    /**
     * @param name     the description of the request, used in logs
     * @param method   the HTTP method
     * @param url      the full URL
     * @param listener the listener, may be null
     * @param body     the request body, may be null
     * @param context  the context the request is built with
     */
    public IonStringRequest(String name, int method, String url, CernResponseListener<CernResponse<String>> listener,
                            byte[] body, Context context)
    {
        // Same timeout, retry count and backoff as IonJsonRequest, so both request kinds fail and
        // retry alike.
        super(method, url, listener, body, context,
                IonJsonRequest.getBuildSettings().getIntegerValue(BuildSettings.REQUEST_TIMEOUT),
                IonJsonRequest.getBuildSettings().getIntegerValue(BuildSettings.NUMBER_OF_RETRIES),
                IonJsonRequest.getBuildSettings().getFloatValue(BuildSettings.BACKOFF_MULTIPLIER));
        setDescription(name);
        IonSecurityRequestHelper.addSecurityHeaders(this);
    }

    /**
     * Decodes the body with the charset from the response headers.
     */
    @Override
    protected String parseResponseBody(NetworkResponse response) throws VolleyError
    {
        try
        {
            // Without a charset in Content-Type, Volley's parseCharset returns ISO-8859-1, and the
            // body is decoded with it.
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        }
        catch (UnsupportedEncodingException e)
        {
            // An unknown charset name is reported as a Volley ParseError.
            throw new ParseError(e);
        }
    }

    @Override
    public void deliverError(VolleyError error)
    {
        // True means the common handling took the error, for example to park and restart the
        // request, and the listener must not get it as well.
        if (!IonCommonResponseHandler.handleStatus(this, error))
        {
            super.deliverError(error);
        }
    }
}
