package com.ixravio.ion.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporter;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.IonWebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Chrome client of an {@link IonWebView} that writes the page's JavaScript console messages to the
 * {@link Logger}, and reports console errors as {@link OrionEventReporter#WEBKIT_EVENT} events.
 */
public class ConsoleReportingWebChromeClient extends WebChromeClient {
    private static final String TAG = ConsoleReportingWebChromeClient.class.getSimpleName();

    private final IonWebView webView;

    /**
     * @param webViewClient the client of the same view; console reporting does not use it.
     * @param webView       the view whose page URL goes with each reported error.
     */
    public ConsoleReportingWebChromeClient(final IonWebViewClient webViewClient, final IonWebView webView) {
        // Only the view is kept; the page URL is read from it each time an error is reported.
        this.webView = webView;
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // The logged text joins message, source and line, as in "boom (app.js:12)"; the reported
        // attributes keep the three apart.
        final String message = consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")";
        switch (consoleMessage.messageLevel()) {
            case ERROR:
                Logger.e(TAG, message);
                final Map<String, Object> attributes = new HashMap<>();
                attributes.put("message", consoleMessage.message());
                attributes.put("source", consoleMessage.sourceId());
                attributes.put("line", consoleMessage.lineNumber());
                // The page's current URL, which differs from the source when the error comes from
                // an included script.
                attributes.put("url", webView.getUrl());
                // Only errors are reported; every other level is just logged.
                OrionEventReporterFactory.getInstance().reportEvent("WEBVIEW_CONSOLE_ERROR", OrionEventReporter.WEBKIT_EVENT, attributes);
                break;
            case WARNING:
                Logger.w(TAG, message);
                break;
            case DEBUG:
                Logger.d(TAG, message);
                break;
            // TIP and LOG levels end here and are logged as info.
            default:
                Logger.i(TAG, message);
                break;
        }
        // Handled here, so the WebView does not log the message a second time.
        return true;
    }
}
