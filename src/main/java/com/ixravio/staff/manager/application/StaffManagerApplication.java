/*
 * Starts the app's services and runs the device's server-side logout when a session ends. onCreate
 * stores the singleton, installs the crash handler, starts New Relic and registers a pre-logout
 * hook with the authentication helper. When the hook fires, it unregisters itself and calls
 * orionLogoutFromStaffManager. Unless login is already required, that method builds a
 * device_terminate URL from the session base URL, gets the push token and queues a JSON POST. It
 * then asks the authentication manager to log out. The token field is shared by the messaging
 * callback, setTokenFuture and the logout path.
 */
package com.ixravio.staff.manager.application;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.staff.manager.R;
import com.ixravio.staff.manager.constants.StaffManagerConstants;
import com.ixravio.staff.manager.utils.StaffManagerExceptionHandler;
import com.ixravio.staff.manager.utils.StaffManagerUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Application class for CareAware Staff Manager
 */
public class StaffManagerApplication extends IonAuthnApplication {

    private static final String TAG = StaffManagerApplication.class.getName();

    /**
     * Cached push token, written by setTokenFuture and by the token task's completion listener;
     * the logout request is only sent while it is non-null.
     */
    private String token;

    /**
     * Completed by setTokenFuture for code that waits on getTokenFuture. A Guava SettableFuture
     * keeps its first value, so later set calls return false while the token field still takes the
     * new value.
     */
    private final SettableFuture<String> tokenFuture = SettableFuture.create();

