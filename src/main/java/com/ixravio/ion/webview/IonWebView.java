/*
 * Embeds a WebView that loads pages with a client ID header and passes JSON messages between the
 * page and the app. The page reaches native code through a JSMessageInterface registered as
 * "Android", which gets this view's random tag. Answers arrive as in-process LocalBroadcastManager
 * intents, and each receiver filters them, forwards them with evaluateJavascript, or acts on
 * authentication. loadUrl shows a loading overlay, and handleError retries a failed load once
 * before it shows an inflated error view with a retry button. The constructors run init() after
 * the field initializers, so the tag and receivers already exist when they are registered, and
 * destroy() unregisters them.
 */
package com.ixravio.ion.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.util.ConsoleReportingWebChromeClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class IonWebView extends WebView {
    private static final String TAG = IonWebView.class.getSimpleName();
    public static final String MESSAGE_HEADERS = "headers";
    /**
     * Key of the nested object inside the framework capabilities that application capabilities are
     * merged into by sendCapabilityResponse.
     */
    public static final String MESSAGE_CAPABILITIES = "capabilities";
    /**
     * Written into the source field of capability responses and of messages sent through the
     * JSMessage overload of sendJavaScriptMessage.
     */
    private static final String CLIENT_SOURCE = "client";
    /**
     * loadUrl adds this header name with ANDROID_CLIENT_HEADER as its value unless the caller's
     * header map already holds the name.
     */
    public static final String CLIENT_ID_HEADER = "IXRAVIO-CLIENT-ID";
    public static final String ANDROID_CLIENT_HEADER = "Android-1.0.0";

    /**
     * Inflated on the first failure that reaches the manual stage of handleError; after that it is
     * only shown or hidden, so at most one error view is added.
     */
    RelativeLayout errorViewContainer = null;
    /**
     * Inflated by the first showLoadingView call that passes its host check, then reused;
     * handleOnPageFinished hides it.
     */
    FrameLayout progressBarContainer = null;
    /**
     * Assigned in init; loadUrl and showLoadingView dereference it without a null check, so init
     * must have run before either is called.
     */
    IonWebViewClient webViewClient;
    /**
     * Retry stage: false means the next error triggers one automatic reload, true means the next
     * error shows the error view and resets this to false.
     */
    boolean showManualRetryViewOnError = false;
    /**
     * Cleared only by loadUrl and set by handleError, so a reload() keeps it true until the next
     * loadUrl.
     */
    boolean errorOccurred = false;
    /**
     * Stays null unless the application is an IonAuthnApplication whose authentication manager
     * supplies a handler; status broadcasts then reach only the listener.
     */
    private IonResponseHandler ionResponseHandler;
    private boolean allowDictation = true;

    /**
     * Random per instance, so several IonWebViews in one process can tell which broadcast
     * responses belong to them.
     */
    private final String tag = UUID.randomUUID().toString();
    private final BroadcastReceiver jsMessageResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without a tag is forwarded by every registered IonWebView; only a tag that
            // differs from this view's tag is dropped.
            String messageTag = intent.getStringExtra("com.ixravio.ion.jsMessageTag");
            // filter out JSMessageResponses not meant for this IonWebView
            if (messageTag != null && !tag.equals(messageTag)) {
                return;
            }
            String jsonMessage = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
            // Logging stays on unless the sender set the extra to false.
            Boolean shouldLog = intent.getBooleanExtra("com.ixravio.ion.jsMessageShouldLog", true);
            sendJavaScriptMessage(jsonMessage, shouldLog);
        }
    };

    /**
     * Unlike the response receiver, this one ignores intents without a tag and acts only on an
     * exact match with this view's tag.
     */
    private final BroadcastReceiver httpStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "JSMessage HTTP Status broadcast receiver");
            String messageTag = intent.getStringExtra("com.ixravio.ion.jsMessageTag");
            // filter out JSMessageResponses not meant for this IonWebView
            if (messageTag != null && messageTag.equals(tag)) {
                String jsonMessage = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
                Gson gson = new Gson();
                JSMessage jsMessage = gson.fromJson(jsonMessage, JSMessage.class);
                // The status comes from metaData, e.g. metaData {"statusCode":401} becomes 401,
                // which goes first to the response handler and then to the listener.
                JsonElement statusCodeElement = jsMessage.getMetaData().get("statusCode");
                if (statusCodeElement == null) {
                    Logger.w(TAG, "httpStatusReceived message without statusCode");
                } else {
                    int statusCode = statusCodeElement.getAsInt();
                    Logger.d(TAG, "Handling a status code of = " + statusCode);
                    // The handler needs an activity: the view's own context when that is an
                    // IonActivity, otherwise the current base activity; either way a current base
                    // activity must exist.
                    if (ionResponseHandler != null && IonActivity.getCurrentIONBaseActivity() != null) {
                        ionResponseHandler.handleStatus(statusCode, (getContext() instanceof IonActivity) ?
                                (IonActivity) getContext() : IonActivity.getCurrentIONBaseActivity());
                    }
                    if (webViewClient != null) {
                        WebViewListenerBase listener = webViewClient.getWebViewListener();
                        if (listener != null) {
                            listener.onHttpStatusResponse(statusCode);
                        }
                    }
                }

            }
        }
    };

    /**
     * No tag filter here, so every registered IonWebView answers each discovery broadcast, reusing
     * the incoming messageId.
     */
    private final BroadcastReceiver capabilityDiscoverMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jsonMessage = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
            Gson gson = new Gson();
            JSMessage jsMessage = gson.fromJson(jsonMessage, JSMessage.class);
            Boolean shouldLog = intent.getBooleanExtra("com.ixravio.ion.jsMessageShouldLog", true);
            sendCapabilityResponse(jsMessage.getMessageId(), shouldLog);
        }
    };

    /**
     * This receiver and the next two are registered only when the application is an
     * IonAuthnApplication, and they act on the current base activity.
     */
    private final BroadcastReceiver authenticationLockMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IonAuthnApplication.getInstance().getAuthenticationManager().lockSession(IonActivity.getCurrentIONBaseActivity());
        }
    };

    private final BroadcastReceiver authenticationLogoutMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(IonActivity.getCurrentIONBaseActivity());
        }
    };

    private final BroadcastReceiver authenticationShowSecurityMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing when no base activity is current.
            if (IonActivity.getCurrentIONBaseActivity() != null) {
                IonActivity.getCurrentIONBaseActivity()
                        .startActivity(new Intent(IonActivity.getCurrentIONBaseActivity(),
                                SecuritySettingsActivity.class));
            }
        }
    };

    /**
     * Field initializers run before init(), so tag and the receivers already exist when init
     * registers them.
     */
    public IonWebView(Context context) {
        super(context);
        init();
    }

    public IonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Merges application capabilities into the nested capabilities object of the framework
     * capabilities; add replaces an existing key, e.g. {"capabilities":{"a":true}} with
     * application {"a":false,"b":true} becomes {"capabilities":{"a":false,"b":true}}.
     */
    void sendCapabilityResponse(String messageId, Boolean shouldLog) {
        IonApplication instance = IonApplication.getInstance();
        JsonObject frameworkCapabilities = instance.getFrameworkJSCapabilities();
        JsonObject capabilities = (JsonObject) frameworkCapabilities.get(MESSAGE_CAPABILITIES);
        HashMap<String, Boolean> applicationJSCapabilities = instance.getApplicationJSCapabilities();

        if (applicationJSCapabilities != null) {
            for (Map.Entry<String, Boolean> entry : applicationJSCapabilities.entrySet()) {
                capabilities.add(entry.getKey(), new JsonPrimitive(entry.getValue()));
            }
        }

        // Echoing the request's messageId lets the page pair this response with its discovery
        // request.
        JSMessage responseJSMessage = new JSMessage();
        responseJSMessage.setMessageId(messageId);
        responseJSMessage.setMessageType("CapabilityDiscovery");

        Gson gson = new Gson();
        responseJSMessage.setMetaData(frameworkCapabilities);
        responseJSMessage.setSuccess(true);
        responseJSMessage.setSource(CLIENT_SOURCE);

        String responseJson = gson.toJson(responseJSMessage);
        // Source is already set above, which matters because the String overload does not set it.
        sendJavaScriptMessage(responseJson, shouldLog);
    }

    /**
     * {@inheritDoc}
     * Calls {@link #loadUrl(String, Map)} with a map holding only the
     * hard coded client ID header.
     *
     * @param url
     */
    @Override
    public void loadUrl(String url) {
        loadUrl(url, Collections.singletonMap(CLIENT_ID_HEADER, ANDROID_CLIENT_HEADER));
    }

    /**
     * {@inheritDoc}
     * Also sets client ID header for IXRAVIO-CLIENT-ID if it has not been set already
     *
     * @param url
     * @param additionalHttpHeaders
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // A new load starts without a recorded error, so handleOnPageFinished can reset the retry
        // stage once this load finishes cleanly.
        errorOccurred = false;

        // A client ID value the caller already supplied is kept unchanged; the copy in the absent
        // case leaves the caller's map untouched, even when it is immutable.
        if (additionalHttpHeaders == null) {
            // if there are no headers, load with just the client ID header
            additionalHttpHeaders = Collections.singletonMap(CLIENT_ID_HEADER, ANDROID_CLIENT_HEADER);
        } else if (!additionalHttpHeaders.containsKey(CLIENT_ID_HEADER)) {
            // if client ID header is not present, then add it to a copy of the caller's map
            additionalHttpHeaders = new HashMap<>(additionalHttpHeaders);
            additionalHttpHeaders.put(CLIENT_ID_HEADER, ANDROID_CLIENT_HEADER);
        }

        // reset load succeeded state since we are starting a new load
        if (webViewClient.getWebViewListener() != null) {
            webViewClient.getWebViewListener().resetLoadSucceeded();
        }

        // A javascript: URL runs script in the current page, so the loading overlay and error view
        // are left as they are.
        if (!URLUtil.isJavaScriptUrl(url)) {
            Logger.i(TAG, "not a javascript url. Showing loading view.");
            showLoadingView();
            // the error view of an earlier load no longer applies
            if (errorViewContainer != null) {
                errorViewContainer.setVisibility(View.GONE);
            }
        }

        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Uses the default listener; subclasses can override this to pass their own listener to
     * init(WebViewListenerBase) during construction.
     */
    protected void init() {
        Logger.i(TAG, "using default WebViewListenerBase. Override with setWebViewListener(WebViewListenerBase)");
        init(new WebViewListenerBase());
    }

    /**
     * Two-stage recovery, e.g. a load fails (flag false, so set true and reload), the reload fails
     * (flag true, so reset false and show the error view), and a failure after the retry button
     * starts again with an automatic reload.
     */
    void handleError() {
         this.errorOccurred = true;
        // if true, the automatic retry was already used, so show the default error screen
        if (showManualRetryViewOnError) {
            Logger.w(TAG, "handleError() showing default error handling view");

            // reset bool back to default
            showManualRetryViewOnError = false;

            if (errorViewContainer == null) {
                // init default error handling view
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Inflated with attachToRoot false and then added, so the layout params come from
                // this view without attaching twice.
                errorViewContainer = (RelativeLayout) inflater.inflate(R.layout.webview_error, this, false);
                View retryBtn = errorViewContainer.findViewById(R.id.retryButton);
                retryBtn.setOnClickListener(errorRetryOnClickListener);
                addView(errorViewContainer);
            } else {
                errorViewContainer.setVisibility(View.VISIBLE);
            }

        }else{
            //if we have not retried, then let's retry the load
            Logger.w(TAG, "handleError() is automatically retrying load once");
            showManualRetryViewOnError = true;
            reload();
        }
    }

    /**
     * Hides the loading overlay, and re-arms the automatic retry only when no error was recorded
     * since the last loadUrl.
     */
    void handleOnPageFinished() {
        Logger.d(TAG, "handleOnPageFinished()");
        if (progressBarContainer != null) {
            progressBarContainer.setVisibility(View.GONE);
        }

        // reset retry flag after successfully handling an error
        if(!errorOccurred){
            showManualRetryViewOnError = false;
        }
    }

    /**
     * Called directly by {@link IonWebView#init()} or by overridden implementations.
     *
     */
    protected void init(WebViewListenerBase webViewListener) {

        WebSettings settings = this.getSettings();

        settings.setJavaScriptEnabled(true);

        // always set this to false as an added security measure
        settings.setAllowFileAccess(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);

        if (webViewListener != null) {
            webViewListener.setHostView(this);
        }

        IonApplication ionApplication = IonApplication.getInstance();

        // check if override of default response handler is present
        if (ionApplication != null && ionApplication instanceof IonAuthnApplication) {
            AuthenticationManager authenticationManager = IonAuthnApplication.getInstance()
                    .getAuthenticationManager();
            if (authenticationManager != null && authenticationManager.getResponseHandler() != null) {
                ionResponseHandler = authenticationManager.getResponseHandler();
            }
        }

        this.webViewClient = new IonWebViewClient(this.getContext(), webViewListener);
        this.setWebChromeClient(new ConsoleReportingWebChromeClient(webViewClient, this));
        this.setWebViewClient(webViewClient);

        // JSMessageInterface gets the same tag that the tag filters in the receivers compare
        // against.
        this.addJavascriptInterface(new JSMessageInterface(getContext(), tag), "Android");

        // LocalBroadcastManager delivers only within this process and keeps the receivers, which
        // reference this view, until destroy() unregisters them.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(jsMessageResponseReceiver,
                        new IntentFilter("com.ixravio.ion.jsMessageResponse"));

        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(httpStatusReceiver,
                        new IntentFilter("com.ixravio.ion.jsMessage.httpStatusReceived"));

        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(capabilityDiscoverMessageReceiver,
                        new IntentFilter("com.ixravio.ion.jsMessage.CapabilityDiscovery"));

        if( IonApplication.getInstance() instanceof IonAuthnApplication) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(authenticationLockMessageReceiver,
                            new IntentFilter("com.ixravio.ion.jsMessage.AuthenticationLock"));

            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(authenticationLogoutMessageReceiver,
                            new IntentFilter("com.ixravio.ion.jsMessage.AuthenticationLogout"));

            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(authenticationShowSecurityMessageReceiver,
                            new IntentFilter("com.ixravio.ion.jsMessage.AuthenticationShowSecuritySettings"));
        }
    }

    /**
     * Unregisters all six receivers before the WebView is torn down; without this the registered
     * receivers would keep this view reachable and still answering broadcasts.
     */
    @Override
    public void destroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.jsMessageResponseReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.httpStatusReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.capabilityDiscoverMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.authenticationLockMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.authenticationLogoutMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.authenticationShowSecurityMessageReceiver);
        super.destroy();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The option string is placed in outAttrs before super fills it, and only while dictation
        // is disallowed.
        if (!allowDictation) {
            outAttrs.privateImeOptions = "nm";
        }

        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Sends a {@link JSMessage} to Ion JS Gateway
     *
     * @param jsMessage The JSMessage to send to Ion JS Gateway
     */
    public void sendJavaScriptMessage(JSMessage jsMessage) {
        sendJavaScriptMessage(jsMessage, true);
    }

    /**
     * Sends a {@link JSMessage} to Ion JS Gateway
     *
     * @param jsMessage The JSMessage to send to Ion JS Gateway
     * @param shouldLog whether the message being sent should be logged
     */
    public void sendJavaScriptMessage(JSMessage jsMessage, boolean shouldLog) {
        // Overwrites the source on the caller's object, so the passed JSMessage is changed as a
        // side effect.
        jsMessage.setSource(CLIENT_SOURCE);
        Gson gson = new Gson();

        String jsonMessage = gson.toJson(jsMessage);

        sendJavaScriptMessage(jsonMessage, shouldLog);
    }

    /**
     * Sends a {@link JSMessage} represented as a String to Ion JS Gateway
     * Messages sent with this method do not have their source set to {@link #CLIENT_SOURCE}
     *
     * @param jsonMessage The stringified JSMessage to send to Ion JS Gateway
     * @param shouldLog   whether the message being sent should be logged
     */
    private void sendJavaScriptMessage(String jsonMessage, boolean shouldLog) {
        if (shouldLog) {
            Logger.d(TAG, "Sending js response: " + jsonMessage);
        }
        // The JSON is inserted as a raw JavaScript expression, so it must be a valid object
        // literal; the null callback discards the result.
        evaluateJavascript("window.ionClient.messaging.sendMessage(" + jsonMessage + ");", null);
    }

    /**
     * Binds the listener to this view as host, which showLoadingView checks before it shows the
     * overlay.
     */
    public void setWebViewListener(WebViewListenerBase webViewListener) {
        this.webViewClient.setWebViewListener(webViewListener);
        if (webViewListener != null) {
            webViewListener.setHostView(this);
        }
    }

    private void showLoadingView() {
        // The overlay appears only when the current listener treats this view as its host.
        if (webViewClient.getWebViewListener() != null && webViewClient.getWebViewListener().isHostView(this)) {
            Logger.i(TAG, "showLoadingView");

            if (progressBarContainer == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                progressBarContainer = (FrameLayout) inflater.inflate(R.layout.webview_loading, this, false);
                addView(progressBarContainer);
            } else {
                progressBarContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Repeats the reset steps of loadUrl but calls reload(), which leaves errorOccurred as it was
     * and reuses the current URL and headers as WebView stores them.
     */
    private final OnClickListener errorRetryOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.i(TAG, "attempting to reload page");
            showLoadingView();
            if (errorViewContainer != null) {
                errorViewContainer.setVisibility(View.GONE);
            }
            if (webViewClient.getWebViewListener() != null) {
                webViewClient.getWebViewListener().resetLoadSucceeded();
            }
            reload();
        }
    };

    /**
     * Read in onCreateInputConnection, so it applies to input connections created after this call.
     */
    public void setAllowDictation(boolean allowDictation) {
        this.allowDictation = allowDictation;
    }
}
