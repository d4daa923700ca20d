/*
 * Builds Volley requests that carry a shared set of device and app headers, a retry policy and
 * listener routing, and leaves body parsing to subclasses. Construction fills a per-request header
 * map and installs the retry policy; the CernResponseListener constructors also install lambdas
 * that forward Volley callbacks to that listener. While the request runs, Volley calls addMarker
 * to record the network start time and calls parseNetworkResponse, which wraps the raw response in
 * a CernResponse and calls the subclass's parseResponseBody. deliverResponse and deliverError then
 * read the current listener fields, so setters called before delivery decide who is notified.
 */
package com.ixravio.ion.request;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Abstract class definition used to construct a given JSON request.  Each network request
 * will require a callback and this class will be declared
 */
public abstract class CernRequest<T> extends Request<CernResponse<T>>
{
    public static final String DEFAULT_ENCODING = "utf-8";

    /**
     * Various headers for HTTP calls
     */
    public static final String HTTP_ACCEPT_HEADER = "Accept";
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    public static final String HTTP_CONTENT_TYPE_JSON = "application/json";
    public static final String HTTP_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String IXRAVIO_CORRELATION_ID = "Ixravio-Correlation-ID";
    public static final String IXRAVIO_DEVICE_OS = "Ixravio-Device-OS";
    public static final String IXRAVIO_DEVICE_MODEL = "Ixravio-Device-Model";
    public static final String IXRAVIO_TIME_ZONE_HEADER = "Ixravio-Time-Zone";
    public static final String HTTP_ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    public static final String USER_AGENT = "User-Agent";
    public static final String IXRAVIO_TELEMETRY_HEADER = "Ixravio-Device-Telemetry-ID";

    public static final String IXRAVIO_APP_ID = "Ixravio-App-ID";
    public static final String IXRAVIO_APP_VERSION = "Ixravio-App-Version";
    public static final String IXRAVIO_APP_BUILD = "Ixravio-App-Build";
    public static final String IXRAVIO_APP_NAME = "Ixravio-App-Name";

    /**
     * Default Accept value from commonHeaders, which subclasses may overwrite in the shared header
     * map.
     */
    private static final String HTTP_ACCEPT_ALL_HEADER_VALUE = "*/*";
    private static final String TAG = CernRequest.class.getSimpleName();

    /**
     * Used for service timeout calculations.
     */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 10000;   //num of milliseconds each new request will wait before giving up
    public static final int HTTP_REQUEST_RETRIES = 3;      //each request will be retried this many times before giving up
    public static final Float HTTP_REQUEST_BACKOFF = 2.0f;     //backoff multiplier applied to the timeout on each retry

    /**
     * Retry policy that gives up at once whenever the server actually answered.
     */
    public static class CernDefaultRetryPolicy extends DefaultRetryPolicy
    {
        public CernDefaultRetryPolicy()
        {
            super();
        }

        public CernDefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier)
        {
            super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        }

