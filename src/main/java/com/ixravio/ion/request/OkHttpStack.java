/*
 * Converts a Volley request into a blocking OkHttp call and returns the result as a Volley
 * HttpResponse. When the constructor gets a socket factory, it looks up the platform's default
 * X509 trust manager once and keeps it in xtm. executeRequest then builds a fresh OkHttpClient for
 * each call, using the request's timeout, that factory and trust manager, and the default
 * CookieHandler. It copies headers from the request and then from the extra map, and sets the
 * method and body through setConnectionParametersForRequest and createRequestBody. The call runs
 * through the New Relic instrumentation wrappers.
 */
package com.ixravio.ion.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.ixravio.ion.log.Logger;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.net.CookieHandler;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HttpStack that performs request over an {@link OkHttpClient}.
 */
public class OkHttpStack extends BaseHttpStack {

    private static final String TAG = "OkHttpStack";

    private final SSLSocketFactory mSslSocketFactory;
    /**
     * Stays null when no socket factory is given, when the lookup throws, or when no X509 manager
     * is returned; it is passed with mSslSocketFactory to every client built.
     */
    private X509TrustManager xtm = null;

    public OkHttpStack(SSLSocketFactory sslSocketFactory) {
        mSslSocketFactory = sslSocketFactory;

        if (mSslSocketFactory != null) {
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory factory = null;
            try {
                factory = TrustManagerFactory.getInstance(defaultAlgorithm);
                // A null KeyStore initialises the factory with the platform's default trusted
                // certificates.
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        xtm = (X509TrustManager) trustManager;
                        // Only the first X509TrustManager found is kept.
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                Logger.d(TAG, "Unable to create Trust Manager when SSL Socket Factory is not null: " + e.getMessage());
            }
        }
    }

    @Override
    public HttpResponse executeRequest(com.android.volley.Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // A new client is built per request, so each call gets its own timeouts and nothing is
        // reused between calls.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        long timeoutMs = request.getTimeoutMs();

        // The same request timeout, for example 2500 ms, applies separately to connecting, reading
        // and writing.
        clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        if (mSslSocketFactory != null) {
            clientBuilder.sslSocketFactory(mSslSocketFactory, xtm);
        }

        // A cookie jar is attached only when a process-wide default CookieHandler is installed, so
        // cookies stored there are sent and updated by this call.
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler != null) {
            clientBuilder.cookieJar(new JavaNetCookieJar(cookieHandler));
        }

        okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
        okHttpRequestBuilder.url(request.getUrl());

        // addHeader appends rather than replaces, so a name present in both maps is sent twice;
        // entries with null values are skipped.
        request.getHeaders().forEach((headerName, headerValue) -> {
            if (headerValue != null)
                okHttpRequestBuilder.addHeader(headerName, headerValue);
        });
        additionalHeaders.forEach((headerName, headerValue) -> {
            if (headerValue != null)
                okHttpRequestBuilder.addHeader(headerName, headerValue);
        });

        setConnectionParametersForRequest(okHttpRequestBuilder, request);

        // Build the OkHttp request
        okhttp3.Request okHttpRequest = OkHttp3Instrumentation.build(okHttpRequestBuilder);

        // Build the OkHttpClient.Call with the OkHttp request
        OkHttpClient okHttpClient = clientBuilder.build();
        // Creating the call through OkHttp3Instrumentation lets the New Relic agent record it.
        Call okHttpCall = OkHttp3Instrumentation.newCall(okHttpClient, okHttpRequest);

        // Blocks the calling thread until the response arrives, or throws IOException on timeout
        // or connection failure.
        Response okHttpResponse = okHttpCall.execute();

        Headers responseHeaders = okHttpResponse.headers();
        List<Header> headerList = new ArrayList<>();
        // Iterates by index so repeated header names stay separate Header entries in their
        // original order.
        for (int i = 0, len = responseHeaders.size(); i < len; i++) {
            String name = responseHeaders.name(i);
            String value = responseHeaders.value(i);
            headerList.add(new Header(name, value));
        }

        ResponseBody responseBody = okHttpResponse.body();
        // An unknown content length stays -1 after the int cast; the body stream is handed to
        // Volley unread.
        return new HttpResponse(okHttpResponse.code(), headerList,
                responseBody == null ? -1 : (int) responseBody.contentLength(),
                        responseBody == null ? null : responseBody.byteStream());
    }

    private static void setConnectionParametersForRequest(okhttp3.Request.Builder okHttpRequestBuilder,
                                                          com.android.volley.Request<?> request) throws AuthFailureError {
        switch (request.getMethod()) {
            // For the legacy method a POST is set only when getPostBody returns bytes; otherwise
            // the builder keeps its default GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    okHttpRequestBuilder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                }
                break;
            case Request.Method.GET:
                okHttpRequestBuilder.get();
                break;
            case Request.Method.DELETE:
                okHttpRequestBuilder.delete();
                break;
            case Request.Method.POST:
                okHttpRequestBuilder.post(createRequestBody(request));
                break;
            case Request.Method.PUT:
                okHttpRequestBuilder.put(createRequestBody(request));
                break;
            case Request.Method.HEAD:
                okHttpRequestBuilder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE are set by name with a null body.
                okHttpRequestBuilder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                okHttpRequestBuilder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                okHttpRequestBuilder.patch(createRequestBody(request));
                break;
            // Any other method code throws IllegalStateException before any network work starts.
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * Used for POST, PUT and PATCH, whose OkHttp builder methods need a body.
     */
    private static RequestBody createRequestBody(com.android.volley.Request r) throws AuthFailureError {
        final byte[] body = r.getBody();
        if (body == null) {
            Logger.e("OkHttpStack", "Sending empty body for request method " + r.getMethod() + " that requires a body but null was provided");
            // A null body is replaced by a zero-length body with the request's content type, so
            // the request is still sent and the problem is logged.
            return RequestBody.create(new byte[0], MediaType.parse(r.getBodyContentType()));
        }
        return RequestBody.create(body, MediaType.parse(r.getBodyContentType()));
    }
}
