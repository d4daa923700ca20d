/*
 * Tracks whether the host IonWebView's last load succeeded and forwards page-finished and timeout
 * events to that view. loadSucceeded starts true, becomes false only on an HTTP 408, and returns
 * to true only through resetLoadSucceeded. Until setHostView is called, events only update this
 * state and write to the log.
 */
package com.ixravio.ion.webview;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonAuthnApplication;

import java.net.HttpURLConnection;

/**
 * Receives page load and HTTP status events for a host IonWebView.
 */

public class WebViewListenerBase {
    private static final String TAG = WebViewListenerBase.class.getSimpleName();

    private IonWebView hostView = null;
    private boolean loadSucceeded = true;

    /**
     * Protected, so instances come from subclasses, such as the anonymous one in the activity.
     */
    protected WebViewListenerBase() {
        //Do Nothing
    }

    public void onHttpStatusResponse(int httpStatusCode) {
        Logger.w(TAG, "onHttpStatusResponse, httpStatusCode: " + httpStatusCode);
        // 408 Request Timeout
        if (httpStatusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            loadSucceeded = false;
            // A timeout while the app is in the background records the failure but shows no error.
            if (this.hostView != null && IonAuthnApplication.getInstance().isApplicationInForeground()) {
                this.hostView.handleError();
            }
        }
    }

    public void onPageFinished() {
        Logger.i(TAG, "onPageFinished, loadSucceeded?: " + loadSucceeded);
        if (this.hostView != null) {
            this.hostView.handleOnPageFinished();
        }
    }

    public boolean isHostView(IonWebView hostView) {
        // A null host never matches, even when the argument is null.
        return this.hostView != null && this.hostView.equals(hostView);
    }

    public boolean shouldOpenExternalLinkInCustomTab(final String url) {
        return false;
    }

    public boolean loadSucceeded() {
        return loadSucceeded;
    }

    public void resetLoadSucceeded() {
        loadSucceeded = true;
    }

    public void setHostView(final IonWebView hostView) {
        this.hostView = hostView;
    }
}