        public void retry(VolleyError error) throws VolleyError
        {
            // An error that has a response with a positive status, such as 500 or 401, is rethrown
            // without using an attempt, so only failures with no HTTP status, such as timeouts,
            // reach the parent's counting and timeout growth.
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode > 0)
            {
                throw error;
            }
            super.retry(error);
        }
    }

    /**
     * Set only at the end of the CernResponseListener constructors; the lambdas read it when a
     * callback fires, not when they are created.
     */
    protected CernResponseListener<CernResponse<T>> cernResponseListener = null;

    /**
     * Same instance returned by getHeaders, so writes by subclasses, addHeader or
     * regenerateCorrelationId all go to the outgoing request.
     */
    private final HashMap<String, String> headers;

    /**
     * Held weakly so a queued request does not keep the Context alive; getContext can therefore
     * return null later.
     */
    private final WeakReference<Context> context;

    private final byte[] body;

    private String description;

    /**
     * Returned by getPriority and changed only through setPriority.
     */
    private Priority priority = Priority.NORMAL;

    protected Response.ErrorListener errorListener;

    /**
     * getServerErrorMessage hands out a copy, so only setServerErrorMessage changes these two
     * slots.
     */
    private final String[] serverErrorMessage = {"", ""}; //error and resolution description.

    /**
     * Null until Volley posts the network-queue-take marker; it uses elapsedRealtime, so it is
     * only meaningful for measuring intervals.
     */
    private Long networkStartTimeMillis;

    private boolean background;

    /**
     * When set, it decides whether cancel() reaches Volley.
     */
    private CancelHandler cancelHandler;

    protected Response.Listener<CernResponse<T>> responseListener;

    public CernRequest(int method, String url, Response.Listener<CernResponse<T>> listener,
                       Response.ErrorListener errorListener, byte[] body, Context context)
    {
        this(method, url, listener, errorListener, body, context, null, null, null);
    }

    public CernRequest(int method, String url, Response.Listener<CernResponse<T>> listener,
                       Response.ErrorListener errorListener, byte[] body, Context context, Integer timeout,
                       Integer retries, Float backoff)
    {
        // Volley also gets the error listener, but getErrorListener and deliverError here use this
        // class's field, which the setter can replace.
        super(method, url, errorListener);
        this.errorListener = errorListener;
        this.responseListener = listener;
        this.body = body;
        this.context = new WeakReference<>(context);

        // With a null context the map still holds the device headers but lacks the app identity
        // headers and User-Agent.
        headers = CernRequest.commonHeaders(context);

        // With the defaults, Volley's policy grows the timeout by timeout times backoff after each
        // failure: 10000, 30000, 90000, then 270000 ms, across up to 4 attempts.
        this.setRetryPolicy(new CernDefaultRetryPolicy((timeout != null ? timeout.intValue() : HTTP_REQUEST_TIMEOUT_MS),
                (retries != null ? retries.intValue() : HTTP_REQUEST_RETRIES),
                (backoff != null ? backoff : HTTP_REQUEST_BACKOFF)));

        // Lets Volley send connection failures through the retry policy above instead of failing
        // on the first one.
        this.setShouldRetryConnectionErrors(true);

        // Only GET responses may be cached; this is also why parseNetworkResponse edits cache
        // headers only for GET.
        if (method != Method.GET)
        {
            setShouldCache(false);
        }
    }

    public CernRequest(int method, String url,
                       CernResponseListener<CernResponse<T>> cernResponseListener, byte[] body,
                       Context context, Integer timeout, Integer retries, Float backoff)
    {
        // Passes null listeners so that the lambdas below can be installed in their place.
        this(method, url, null, null, body, context, timeout, retries, backoff);

        errorListener = error ->
        {
            // When no CernResponseListener is set, nothing is called, not even onRequestFinished.
            if (CernRequest.this.cernResponseListener != null)
            {
                CernRequest.this.cernResponseListener.onErrorResponse(error);
                CernRequest.this.cernResponseListener.onRequestFinished();
            }
        };

        responseListener = response ->
        {
            if (CernRequest.this.cernResponseListener != null)
            {
                //success response
                if (response.response != null && response.response.data != null && response.response.data.length > 0)
                {
                    CernRequest.this.cernResponseListener.onResponse(response);
                } else if (response.response == null || response.response.data == null || response.response.data.length <= 0)
                {
                    CernRequest.this.cernResponseListener.onNoContent(response);
                }
                // Runs after either outcome, so onRequestFinished is always the last call for a
                // delivery.
                CernRequest.this.cernResponseListener.onRequestFinished();
            }
        };

        // Set last, but the lambdas only run when a result is delivered, which happens after
        // construction.
        this.cernResponseListener = cernResponseListener;
    }

    public CernRequest(int method, String url,
                       CernResponseListener<CernResponse<T>> cernResponseListener, byte[] body,
                       Context context)
    {
        this(method, url, cernResponseListener, body, context, null, null, null);
    }

    public Context getContext()
    {
        return context.get();
    }

    /**
     * Returns a copy so callers cannot change the stored messages.
     */
    public String[] getServerErrorMessage()
    {
        return serverErrorMessage.clone();
    }


    public void setServerErrorMessage(String errorMessage, String resolutionMessage)
    {
        serverErrorMessage[0] = errorMessage;
        serverErrorMessage[1] = resolutionMessage;
    }

    /**
     * Adds a HTTP header and value to the request.
     * Note: If the header already exists then it will be replaced with the new value.
     *
     * @param headerName  The name of the header (non null)
     * @param headerValue The value of the header (non null)
     */
    public void addHeader(final String headerName, final String headerValue)
    {
        // A null name or value throws at once; an existing header with the same name is
        // overwritten.
        if (headerName == null)
        {
            throw new IllegalArgumentException("headerName was null");
        }

        if (headerValue == null)
        {
            throw new IllegalArgumentException("headerValue was null");
        }

        headers.put(headerName, headerValue);
    }

    @Override
    public void addMarker(String tag)
    {

        // add begin/end network timing values
        super.addMarker(tag);

        // Volley posts these marker names when the network dispatcher takes the request and when
        // the HTTP exchange ends; only the start time is kept, the end time is just logged.
        if ("network-queue-take".equals(tag))
        {
            networkStartTimeMillis = SystemClock.elapsedRealtime();
            Logger.d(TAG, "Network start time " + networkStartTimeMillis);
        }
        else if ("network-http-complete".equals(tag))
        {
            Logger.d(TAG, "Network end time " + SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void deliverResponse(CernResponse<T> response)
    {
        // Reading the field into a local once keeps the null check and the call on the same
        // listener, even if setResponseListener runs in between.
        Response.Listener<CernResponse<T>> rl = responseListener;

        if (rl != null)
        {
            rl.onResponse(response);
        }
    }

    @Override
    public void deliverError(final VolleyError error)
    {
        // Same single read as in deliverResponse, here for the error listener.
        final Response.ErrorListener l = errorListener;

        if (l != null)
        {
            l.onErrorResponse(error);
        }
    }

    @Override
    public void cancel()
    {
        // With no handler the request is cancelled; with one, the request is cancelled only when
        // cancel(this) returns true.
        if (cancelHandler == null || cancelHandler.cancel(this))
        {
            super.cancel();
        }
    }

    /**
     * regenerate the correlation id
     */
    public void regenerateCorrelationId()
    {
        // Overwrites the UUID from commonHeaders in the live header map, so the next send carries
        // the new id.
        headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
    }

    public static HashMap<String, String> commonHeaders(Context context)
    {
        HashMap headers = new HashMap();
        headers.put(HTTP_ACCEPT_HEADER, HTTP_ACCEPT_ALL_HEADER_VALUE);
        headers.put(HTTP_ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());
        // For example, SDK level 34 yields "Android 34".
        headers.put(IXRAVIO_DEVICE_OS, String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
        headers.put(IXRAVIO_DEVICE_MODEL, Build.MODEL);
        headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
        // Sends the default time zone's ID, such as "Europe/Berlin".
        headers.put(IXRAVIO_TIME_ZONE_HEADER, Calendar.getInstance().getTimeZone().getID());
        headers.put(IXRAVIO_TELEMETRY_HEADER, AppUtils.getTelemetryIdentifier(context));

        // App version, build, User-Agent, package and app name all need the Context, so they are
        // left out when it is null.
        if (context != null)
        {
            headers.put(IXRAVIO_APP_VERSION, AppUtils.getAppVersionString(context));
            headers.put(IXRAVIO_APP_BUILD, AppUtils.getBuildDate(context));
            headers.put(USER_AGENT, getUserAgent(context));
            headers.put(IXRAVIO_APP_ID, context.getPackageName());
            // A non-null app key takes precedence; otherwise the name comes from the Context.
            headers.put(IXRAVIO_APP_NAME, AppUtils.getAppkey() != null ? AppUtils.getAppkey() : AppUtils.getAppName(context));
        }

        return headers;
    }

    /**
     * @return the current Accept-Language value per the RFC recommendation.
     */
    private static String getAcceptLanguage()
    {
        final Locale defaultLocale = Locale.getDefault();
        final String defaultGeneralLanguage = defaultLocale.getLanguage();
        final String defaultSpecificLanguage = defaultLocale.getLanguage() + "-" + defaultLocale.getCountry();

        // For a default locale of en_US this yields "en-US, en;q=0.8, *;q=0.7".
        return defaultSpecificLanguage + ", " + defaultGeneralLanguage + ";q=0.8, *;q=0.7";
    }

    /**
     * Builds the user agent sent to servers
     *
     * @param context the context used to look up the package name and version code
     * @return the user agent in the naming convention base on package name + version code
     */
    private static String getUserAgent(Context context)
    {
        // For package "com.example.app" with version code 42 this builds "com.example.app/42".
        int version = AppUtils.getVersionCode(context);
        StringBuilder userAgent = new StringBuilder(context.getPackageName());
        userAgent.append("/");
        userAgent.append(version);
        return userAgent.toString();
    }

    /**
     * Called once per response from parseNetworkResponse; a thrown VolleyError becomes
     * Response.error and reaches deliverError.
     */
    protected abstract T parseResponseBody(final NetworkResponse response) throws VolleyError;

    @Override
    protected Response<CernResponse<T>> parseNetworkResponse(NetworkResponse response)
    {
        CernResponse cernResponse = new CernResponse();
        cernResponse.request = this;
        cernResponse.response = response;
        if (response != null)
        {
            cernResponse.statusCode = response.statusCode;
            cernResponse.headers = response.headers;
            // If we request mandatory revalidation for GET, disregard no-cache
            // header and rely solely on Volley's expiration setting
            if (response.headers != null && this.shouldCache() && this.getMethod() == Request.Method.GET)
            {
                response.headers.remove("Cache-Control");
            }
        }

        try
        {
            cernResponse.data = parseResponseBody(response);
        }
        catch (VolleyError e)
        {
            // The partly filled CernResponse is dropped; only the error is delivered.
            return Response.error(e);
        }

        // A null NetworkResponse yields a null cache entry, so nothing is stored.
        return Response.success(cernResponse, (response == null) ? null : HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public byte[] getBody()
    {
        return body;
    }

    public CernResponseListener<CernResponse<T>> getCernResponseListener()
    {
        return cernResponseListener;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public Response.ErrorListener getErrorListener()
    {
        // Returns this class's field, which setErrorListener or the listener-wrapping constructor
        // may have replaced.
        return errorListener;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        // Returns the live map, not a copy.
        return headers;
    }

    public Long getNetworkStartTimeMillis()
    {
        return networkStartTimeMillis;
    }

    @Override
    public Priority getPriority()
    {
        return priority;
    }

    public Response.Listener<CernResponse<T>> getResponseListener()
    {
        return responseListener;
    }

    public boolean isBackground()
    {
        return background;
    }

    public void setBackground(boolean background)
    {
        this.background = background;
    }

    public void setCancelHandler(final CancelHandler cancelHandler)
    {
        this.cancelHandler = cancelHandler;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setErrorListener(final Response.ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    public void setPriority(final Priority priority)
    {
        this.priority = priority;
    }

    public void setResponseListener(final Response.Listener<CernResponse<T>> responseListener)
    {
        this.responseListener = responseListener;
    }

}
