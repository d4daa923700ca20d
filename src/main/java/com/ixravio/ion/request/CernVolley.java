package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.ixravio.ion.log.Logger;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.SSLSocketFactory;

/**
 * Builds the app's Volley request queue and manages the process-wide java.net cookie store that
 * its requests use.
 */
public final class CernVolley
{
    private static final String TAG = CernVolley.class.getSimpleName();

    /**
     * Name of the Ion server's session cookie.
     */
    public static final String SESSION_COOKIE = "_ion_server_session";

    /**
     * Number of network threads, as in Volley's own queue.
     */
    private static final int NETWORK_THREAD_POOL_SIZE = 4;

    private CernVolley()
    {
    }

    /**
     * Creates and starts a queue that sends requests through OkHttp, with an in-memory cache.
     *
     * @param context          the context whose cookies the requests share
     * @param sslSocketFactory the socket factory for TLS, or null for the platform default
     * @param delivery         the response delivery, or null to deliver on the main thread
     * @return the started queue
     */
    public static RequestQueue newRequestQueue(Context context, SSLSocketFactory sslSocketFactory, ResponseDelivery delivery)
    {
        // Cookies come first, so the process-wide CookieHandler exists before the queue sends any
        // request.
        initCookies(context);
        BasicNetwork network = new BasicNetwork(new OkHttpStack(sslSocketFactory));
        // Volley's two-argument constructor already uses four threads and main-thread delivery.
        // The constant keeps the thread count the same when a custom delivery is passed.
        RequestQueue queue = delivery == null
                ? new RequestQueue(new MemoryCache(), network)
                : new RequestQueue(new MemoryCache(), network, NETWORK_THREAD_POOL_SIZE, delivery);
        // Started here, so requests the caller adds run at once.
        queue.start();
        return queue;
    }

    /**
     * Installs an in-memory cookie store accepting all cookies as the process-wide CookieHandler,
     * unless one is set already.
     */
    public static synchronized void initCookies(Context context)
    {
        // An existing handler is kept so its cookies survive. Synchronized so two queues built at
        // the same time install only one handler.
        if (CookieHandler.getDefault() == null)
        {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    /**
     * Removes the Ion session cookie from the process-wide cookie store.
     */
    public static void clearSessionCookie(Context context)
    {
        // Only a java.net CookieManager exposes its store. Any other handler is left untouched.
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler instanceof CookieManager)
        {
            CookieStore store = ((CookieManager) cookieHandler).getCookieStore();
            // A copy: the JDK's store hands out a live view of its cookies.
            for (HttpCookie cookie : new ArrayList<>(store.getCookies()))
            {
                // Matched by name only, so the session cookie is dropped for every domain and
                // path.
                if (SESSION_COOKIE.equals(cookie.getName()))
                {
                    // Stores may index a cookie under its URI only, so it is removed under each.
                    for (URI uri : store.getURIs())
                    {
                        // Removing a cookie under a URI that does not hold it just returns false.
                        store.remove(uri, cookie);
                    }
                }
            }
        }
    }

    /**
     * Logs a failed request with its HTTP status and response body, when there is a response.
     */
    public static void logVolleyError(String message, VolleyError error)
    {
        // A null error, or one without a response such as a timeout, is logged without status or
        // body.
        NetworkResponse response = error == null ? null : error.networkResponse;
        if (response == null)
        {
            Logger.e(TAG, message, error);
            return;
        }
        // The body is decoded as UTF-8. It is empty when the response has no data.
        String body = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        Logger.e(TAG, message + ": status " + response.statusCode + ", body " + body, error);
    }
}
