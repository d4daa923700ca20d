package com.ixravio.ion.request.security;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonCommonResponseHandler;

/**
 * JSON request to an Ion server: it carries the security headers, takes its timeout and retries
 * from the build settings, and offers every error to the common response handling before the
 * listener gets it.
 */
public class IonJsonRequest<T> extends CernJsonRequest<T>
{
    /**
     * @param name     the description of the request, used in logs
     * @param method   the HTTP method
     * @param url      the full URL
     * @param listener the listener, may be null
     * @param body     the request body, may be null
     * @param cls      the class the JSON body is read into
     * @param context  the context the request is built with
     */
    public IonJsonRequest(String name, int method, String url, CernResponseListener<CernResponse<T>> listener,
                          byte[] body, Class<T> cls, Context context)
    {
        // Build settings come through IonApplication, so the application instance must exist
        // before any request is built.
        super(method, url, listener, body, cls, context,
                getBuildSettings().getIntegerValue(BuildSettings.REQUEST_TIMEOUT),
                getBuildSettings().getIntegerValue(BuildSettings.NUMBER_OF_RETRIES),
                getBuildSettings().getFloatValue(BuildSettings.BACKOFF_MULTIPLIER));
        setDescription(name);
        // Called once the request is fully constructed, so the headers go on a request whose URL
        // and description are set.
        IonSecurityRequestHelper.addSecurityHeaders(this);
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

    /**
     * Package-private so IonStringRequest reads the same settings.
     */
    static BuildSettings getBuildSettings()
    {
        return IonApplication.getInstance().getBuildSettings();
    }
}
