/*
 * Hosts the authenticated web app in an IonWebView and wires it to native push, logout and
 * device-info services. After authentication, onAuthnCreate loads the base URL and requests a
 * Firebase push token. If the Play Services check passes, it also builds the listener and the web
 * client that route links, push device info once per load and filter errors; otherwise it shows a
 * dialog whose only button logs out. JavaScript reaches the activity as LOGOUT and GET_DEVICE_INFO
 * local broadcasts, whose receivers are registered only between onResume and onPause. The web
 * client is likewise attached in onAuthnResume and detached in onPause.
 */
package com.ixravio.staff.manager.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.android.orion.R;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.authentication.SingleTaskIonAuthnActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.IonWebViewClient;
import com.ixravio.ion.webview.JSMessage;
import com.ixravio.ion.webview.WebViewListenerBase;
import com.ixravio.staff.manager.application.StaffManagerApplication;
import com.ixravio.staff.manager.utils.StaffManagerNotificationManager;
import com.ixravio.staff.manager.utils.StaffManagerUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.NewRelic;

import java.util.Locale;

public class StaffManagerActivity extends SingleTaskIonAuthnActivity {

    private static final String TAG = StaffManagerActivity.class.getName();
    /**
     * Sent as pushTokenType, but only when a token exists.
     */
    public static final String GCM = "GCM";
    private IonWebViewClient ionWebViewClient;
    private IonWebView webView;
    /**
     * Null until the Firebase callback fills it in, so a device-info push that runs earlier
     * carries a null pushToken.
     */
    private String token;
    private static StaffManagerActivity activityInstance;
    /**
     * True from onResume until onPause, onStop or onDestroy; it is read through getIsForeground.
     */
    private boolean isForeground;
    /**
     * Set when a base-URL load starts and cleared when the listener sees any HTTP status; while it
     * is set, onReauthn does not reload.
     */
    private boolean isLoadingWebView;

    private static final String NATIVE_DEVICE_INFO_ACTION = "NATIVE_DEVICE_INFO";
    /**
     * Reset before each base-URL load, so that the next onPageFinished pushes device info once and
     * later page loads skip it.
     */
    private boolean isDeviceInfoPushed;
    private static final String ION_CLIENT_METADATA_ACTION = "action";

