/*
 * Bridges JavaScript running in a WebView to native receivers in the same app, in both directions,
 * using LocalBroadcastManager. Each sendMessage call parses the JSON text into a JSMessage only to
 * read its type, then rebroadcasts the original text under an action built from that type.
 * sendResponse goes the other way: it serialises a JSMessage under one fixed response action. Both
 * directions put three extras on the intent: the tag, the app's own package and a should-log flag.
 */
package com.ixravio.ion.webview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Interface allowing communication between Javascript and native UI layers.
 */
public class JSMessageInterface {

    public static final String TAG = JSMessageInterface.class.getSimpleName();

    public static final String CAPABILITY_MESSAGE = "CapabilityDiscovery";
    public static final String SECURITY_SETTINGS_MESSAGE = "AuthenticationShowSecuritySettings";
    public static final String LOGOUT_MESSAGE = "AuthenticationLogout";
    public static final String STATUS_CODE_MESSAGE = "httpStatusReceived";
    public static final String STATUS_CODE_KEY = "statusCode";
    public static final String LOCK_MESSAGE = "AuthenticationLock";
    /**
     * Ends in a dot because the message type is appended straight after it to form the broadcast
     * action.
     */
    public static final String JS_MESSAGE = "com.ixravio.ion.jsMessage.";
    public static final String JS_MESSAGE_BODY = "com.ixravio.ion.jsMessageBody";
    public static final String JS_MESSAGE_RESPONSE = "com.ixravio.ion.jsMessageResponse";
    public static final String JS_MESSAGE_TAG = "com.ixravio.ion.jsMessageTag";
    public static final String JS_MESSAGE_SHOULD_LOG = "com.ixravio.ion.jsMessageShouldLog";

    private final Context context;
    /**
     * Copied into every intent this interface sends, so receivers can tell which web view a
     * message came from.
     */
    private final String tag;

    public JSMessageInterface(final Context context, final String tag) {
        this.context = context;
        this.tag = tag;
    }

    @JavascriptInterface
    public void sendMessage(final String message) {
        // The one-argument form that JavaScript calls always asks receivers to log the body.
        sendMessage(message, true);
    }

    @JavascriptInterface
    public void sendMessage(final String message, final boolean shouldLog) {
        Logger.d(TAG, "Received js message: " + message);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(JSMessage.class, new NullSafeJSMessageDeserializer());
        final Gson gson = builder.create();
        // Gson throws JsonSyntaxException on malformed text, and that exception leaves this method
        // before anything is broadcast.
        final JSMessage jsMessage = gson.fromJson(message, JSMessage.class);
        // An empty or null message parses to no message at all and is dropped.
        if (jsMessage == null) {
            return;
        }
        // The broadcast action is the prefix plus the message type, so a message typed "LOGOUT"
        // arrives as "com.ixravio.ion.jsMessage.LOGOUT", which is the filter StaffManagerActivity
        // registers for.
        Intent intent = new Intent(JS_MESSAGE + jsMessage.getMessageType());
        // The body is the caller's original text, not a re-serialised JSMessage, so each receiver
        // parses it again itself.
        intent.putExtra(JS_MESSAGE_BODY, message);
        intent.putExtra(JS_MESSAGE_TAG, tag);
        intent.setPackage(context.getPackageName());
        intent.putExtra(JS_MESSAGE_SHOULD_LOG, shouldLog);
        // JavascriptInterface methods run on a WebView background thread, while
        // LocalBroadcastManager delivers to receivers on the main thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendResponse(final Context context, final String tag, final JSMessage message) {
        sendResponse(context, tag, message, true);
    }

    public static void sendResponse(final Context context, final String tag, final JSMessage message, final boolean shouldLog) {
        Intent intent = new Intent(JS_MESSAGE_RESPONSE);
        intent.putExtra(JS_MESSAGE_TAG, tag);
        // Responses all share one action with no type suffix, so a single filter catches every
        // response and the tag picks the target.
        intent.putExtra(JS_MESSAGE_BODY, new Gson().toJson(message));
        intent.setPackage(context.getPackageName());
        intent.putExtra(JS_MESSAGE_SHOULD_LOG, shouldLog);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
