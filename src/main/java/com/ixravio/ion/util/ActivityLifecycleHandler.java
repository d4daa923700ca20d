package com.ixravio.ion.util;

import com.ixravio.ion.webview.IonWebView;

/**
 * Passes an activity's resume and pause on to its {@link IonWebView}, so the page's work stops
 * while the activity is not in front.
 */
public final class ActivityLifecycleHandler {

    /**
     * Prevent public instantiation
     */
    private ActivityLifecycleHandler() {
    }

    /**
     * Call from the activity's onResume.
     *
     * @param webView the activity's web view; null (not created yet) is ignored.
     */
    public static void onActive(final IonWebView webView) {
        // Each onInactive needs a later onActive, or the page stays paused when the activity comes
        // back.
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Call from the activity's onPause.
     *
     * @param webView the activity's web view; null (not created yet) is ignored.
     */
    public static void onInactive(final IonWebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }
}
