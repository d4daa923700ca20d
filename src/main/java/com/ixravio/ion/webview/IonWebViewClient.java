/*
 * Subclasses WebViewClient to turn load problems into status codes for a WebViewListenerBase, send
 * links outside the application's base URL to a Custom Tab, and forward page-finished events. Each
 * callback checks that a listener is present, and the listener can be replaced at any time through
 * setWebViewListener. Connectivity is checked on every resource load, so being offline is reported
 * before the WebView itself reports an error. The context given to the constructor is used for
 * connectivity checks and for launching Custom Tabs.
 */
package com.ixravio.ion.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;

import java.net.HttpURLConnection;

/**
 * Ion specific implementation of the Android {@link android.webkit.WebViewClient}.
 * If a {@link WebViewListenerBase} is
 * provided, its callbacks will be called
 */
public class IonWebViewClient extends WebViewClient  {
    static final String TAG = IonWebViewClient.class.getSimpleName();
    /**
     * A negative value outside the HTTP status range, reported for every error code other than
     * host lookup, timeout and connect.
     */
    public static final int UNHANDLED_CONNECTION_ERROR = -215;

    private final Context context;
    private WebViewListenerBase webViewListener;

    public IonWebViewClient(final Context activity, final WebViewListenerBase webViewListener) {
        this.context = activity;
        this.webViewListener = webViewListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String urlString = null;

        if (request != null && request.getUrl() != null) {
            urlString = request.getUrl().toString();
        }

        Logger.d(TAG, "shouldOverrideUrlLoading: " + urlString);

        if(webViewListener != null) {
            String baseUrl = IonApplication.getInstance().getBaseUrl();
            // If url does not have the base url then open in a Chrome custom tab if allowed
            if (baseUrl != null && urlString != null && !urlString.startsWith(baseUrl) &&
                    webViewListener.shouldOpenExternalLinkInCustomTab(urlString)) {

                try {
                    launchURL(urlString);
                } catch (ActivityNotFoundException exception) {
                    // ActivityNotFoundException means nothing on the device could open the intent;
                    // the exception is reported and a dialog whose button cleans up the dialogs is
                    // shown.
                    OrionEventReporterFactory.getInstance().reportException(exception, null);
                    IonActivity.getCurrentIONBaseActivity().getDialogs().showChromeMissingError(
                            (dialogInterface, which) -> IonActivity.getCurrentIONBaseActivity()
                                    .getDialogs()
                                    .cleanup()
                    );
                }
                // Returns true even when the launch failed, so the external URL is never loaded in
                // this WebView.
                return true;
            }
        }

        // Hands on to shouldOverrideUrlLoading(WebView, String), which subclasses may override.
        return super.shouldOverrideUrlLoading(view, request);
    }


    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        Logger.e(TAG, "onReceivedClientCertRequest");
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Logger.d(TAG, "onLoadResource " + url);
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                isConnected = activeNetwork.isConnected();
            }
        }

        // if we are not connected, then handle that now
        if (!isConnected) {
            Logger.d(TAG, "no connectivity, calling onReceivedError");
            // Calls the four-argument overload, which this class does not override, then reports
            // 408 to the listener through handleError; the super call is skipped in this case.
            this.onReceivedError(view, WebViewClient.ERROR_CONNECT, "no connection", url);
            handleError(WebViewClient.ERROR_CONNECT, url, "no connection");
        } else {
            super.onLoadResource(view, url);
        }

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.w(TAG, "onPageFinished");

        if(this.webViewListener != null) {
            this.webViewListener.onPageFinished();
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // always call default behavior for SSL Errors
        Logger.w(TAG, "onReceivedSslError " + error);
        super.onReceivedSslError(view, handler, error);
    }
    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        Logger.w(TAG, "onReceivedError called");
        if (error != null) {
            handleError(error.getErrorCode(), ((request != null && request.getUrl() != null) ? request.getUrl().toString() : "unknown"), error.getDescription().toString());
        }
        super.onReceivedError(view, request, error);
    }

    /**
     * Maps WebView error codes to status codes for the listener, e.g. ERROR_TIMEOUT becomes
     * HTTP_CLIENT_TIMEOUT (408) and ERROR_BAD_URL becomes UNHANDLED_CONNECTION_ERROR.
     */
    private void handleError(int errorCode, String failingUrl, String description) {
        Logger.w(TAG, "handleError:" + errorCode + " description: " + description + " Failing Url: " + failingUrl);
        if (webViewListener != null) {
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT) {
                webViewListener.onHttpStatusResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
            } else {
                webViewListener.onHttpStatusResponse(UNHANDLED_CONNECTION_ERROR);
            }
        }
    }

    void launchURL(String urlString) {
        // A Custom Tab with default settings, launched from the context given to the constructor.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(context, Uri.parse(urlString));
    }

    /**
     * @return the current {@link WebViewListenerBase}
    **/
    WebViewListenerBase getWebViewListener() {
        return this.webViewListener;
    }

    /**
    * @param webViewListener the WebViewController that should be
    * notified by this WebViewClient
    */
    public void setWebViewListener(WebViewListenerBase webViewListener) {
        this.webViewListener = webViewListener;
    }

}