    /**
     * Registered for the LOGOUT broadcast, which JSMessageInterface builds from a JavaScript
     * message of that type.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.d(TAG, "BROADCAST_RECEIVED: - " + intent.getAction());
                onLogout();
        }
    };

    private final BroadcastReceiver deviceInfoAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Waits on the application's token future; with the direct executor, the callback runs
            // on whichever thread completes the future, or at once if it is already done.
            Futures.addCallback(StaffManagerApplication.getInstance().getTokenFuture(), new FutureCallback<String>() {
                        @Override
                        public void onSuccess(String token) {
                            webView.sendJavaScriptMessage(createDeviceAndAppInfoMessage(token));
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            Logger.e(TAG, "Exception occurred while getting token from future.", t);
                        }
                    },
                    MoreExecutors.directExecutor());
        }
    };

    @Override
    protected void onReauthn() {
        Logger.d(TAG, "onReauthn");
        // Skips the reload while a load is still in flight, so repeated reauthentication does not
        // stack loads.
        if (!this.isLoadingWebView) {
            this.isLoadingWebView = true;

            if (this.webView != null) {
                this.isDeviceInfoPushed = false;
                this.webView.loadUrl(getBaseUrl());
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName(getClass().getSimpleName());
        // A static reference to the newest instance, read through getInstance(). It is cleared
        // in onDestroy.
        activityInstance = this;
        // Paired with the unregister call in onDestroy, so each activity instance adds and removes
        // the same hook.
        IonAuthnHelper.registerPreLogoutHook(StaffManagerApplication.getInstance().getGlobalLogoutHook());
    }

    //Calls this method after successfull auth
    @Override
	public void onAuthnCreate() {
        super.onAuthnCreate();
        Logger.d(TAG, "onAuthCreate");
        setContentView(R.layout.activity_navbar);
        webView = findViewById(R.id.mainWebView);
        webView.setAllowDictation(false);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Locked closed, so the drawer cannot be opened by swiping.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        int playServicesStatus = StaffManagerUtils.playServicesAvailability();
        this.isDeviceInfoPushed = false;
        // Both flags are set before the first load, so that its page finish pushes device info.
        this.isLoadingWebView = true;
        webView.loadUrl(getBaseUrl());

        // Runs asynchronously, so the page may finish before the token arrives.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        Logger.d(TAG, "onComplete");
                        if (!task.isSuccessful()) {
                            Logger.e(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get the token
                        token = task.getResult();
                        Log.d(TAG, "RegisteredToken is: " + token);

                        if (token != null ){
                            // Completes the application's token future, which
                            // deviceInfoAppReceiver waits on.
                            StaffManagerApplication.getInstance().setTokenFuture(token);
                        }
                    }
                });
        // Proceeds when the first check returns SUCCESS or a second check returns SERVICE_INVALID;
        // any other code, such as SERVICE_MISSING, leads to the error dialog instead.
        if (playServicesStatus == ConnectionResult.SUCCESS || (StaffManagerUtils.playServicesAvailability() == ConnectionResult.SERVICE_INVALID)) {
            Logger.d(TAG, " Setting the future in onAuthCreate if one of the following conditions are met :");

            // Runs the base handling first, which flags a 408, and then clears the loading flag
            // for any status.
            WebViewListenerBase webViewCallback = new WebViewListenerBase() {
                @Override
                public void onHttpStatusResponse(int httpStatusCode) {
                    super.onHttpStatusResponse(httpStatusCode);
                    isLoadingWebView = false;
                }
            };

            webView.setWebViewListener(webViewCallback);

            // Created here but not attached; onAuthnResume attaches it, and it stays null if the
            // Play Services check failed.
            ionWebViewClient = new IonWebViewClient(StaffManagerActivity.this, webViewCallback)  {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    Logger.d(TAG, "shouldOverrideUrlLoading with url " + url);
                    // Matches "/logout" anywhere in the URL, including in a query string;
                    // returning true stops the WebView from loading it.
                    if (url.contains("/logout")){
                        onLogout();
                        return true;
                    }
                    else if (Uri.parse(getBaseUrl()).getHost().equals(Uri.parse(url).getHost())) {
                        super.shouldOverrideUrlLoading(view, url);
                        return false;
                    } else {
                        Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            // Links to other hosts are handed to another app; if none can open
                            // them, the failure is only logged and the WebView still does not load
                            // them.
                            startActivity(webViewIntent);
                        } catch (ActivityNotFoundException e) {
                            Logger.w(TAG, "No app handles " + url);
                        }
                        return true;
                    }
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    Logger.d(TAG, "onPageFinished with url " + url);
                    if (!isDeviceInfoPushed) {
                        // The token may still be null here, in which case the metadata carries a
                        // null pushToken and no pushTokenType.
                        webView.sendJavaScriptMessage(createDeviceAndAppInfoMessage(token));
                        isDeviceInfoPushed = true;
                    }
                    // Re-reads the activity's current intent after every page finish, so an intent
                    // set by onNewIntent during a load is still handled.
                    handleIntent(getIntent());
                }

                @Override
                public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                    // Connection errors are only logged and skip the base client's error handling;
                    // every other code goes through it.
                    if (errorCode == ERROR_CONNECT) {
                        Logger.w(TAG, "onReceivedError ErrorCode:"+ errorCode + " description: " +description+ " Failing Url: " +failingUrl);
                    } else {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
                }
            };
        } else {
            Logger.d(TAG, "Google Play Services code " + playServicesStatus);
            pushNotificationErrorDialog();
        }
    }

    /**
     * Zeroes the message count before updateBadge, so the badge is refreshed with the cleared
     * count; the stored csmpId is removed only after logout has been requested.
     */
    private void onLogout() {
        StaffManagerNotificationManager.getInstance().removeAllNotifications();
        StaffManagerNotificationManager.NotificationType.MESSAGES.setNotificationCount(0);
        StaffManagerNotificationManager.getInstance().updateBadge();
        IonAuthnApplication.getInstance().getAuthenticationManager().logout(StaffManagerApplication.getInstance().getApplicationContext());
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(StaffManagerApplication.getInstance());
        sharedPreference.edit().remove("csmpId").apply();
    }