    /**
     * Runs before the authentication helper logs out; the value it returns goes back to that
     * helper.
     */
    private final Callable<Boolean> globalLogoutHook = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            Log.d(TAG, "globalLogoutHook");
            // The hook removes itself before logging out, so it is invoked once per registration.
            IonAuthnHelper.unRegisterPreLogoutHook(this);
            orionLogoutFromStaffManager();
            return true;
        }
    };

    private static StaffManagerApplication applicationInstance;

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.setLogADB(true);
        // Must be set before the other singletons are built, since they read getInstance to reach
        // the context; getInstance is null until this line.
        applicationInstance = this;

        // The handler saves the previous default handler when it is first constructed here, so
        // crashes are logged and then passed on to it.
        Thread.setDefaultUncaughtExceptionHandler(StaffManagerExceptionHandler.getInstance());

        initializeNewRelicAttributes();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Registered once per process start; it unregisters itself when it fires.
        IonAuthnHelper.registerPreLogoutHook(globalLogoutHook);

    }

    /**
     * Logs out of Staff Manager and sends the device terminate request to Orion
     */
    public void orionLogoutFromStaffManager() {
        // LOGIN_REQUIRED means the logout is already in progress or done, per the log below, so no
        // second terminate request is sent.
        if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {
            // For a base URL ending in "/api/", one of the two slashes is dropped, giving
            // ".../api/device_terminate"; with neither slash present, one is added.
            final String logoutAPI = appendToBaseUrl(IonAuthnApplication.getInstance().getBaseUrl(), "/device_terminate");
            // The identifier has the form "serial::androidId".
            String identifier = String.format(Locale.getDefault(), "%s::%s", Build.SERIAL,
                    Settings.Secure.getString(getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));

            // The hook runs off the main thread, so when no token is known yet it waits for this
            // request before the check below.
            Task<String> tokenTask = FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    Logger.d(TAG, "onComplete");
                    if (!task.isSuccessful()) {
                        Logger.e(TAG, "getInstanceId failed", task.getException());
                        return;
                    }
                    // Runs on the task's callback thread; on failure the token is left unchanged.
                    token = task.getResult();
                }
            });
            // A token already cached by setTokenFuture or an earlier call skips the blocking wait.
            if (token == null) {
                try {
                    // Blocks until the messaging task completes; a failed task raises
                    // ExecutionException, which is logged, and token stays null.
                    token = Tasks.await(tokenTask);
                } catch (ExecutionException | InterruptedException e) {
                    Logger.e(TAG, "getToken failed", e);
                }
            }

            // Without a token, neither the terminate request nor the authentication logout
            // happens.
            if (identifier != null && token != null) {
                byte[] body = buildLogoutJSON(identifier,  "GCM", token);
                sendStaffManagerOrionLogoutRequest(logoutAPI, body);
                // The request only sits in the queue at this point, so the authentication logout
                // starts without waiting for its response.
                IonAuthnApplication.getInstance().getAuthenticationManager().logout(getInstance().getApplicationContext());
            }
        } else {
            Logger.i(TAG, "OrionLogoutFromStaffManager: ignored as logout request is either in progress or completed.");
        }
    }

    /**
     * Terminates the logged in session using CareAware Staff Manager Orion Terminate session API on logout
     * @param orionLogoutUrl Orion Logout API
     * @param body json
     */
    static void sendStaffManagerOrionLogoutRequest(String orionLogoutUrl, byte[] body) {
        // The listener only logs; the outcome of the request does not affect the logout that
        // follows.
        IonJsonRequest<JsonPrimitive> jsonRequest = new IonJsonRequest<JsonPrimitive>("CareAware Staff Manager logout request",
                Request.Method.POST, orionLogoutUrl,
                new CernResponseListener<CernResponse<JsonPrimitive>>() {
                    @Override
                    public void onResponse(CernResponse<JsonPrimitive> response) {
                        Logger.i(TAG, "CareAware Staff Manager logout request received response: " + response.data.toString());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "CareAware Staff Manager in logout request: " + error.toString());
                        // Logs the status code and any JSON error body the server sent.
                        parseNetworkError(error);
                    }

                    @Override
                    public void onNoContent(CernResponse<JsonPrimitive> response) {
                        Logger.i(TAG, "CareAware Staff Manager logout request sent successfully.");
                    }

                    @Override
                    public void onRequestFinished() {
                        Logger.i(TAG, "CareAware Staff Manager logout request finished.");
                    }

                    @Override
                    public void onRequestInterrupted(CernRequest request) {
                        Logger.e(TAG, "CareAware Staff Manager logout request interrupted: " + request.getDescription());
                    }

                    @Override
                    public void onRequestRestarted(CernRequest request) {
                        Logger.w(TAG, "CareAware Staff Manager logout request restarted: " + request.getDescription());
                    }
                }, body, JsonPrimitive.class, getInstance()) {

            // Sends the body as plain JSON.
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Volley sends the request asynchronously from the application's shared queue.
        getInstance().getQueue().add(jsonRequest);
    }

    /**
     * Attempts to parse the data from a network error and logs it.
     *
     * @param networkError The network error to be parsed.
     */
    public static void parseNetworkError(VolleyError networkError) {
        // A timeout or an error with no response body logs nothing here.
        if (networkError.networkResponse != null && networkError.networkResponse.data != null) {
            try {
                Logger.e(TAG, "error code : " + networkError.networkResponse.statusCode);
                // Decoded with the platform default charset, the same one buildLogoutJSON encodes
                // with.
                String data = new String(networkError.networkResponse.data, Charset.defaultCharset());

                if (TextUtils.isEmpty(data)) {
                    Logger.e(TAG, "Network response data is empty.");
                } else {
                    // Malformed text throws JsonParseException. A valid non-object, such as an
                    // array, makes getAsJsonObject throw IllegalStateException. Both are caught
                    // below.
                    JsonElement jsonElement = new JsonParser().parse(data);
                    if (!jsonElement.isJsonNull()) {
                        Logger.e(TAG, jsonElement.getAsJsonObject().entrySet().toString());
                    }

                }
            } catch (JsonParseException | IllegalStateException jpe) {
                Logger.e(TAG, "Could not parse network response data.");
            }
        }
    }

    /**
     * Create a JSON object for logging out
     * @return byte array
     */
    static byte[] buildLogoutJSON(String deviceAlias, String deviceType, String pushToken) {
        // The push token is never written to the log.
        Logger.d(TAG, "Entered buildLogoutJSON with deviceAlias: " + deviceAlias + "deviceType:" + deviceType + "and pushToken: [redacted]");
        JsonObject object = new JsonObject();
        object.addProperty("deviceAlias", deviceAlias);
        object.addProperty("deviceType", deviceType);
        object.addProperty("pushToken", pushToken);

        // Produces, for example,
        // {"deviceAlias":"serial::id","deviceType":"GCM","pushToken":"..."}.
        return new Gson().toJson(object).getBytes(Charset.defaultCharset());
    }

    /**
     * Appends the path to the base URL of the logged in session before making the terminate session request
     * @param baseUrl URL of the logged in session
     * @param encodedPath Orion Logout API
     * @return new URL
     */
    public static String appendToBaseUrl(String baseUrl, String encodedPath) {
        Logger.d(TAG, "Appending Base URL '" + baseUrl + "' to path '" + encodedPath + "'");
        // StaffManagerUtils adds or removes one slash so that base and path meet on exactly one
        // "/".
        return StaffManagerUtils.appendToBaseUrl(baseUrl, encodedPath);
    }

    /**
     * Initialize the new relic tool attributes
     */
    void initializeNewRelicAttributes() {
        // The feature flag is set before start so that network requests are tracked from launch.
        NewRelic.enableFeature(FeatureFlag.NetworkRequests);
        // The agent token comes from a string resource, and crash reporting is enabled.
        NewRelic.withApplicationToken(getString(R.string.new_relic_app_token)).withCrashReportingEnabled(true).start(this);
        NewRelic.setAttribute(StaffManagerConstants.NEW_RELIC_SERIAL_NUMBER, Build.SERIAL);
    }

    /**
     * Set the push token in the settable future instance and in the field the logout hook reads
     * @param pushToken token
     */
    public void setTokenFuture(String pushToken){
        // The field is written before the future, so the logout path sees the newest token even
        // when the future already holds an older one.
        token = pushToken;
        tokenFuture.set(pushToken);
    }


    /**
     * Null until onCreate has run.
     */
    public static StaffManagerApplication getInstance() {
        return applicationInstance;
    }

    /**
     * The same hook instance that onCreate registers, so callers can register or unregister that
     * exact object.
     */
    public Callable<Boolean> getGlobalLogoutHook() {
        return globalLogoutHook;
    }

    public SettableFuture<String> getTokenFuture() {
        return tokenFuture;
    }

}
