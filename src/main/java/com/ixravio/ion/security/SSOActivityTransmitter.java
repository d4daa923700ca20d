package com.ixravio.ion.security;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Periodically transmits user activity of the authentication session to the server.
 */
public final class SSOActivityTransmitter {

    private static final String TAG = "SSOActivityTransmitter";
    /**
     * User activity is sent out every 30 seconds.
     */
    public static final int TRANSMISSION_PERIOD = 30;

    static final String USER_ACTIVITY_URL    = "/api/v2/authn/session/heartbeat";
    private static final String SESSION_ID_PROPERTY = "session_id";
    private static final String CSRF_PROPERTY       = "csrf_token";
    private static final String ELAPSED_PROPERTY    = "elapsed_time";
    static volatile ScheduledExecutorService scheduler = null;

    /**
     * This is set when the class loads, so the first tick after loading counts as recent activity
     * even before any onUserActivity call.
     */
    private static long lastUserActivity = System.currentTimeMillis();

    // Class only has static state, so it is not instantiable
    private SSOActivityTransmitter() {
        super();
    }

    /**
     * This API need to be called to let the application know that the a user activity has happened in the application
     */
    public static void onUserActivity() {
        lastUserActivity = System.currentTimeMillis();

        // The unlocked check keeps frequent activity calls off the class lock. The synchronized
        // method checks again, so only one scheduler is created.
        if (scheduler == null) {
            scheduleActivityTransmission();
        }
    }


    /**
     * Shuts down the executor service that is used for sending user activity to the server at a fixed interval.
     */
    static synchronized void stopActivityScheduler() {
        if (scheduler != null) {
            scheduler.shutdown();
            // Clearing the field lets the next onUserActivity call start a fresh scheduler after a
            // stop.
            scheduler = null;
        }
    }

    /**
     * Start looping to send user activity
     */
    private static synchronized void scheduleActivityTransmission() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // An initial delay of 0 sends the first heartbeat at once; after that it runs every 30
            // seconds on one background thread.
            scheduler.scheduleAtFixedRate(SSOActivityTransmitter::sendUserActivity, 0, TRANSMISSION_PERIOD,
                    TimeUnit.SECONDS);
        }
    }

    /**
     * This is called by the scheduled transmitter and ends up sending user activity
     * only if last activity happened within the transmit period
     */
    static void sendUserActivity() {
        // A heartbeat is sent only while logged in and only if activity happened within the last
        // period. For example, activity 12,500 ms ago is sent as 12 seconds, while activity 31 s
        // ago sends nothing for that tick.
        long timeElapsed = System.currentTimeMillis() - lastUserActivity;
        if (IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN &&
                timeElapsed <= TRANSMISSION_PERIOD * 1000L) {
            // Integer division truncates toward zero, so 999 ms is reported as 0.
            sendUserActivity(timeElapsed / 1000);
        }
    }

    /**
     * Sends the user activity to the server
     * @param timeElapsed The time elapsed in seconds
     */
    public static void sendUserActivity(long timeElapsed) {
        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        String baseUrl = IonApplication.getInstance().getBaseUrl();
        // Without a session response or base URL the heartbeat is silently skipped; no error is
        // raised.
        if (authnResponse != null && baseUrl != null) {
            // encodedPath replaces any path already in the base URL and keeps its scheme and host.
            Uri userActivityUri = Uri.parse(baseUrl).buildUpon().encodedPath(USER_ACTIVITY_URL).build();
            String userActivityUrl = userActivityUri.toString();

            JsonObject json = new JsonObject();
            json.addProperty(SESSION_ID_PROPERTY, authnResponse.getSessionId());
            json.addProperty(CSRF_PROPERTY, authnResponse.getCsrfToken());
            json.addProperty(ELAPSED_PROPERTY, timeElapsed);

            CernResponseListenerImpl<CernResponse<JsonObject>> listener =
                    new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                        @Override
                        public void onResponse(CernResponse<JsonObject> response) {
                            Logger.d(TAG, "onResponse() of sendUserActivity");

                            JsonObject jsonResponse = response.data;
                            if (jsonResponse != null) {
                                // If unlock_by_secret is absent, null is passed to the unlock mode
                                // setter.
                                String unlockBySecret = null;
                                if (jsonResponse.has("unlock_by_secret")) {
                                    unlockBySecret = jsonResponse.get("unlock_by_secret").getAsString();
                                }
                                // This fallback applies when the server omits the duration field.
                                int duration = 31;
                                if (jsonResponse.has("unlock_by_secret_allowed_duration_seconds")) {
                                    duration =
                                            jsonResponse.get("unlock_by_secret_allowed_duration_seconds")
                                            .getAsInt();
                                }
                                IonAuthnSessionUtils.setShouldShowUnlockMode(unlockBySecret, duration);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures are only logged; the next scheduled tick is the only retry.
                            Logger.w(TAG, "onErrorResponse() of sendUserActivity");
                        }
                    };

            IonApplication ionApplication = IonApplication.getInstance();
            CernJsonRequest<JsonObject> request = new CernJsonRequest<JsonObject>(Request.Method.POST,
                    userActivityUrl, listener, json.toString().getBytes(Charsets.UTF_8), JsonObject.class,
                    ionApplication) {
                @Override
                public String getBodyContentType() {
                    // The body is serialized JSON, so its content type is declared to match.
                    return "application/json";
                }
            };
            request.getHeaders().put("Accept", "*/*");
            ionApplication.getQueue().add(request);
        }
    }
}