    private void pushNotificationErrorDialog() {
        // Not cancelable, so the only way out is OK, which logs out; the message formats the
        // current Play Services status code into its text.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(StaffManagerActivity.this)
                .setCancelable(false)
                .setTitle(getString(com.ixravio.staff.manager.R.string.notification_error_title))
                .setMessage(getString(com.ixravio.staff.manager.R.string.notification_error_message, StaffManagerUtils.playServicesAvailability()))
                .setPositiveButton(getString(com.ixravio.staff.manager.R.string.button_ok), (dialog, which) -> {
                    dialog.dismiss();
                    IonAuthnApplication.getInstance().getAuthenticationManager().logout(StaffManagerApplication.getInstance().getApplicationContext());
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    @Override
    public void onAuthnStart() {
        super.onAuthnStart();
        Logger.d(TAG, "onAuthnStart");
    }


    @Override
	public void onAuthnResume() {
        super.onAuthnResume();
        Logger.d(TAG, "onAuthnResume");

        if (webView != null) {
            // A process-wide static setting, turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            // Reattached on each resume because onPause detaches it.
            webView.setWebViewClient(ionWebViewClient);
            String tenantId = IonAuthnSessionUtils.getTenantId();
            NewRelic.setUserId(IonAuthnSessionUtils.getUser().getUsername());
            NewRelic.setAttribute("tenantId", tenantId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent with intent " + intent.getAction());
        // Stores the new intent so that later onPageFinished calls handle this one rather than the
        // launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        Logger.d(TAG, "Intent received : " +intent.getAction());
        if(intent.getAction() != null && webView != null){
            switch (intent.getAction()){
            }
        }
    }

    private JSMessage createDeviceAndAppInfoMessage(String token) {
        JSMessage message = new JSMessage();
        JsonObject metaData = new JsonObject();

        metaData.addProperty("model", Build.MODEL);
        metaData.addProperty("camCapture", getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
        metaData.addProperty("vendor", Build.MANUFACTURER);
        metaData.addProperty("pushToken", token);
        Logger.d(TAG, "pushToken: " + token);
        // With no token, pushToken is stored as a JSON null and pushTokenType is left out
        // entirely.
        if (token != null) {
            metaData.addProperty("pushTokenType", GCM);
        }
        metaData.addProperty("appVersion", "2.7");
        metaData.addProperty("appID", "com.ixravio.careaware.staff.manager.android");
        // Joins the build serial and ANDROID_ID with "::".
        metaData.addProperty("deviceID", String.format(Locale.getDefault(), "%s::%s", Build.SERIAL, Settings.Secure.getString(StaffManagerApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID)));
        // Tags the metadata so the page can recognise it as the native device-info message.
        metaData.addProperty(ION_CLIENT_METADATA_ACTION, NATIVE_DEVICE_INFO_ACTION);

        message.setMetaData(metaData);

        return message;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        isForeground = true;
        StaffManagerNotificationManager staffManagerNotificationManager = StaffManagerNotificationManager.getInstance();
        if (staffManagerNotificationManager != null) {
            if (staffManagerNotificationManager.getNotificationManager() != null){
                // Clears all shown notifications each time the activity comes to the front.
                staffManagerNotificationManager.getNotificationManager().cancelAll();
            }
        }
        // Messages broadcast while the activity is paused find no receiver here.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, new IntentFilter("com.ixravio.ion.jsMessage.LOGOUT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceInfoAppReceiver, new IntentFilter("com.ixravio.ion.jsMessage.GET_DEVICE_INFO"));
    }

    @Override
    protected void onPause(){
        Logger.d(TAG, "onPause");
        isForeground = false;
        if (webView != null){
            // Detached while paused and reattached in onAuthnResume.
            webView.setWebViewClient(null);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceInfoAppReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.d(TAG, "onStop");
        super.onStop();
        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        isForeground = false;
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
        // Cleared only when it still points to this instance, so a newer instance that registered
        // itself in its own onCreate keeps its reference.
        if (activityInstance == this) {
            activityInstance = null;
        }
        IonAuthnHelper.unRegisterPreLogoutHook(StaffManagerApplication.getInstance().getGlobalLogoutHook());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public Boolean getIsForeground() {
        return isForeground;
    }

    public static StaffManagerActivity getInstance() {
        return activityInstance;
    }
}
