/*
 * Tracks the user's authentication state for the app and tells other apps about changes to it
 * through permission-guarded broadcasts. setAuthnState records a new state and starts a worker
 * thread that sends the broadcast, which can carry a token fetched from the server through the
 * shared Volley queue. Receivers set up in setupAuthentication react to provisioning changes and
 * to the app moving between background and foreground; while the app is in the background, a
 * second receiver lowers the local state when another app reports a logout. In debug mock mode, a
 * user and tenant are loaded from recorded traffic files instead of a real session.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.ResponseRecord;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A customized {@link IonApplication} that includes settings for authenticated application users.
 */
public class IonAuthnApplication extends IonApplication {
    /**
     * Log tag, which is the simple class name.
     */
    private static final String TAG = IonAuthnApplication.class.getSimpleName();

    /**
     * A broadcast version param.
     */
    public static final String AUTHN_BROADCAST_VERSION = "2.0";
    /**
     * Extra keys for the SSO state broadcast built in sendSSOBroadcast; receivers read user,
     * tenant, region, realm, session id and token from these.
     */
    public static final String AUTHN_BROADCAST_VERSION_EXTRA =
            "com.ixravio.ion.session.AUTH_BROADCAST_VERSION_EXTRA";
    public static final String USER_NAME_EXTRA = "com.ixravio.ion.session.USER_NAME";
    public static final String PRINCIPAL_KEY_EXTRA = "com.ixravio.ion.session.PRINCIPAL_KEY";
    public static final String TENANT_ID_EXTRA = "com.ixravio.ion.session.TENANT_ID";
    public static final String REALM_KEY_EXTRA = "com.ixravio.ion.session.REALM_KEY";
    public static final String REGION_ID_EXTRA = "com.ixravio.ion.session.REGION_ID";
    public static final String SESSION_ID_EXTRA = "com.ixravio.ion.session.SESSION_ID";
    public static final String SESSION_CAT_EXTRA = "com.ixravio.ion.session.SESSION_CAT";
    /** Relative path of the endpoint that returns the CAT. */
    private static final String RETRIEVE_CAT_URL = "api/v2/authn/retrieve_cat";
    /**
     * How long, in milliseconds, getAccessToken waits for the token future: 30000 ms is 30
     * seconds.
     */
    private static final long DEFAULT_CAT_TIMEOUT = 30000;
    /**
     * Last known state. It is null until getAuthnState restores it or a state is set, and
     * isLoggedInState reads it without restoring.
     */
    protected AuthnState currentAuthnState;
    /**
     * Token request started ahead of time by storeAccessToken. getAccessToken consumes it and sets
     * it back to null, so each stored request is used at most once. It is volatile because a
     * worker thread writes it and the broadcast thread reads it.
     */
    static volatile Future<String> storedCATFuture;
    /**
     * Debug-only base URL override, filled in setupAuthentication. When it is non-null it takes
     * precedence over the region URL in getBaseUrl.
     */
    String customBaseUrl;
    AuthenticationManager authenticationManager;
    ConfigurationManager configurationManager;
    /**
     * Set by backgroundLogoutReceiver when another app's logout ends this app's session. No code
     * in this class sets it back to false.
     */
    public static boolean backgroundLogoutOccurred = false;
    /**
     * Root folder of the recorded traffic that setMockUser reads. It is set only in debug builds
     * or through setRecordsDirectory.
     */
    private String recordsDirectory;

    /**
     * Supplies the authentication-aware lifecycle callbacks in place of the base ones.
     */
    @Override
    protected IonActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new IonAuthnActivityLifecycleCallbacks(this);
    }

    @Override
    public void onCreate() {
        // Clearing the state after base setup makes the first getAuthnState call restore it from
        // cache and server.
        super.onCreate();
        currentAuthnState = null;
    }

    /**
     * Launches no activity. It builds an OK result whose REQUEST_CODE extra is 203 and hands it
     * straight to the activity's result handler. The cast throws ClassCastException if the
     * activity is not an IonAuthnActivity.
     */
    public void startReauthentication(IonActivity activity, String contextId) {
        IonAuthnActivity authnActivity = (IonAuthnActivity) activity;
        Intent reauthIntent = new Intent();
        reauthIntent.putExtra("REQUEST_CODE", 203);
        authnActivity.onActivityWithResult(new ActivityResult(Activity.RESULT_OK, reauthIntent));
    }

    /**
     * @return The instance of the application-level singleton.
     */
    public static IonAuthnApplication getInstance() {
        // Casts the base singleton, so it relies on the running Application being this class or a
        // subclass.
        return (IonAuthnApplication) IonApplication.getInstance();
    }

    @Override
    public String getBaseUrl() {
        // A debug override wins. Otherwise the URL for the provisioned region is used.
        if (customBaseUrl != null) {
            return customBaseUrl;
        }
        return IonSecurityRequestHelper.getRegionUrl();
    }

    /**
     * Retrieves the queue used to send network requests.
     *
     * @return The singleton-esque network request queue.
     */
    public synchronized RequestQueue getQueue() {
        // Builds the queue lazily. Because of the lock, two threads that call this together still
        // share one queue.
        if (queue == null) {
            queue = initializeRequestQueue();
        }
        return queue;
    }

    /**
     * Sets the application-level {@link AuthnState} (can be null if unset) used by the application UI and various application lifecycle and functional components.
     * <B>PENDING</B> state is to disable various activities of the app that should not be gestured until authentication state is known.
     *
     * @param nextState the state to move to
     */
    public void setAuthnState(AuthnState nextState) {
        // LOGGED_IN is refused while the session has no user, so neither the state nor the
        // broadcast can claim a login without one. Other states pass this check whatever the user
        // is.
        Logger.d(TAG, "setAuthnState - nextState = " + nextState);
        if (IonAuthnSessionUtils.getUser() == null && nextState == AuthnState.LOGGED_IN) {
            Logger.e(TAG, "Not broadcasting LOGGED_IN because user is null - authnResponse is "
                    + IonAuthnSessionUtils.getAuthnResponse()
                    + " and current state is " + currentAuthnState);
            return;
        }
        // AUTH_PENDING raises only the pending flag and leaves currentAuthnState alone. Any later
        // non-pending state clears the flag, stores the state and broadcasts the previous and new
        // values.
        if (nextState == AuthnState.AUTH_PENDING) {
            isSSOAuthnStatePending = true;
        } else {
            isSSOAuthnStatePending = false;
            AuthnState previousState = currentAuthnState;
            currentAuthnState = nextState;
            sendSSOBroadcastAsync(previousState, nextState);
        }
    }

    /**
     * On first call, restores the current user's {@link AuthnState} and returns it.
     * <p>
     * The authn state may be updated via a broadcast originating elsewhere in this app or
     * originating from another mobile application.
     *
     * @return The current AuthnState or <B>AUTH_PENDING</B> if an authentication state change is pending
     */
    public synchronized AuthnState getAuthnState() {
        // While a change is pending, callers see AUTH_PENDING and no restore is attempted.
        if (isSSOAuthnStatePending) {
            return AuthnState.AUTH_PENDING;
        } else {
            // On the first call, or after the state was cleared, the state is restored by checking
            // both the local cache and the server.
            if (currentAuthnState == null) {
                currentAuthnState = restoreAuthentication(/*checkCache*/true,/*checkServer*/true);
            }
            return currentAuthnState;
        }
    }

    /**
     * @return Boolean denoting whether the current device is a Federal device.
     */
    public boolean isFederalDevice() {
        // Delegates to the lazily created configuration manager.
        return getConfigurationManager().isFederalDevice();
    }

    /**
     * Sends an SSO broadcast to let other applications know your state.  This should be called after
     * the applications authnState has already been changed and {@link IonAuthnApplication#currentAuthnState} and nextState
     * should be equal.
     * @param previousState previous SSO state
     * @param nextState next SSO state
     */
    public void sendSSOBroadcastAsync(final AuthnState previousState, final AuthnState nextState) {
        Logger.d(TAG, "sendSSOBroadcastAsync()");

        AuthnResponse authResponse;
        ProvisionedTenant tenant;
        // At logout the live session response may already be cleared. In that case the response
        // and tenant saved for the logout broadcast are used, so receivers still learn which user
        // and tenant logged out.
        if (nextState == AuthnState.LOGIN_REQUIRED &&
                IonAuthnSessionUtils.getAuthnResponse() == null) {
            authResponse = IonAuthnSessionUtils.getLogoutBroadcastAuthnResponse();
            tenant = IonAuthnSessionUtils.getLogoutBroadcastTenant();
        } else {
            authResponse = IonAuthnSessionUtils.getAuthnResponse();
            tenant = IonAuthnSessionUtils.getTenant();
        }
        // The lambda captures the values read now, not whatever the session holds when the thread
        // runs.
        new Thread(() -> sendSSOBroadcast(previousState, nextState, authResponse, tenant)).start();
    }

    public boolean isApplicationInForeground() {
        // Treated as foreground until the foreground flag has been created.
        if (appInForeground != null) {
            return appInForeground.get();
        }
        return true;
    }

    void sendSSOBroadcast(AuthnState previousState, AuthnState nextState, AuthnResponse response, ProvisionedTenant tenant) {
        // Only the main process broadcasts. Calls from a secondary process return without sending
        // anything.
        if (ProcessUtil.isRemote(this)) {
            return;
        }

        Logger.d(TAG, "sendSSOBroadcast()");
        Logger.d(TAG, "Trying SSO state change from " + previousState + " to " + nextState);
        // A broadcast goes out only when the state really changes, this app is the authenticating
        // one and the first session sync has completed (see IonSessionCheckHandler.onSuccess). The
        // new state must also be LOGGED_IN, LOGIN_REQUIRED or PIN_REQUIRED. For example, LOGGED_IN
        // to LOGGED_IN sends nothing.
        if (nextState != previousState
                && isAuthenticatingApplication
                && SSOAuthnStateTracker.hasSynchCompleted()
                && (nextState == AuthnState.LOGGED_IN
                || nextState == AuthnState.LOGIN_REQUIRED
                || nextState == AuthnState.PIN_REQUIRED)) {

            User user;
            String sessionId;
            // With no response, such as after a logout with nothing saved, the user and session
            // extras are left out.
            if (response != null) {
                sessionId = response.getSessionId();
                user = response.getUser();
            } else {
                sessionId = null;
                user = null;
            }

            Logger.d(TAG, "SSO Login state change from " + previousState + " to " + nextState);
            Intent sendSSOState = new Intent("com.ixravio.ion.security.SSOAuthnState");
            // If the state is not an SSO state, the intent below is still sent, but it carries
            // only its action and no extras.
            if (nextState != null && AuthnState.isSSOAuthnState(nextState)) {
                if (previousState != null) {
                    sendSSOState.putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, previousState.name());
                }
                sendSSOState.putExtra(AUTHN_BROADCAST_VERSION_EXTRA, AUTHN_BROADCAST_VERSION);
                sendSSOState.putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, nextState.name());
                if (user != null) {
                    if (user.getUsername() != null)
                        sendSSOState.putExtra(USER_NAME_EXTRA, user.getUsername());
                    if (user.getGlobalId() != null)
                        sendSSOState.putExtra(PRINCIPAL_KEY_EXTRA, user.getGlobalId());
                }
                if (tenant != null) {
                    if (tenant.tenantId != null)
                        sendSSOState.putExtra(TENANT_ID_EXTRA, tenant.tenantId);
                    if (tenant.regionId != null)
                        sendSSOState.putExtra(REGION_ID_EXTRA, tenant.regionId);
                    if (tenant.idsp != null)
                        sendSSOState.putExtra(REALM_KEY_EXTRA, tenant.idsp);
                }
                if (sessionId != null) {
                    sendSSOState.putExtra(SESSION_ID_EXTRA, sessionId);
                }
                // The sending app's package name identifies the sender to receivers.
                sendSSOState.putExtra("com.ixravio.ion.session.APPLICATION_ID", getPackageName());
                // This may block for up to 30 seconds waiting for the server. When the call comes
                // through sendSSOBroadcastAsync, the wait happens on its worker thread.
                String cat = getAccessToken();
                if (cat != null) {
                    sendSSOState.putExtra(SESSION_CAT_EXTRA, cat);
                }
            }

            Logger.d(TAG, "Sending SSO Broadcast");
            // The same state is sent twice: once as an implicit broadcast, and once as a copy with
            // its own action that is delivered to each matching receiver by component.
            sendImplicitBroadcast(sendSSOState);
            Intent explicitSSOState = new Intent(sendSSOState);
            explicitSSOState.setAction("com.ixravio.ion.security.SSOAuthnStateX");
            sendExplicitBroadcast(explicitSSOState);
        }
    }

    void sendExplicitBroadcast(Intent state) {
        // Finds every receiver registered for the copy's action. API 33 and later use the
        // ResolveInfoFlags overload, and older levels use the int-flags overload.
        List<ResolveInfo> receivers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                getApplicationContext().getPackageManager().queryBroadcastReceivers(
                        state, PackageManager.ResolveInfoFlags.of(0)) :
                getApplicationContext().getPackageManager().queryBroadcastReceivers(state, 0);
        // The same intent is reused, and its component is replaced before each send, so each
        // listed receiver gets its own targeted broadcast. If no receiver is found, nothing is
        // sent.
        for (ResolveInfo r : receivers) {
            state.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
            getApplicationContext().sendBroadcast(state, "com.ixravio.ion.INACTIVITY");
        }
    }

    void sendImplicitBroadcast(Intent state) {
        // Only receivers that hold the named permission are delivered this broadcast.
        getApplicationContext().sendBroadcast(state, "com.ixravio.ion.INACTIVITY");
    }

    public void storeAccessTokenAsync() {
        // Starts the token request early on a worker thread so that a later broadcast can reuse
        // it.
        new Thread(this::storeAccessToken).start();
    }

    void storeAccessToken() {
        // If the state is not LOGGED_IN, retrieveCAT returns null, so any earlier stored future is
        // dropped.
        storedCATFuture = retrieveCAT();
    }

    private String getAccessToken() {
        Future<String> inFlightOrStored;
        // Reuses a stored request when one exists, and otherwise starts a new one. Either way a
        // null future, meaning not logged in, yields a null token.
        if (storedCATFuture == null) {
            inFlightOrStored = retrieveCAT();
        } else {
            inFlightOrStored = storedCATFuture;
        }

        String catString = null;
        if (inFlightOrStored != null) {
            // A timeout, a cancellation after a server error, or an interrupt is caught and
            // reported, and the token stays null.
            try {
                catString = inFlightOrStored.get(DEFAULT_CAT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Logger.d(TAG, "Exception occured retrieving CAT");
                OrionEventReporterFactory.getInstance().reportException(e, null);
            }
        }
        // The stored future is cleared even on failure, so the next call starts a fresh request.
        storedCATFuture = null;
        return catString;
    }

    @SuppressWarnings("UnstableApiUsage")
    Future<String> retrieveCAT() {
        // The future is completed only from the Volley listener below. Outside the LOGGED_IN state
        // no request is made and null is returned.
        final SettableFuture<String> future = SettableFuture.create();
        if (currentAuthnState == AuthnState.LOGGED_IN) {
            // encodedPath replaces whatever path the base URL has with the relative endpoint path,
            // so only the scheme and host of the base URL are kept.
            final CernJsonRequest<JsonObject> request = new CernJsonRequest<JsonObject>(Request.Method.GET,
                    Uri.parse(getBaseUrl()).buildUpon().encodedPath(RETRIEVE_CAT_URL)
                            .build().toString(),
                    new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                        @Override
                        public void onResponse(CernResponse<JsonObject> token) {
                            Logger.d(TAG, "onResponse() of retrieveCAT");
                            // If the reply has no data or no "cat" field, the future is never set.
                            // getAccessToken then waits the full 30 seconds and times out.
                            if (token.data != null) {
                                JsonObject json = token.data;
                                if (json.has("cat")) {
                                    future.set(json.get("cat").getAsString());
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.w(TAG, "onErrorResponse() of retrieveCAT");
                            // Cancelling makes a waiting get throw, so the waiter ends at once
                            // with a null token rather than timing out.
                            future.cancel(true);
                        }
                    }, null, JsonObject.class, this) {
            };
            // Asks the server to accept any content type for this request.
            request.getHeaders().put("Accept", "*/*");
            getQueue().add(request);
            return future;
        }
        return null;
    }

    /**
     * Initializes the request queue singleton. This method is synchronized so that only one queue
     * is created, and it is given the application Context so that its lifecycle is not tied to an
     * {@link Activity}.
     *
     * @return a RequestQueue
     */
    private synchronized RequestQueue initializeRequestQueue() {
        Logger.d(TAG, "initializeRequestQueue");
        // Do not follow redirects.
        HttpURLConnection.setFollowRedirects(false);
        return CernVolley.newRequestQueue(this, null, null);
    }

    /**
     * Invalidates the {@link RequestQueue} in this application; it is recreated on next use.
     */
    public synchronized void invalidateRequestQueue() {
        // Clears the session cookie before dropping the queue, so the rebuilt queue does not reuse
        // the old session.
        CernVolley.clearSessionCookie(this);
        queue = null;
    }

    @Override
    public boolean isMockMode() {
        // Mock mode is a debug setting kept by DebugModeSettingsActivity.
        return DebugModeSettingsActivity.isMockMode(this);
    }

    /**
     * Restores the authentication state, using a mock user in debug mock mode.
     *
     * @param checkCache
     * @param checkServer
     */
    public AuthnState restoreAuthentication(boolean checkCache, boolean checkServer) {
        AuthnState authnState;
        // A debug build in mock mode skips the manager and reports LOGGED_IN after loading the
        // recorded user. If no recorded user is found, the state is still LOGGED_IN but the
        // session has no user.
        if (isDebug && isMockMode()) {
            Logger.d(TAG, "restoreAuthentication: debug and mock mode");
            setMockUser();
            authnState = AuthnState.LOGGED_IN;
        } else {
            // Otherwise the authentication manager decides the state, using the cache and the
            // server as the flags allow.
            authnState = getAuthenticationManager().restoreAuthentication(checkCache, checkServer);
        }

        return authnState;
    }

    @Override
    protected void reset() {
        super.reset();
    }

    @Override
    protected void setupAuthentication() {
        // The provisioning and background-state receivers are registered only in the main process.
        if (!ProcessUtil.isRemote(this)) {

            ContextCompat.registerReceiver(
                    this,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // This is a one-shot skip flag. The first provisioning broadcast after
                            // it is raised is ignored and the flag is lowered, and later
                            // broadcasts are handled.
                            if (ProvisionedTenantStore.ignoreProvisionBroadcast) {
                                ProvisionedTenantStore.ignoreProvisionBroadcast =
                                        false;
                            } else {
                                // The region URL and environment flag come from the broadcast, and
                                // the environment defaults to true when the extra is absent.
                                final String baseUrl = intent.getStringExtra("REGION_EXTRA");
                                boolean environment = intent.getBooleanExtra("ENVIRONMENT_EXTRA", true);
                                DeviceStorageUtil.retrieveRegionalDeviceStorageFromService(new DeviceStorageUtil.DeviceStorageListener() {
                                    @Override
                                    public void onComplete(boolean isSuccessful) {
                                        // Returns to the main activity after the retrieval only if
                                        // the app is in front and not in LOGGED_IN, PIN_REQUIRED
                                        // or REAUTH_REQUIRED. It checks the raw field and does not
                                        // restore the state.
                                        if (IonAuthnApplication.this.appInForeground.get() && currentAuthnState != AuthnState.LOGGED_IN && currentAuthnState != AuthnState.PIN_REQUIRED && currentAuthnState != AuthnState.REAUTH_REQUIRED) {
                                            Logger.d(TAG, "Launching main activity from device information retrieval completion");
                                            IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext());
                                        }
                                    }

                                    @Override
                                    public void alreadyInProgress() {
                                        Logger.i(TAG, "Region retrieval of data map already in progress");
                                    }
                                }, environment, baseUrl);
                            }
                        }
                    }, new IntentFilter(ProvisionedTenantStore.PROVISIONS_CHANGED_ACTION),
                    "com.ixravio.ion.INACTIVITY",
                    null,
                    ContextCompat.RECEIVER_EXPORTED
            );

            // A local broadcast reports the app moving to background or foreground, and
            // appStateChangeReceiver manages backgroundLogoutReceiver in response.
            LocalBroadcastManager.getInstance(this).registerReceiver(appStateChangeReceiver, new IntentFilter("com.ixravio.ion.security.action.APP_IN_BACKGROUND"));
        }

        // Debug builds add a settings shortcut, apply the base URL and ADB logging settings, and
        // locate the recorded traffic used by mock mode.
        if (isDebug) {
            createShortcut();
            customBaseUrl = DebugModeSettingsActivity.getConfiguredBaseUrl(this);
            DebugModeSettingsActivity.configureLogADB(this);
            recordsDirectory = getConfiguredRecordingDirectory();
            if (isMockMode()) {
                setMockUser();
                // In mock mode a logout broadcast reloads the recorded user right away, so the
                // session has a user again after a logout.
                ContextCompat.registerReceiver(this, new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (AuthnState.isLogout(intent)) {
                                    setMockUser();
                                }
                            }
                        }, new IntentFilter("com.ixravio.ion.security.AuthnState"), ContextCompat.RECEIVER_EXPORTED
                );
            }
        }
    }

    public AuthenticationManager getAuthenticationManager() {
        // Created lazily and kept until resetSSOState clears it.
        if (authenticationManager == null) {
            authenticationManager = new SSOAuthenticationManager(this);
        }

        return authenticationManager;
    }

    public ConfigurationManager getConfigurationManager() {
        // Created once on first use and cached after that.
        if (configurationManager == null) {
            configurationManager = new ConfigurationManagerImpl(getInstance());
        }

        return configurationManager;
    }

    @Override
    public void onTerminate() {
        // Outside mock debug mode the background receiver may still be registered. If it is not,
        // the platform throws IllegalArgumentException, which is logged and reported here.
        if (!(isDebug && isMockMode())) {
            try {
                unregisterReceiver(backgroundLogoutReceiver);
            } catch(IllegalArgumentException illegalArgumentException) {
                Logger.i(TAG, "Unregister of the logout background receiver failed.");
                OrionEventReporterFactory.getInstance().reportException(illegalArgumentException, null);
            }
        }
        super.onTerminate();
    }

    public static boolean isLoggedInState(){
        // Reads the field directly, so the result is false until a state has been restored or set.
        // PIN_REQUIRED and REAUTH_REQUIRED count as logged in because the session still exists.
        final AuthnState state = getInstance().currentAuthnState;
        return state == AuthnState.LOGGED_IN ||
                state == AuthnState.PIN_REQUIRED ||
                state == AuthnState.REAUTH_REQUIRED;
    }

    public static boolean getSSOBuildFlag(){
        // Reads the build setting as text. Only "true", in any case, gives true, and a missing
        // value gives false.
        return Boolean.parseBoolean(IonApplication.getInstance().getBuildSettings().getValue("useSSOAuthentication"));
    }

    @SuppressWarnings("unused")
    @Nonnull
    @Override
    public JsonObject getFrameworkJSCapabilities() {
        // The result has the form {"capabilities": {...}, "headers": {...}}. The base
        // capabilities, or an empty object when there are none, gain four authentication flags.
        JsonObject framework = super.getFrameworkJSCapabilities();
        JsonObject rootFramework = new JsonObject();
        if (framework == null) {
            framework = new JsonObject();
        }

        framework.add("authentication", new JsonPrimitive(true));
        framework.add("authentication.logout", new JsonPrimitive(true));
        framework.add("authentication.showSecuritySettings", new JsonPrimitive(true));
        framework.add("authentication.lock", new JsonPrimitive(true));

        rootFramework.add("capabilities", framework);

        // The common request headers are copied for the JavaScript side. A missing app version
        // becomes an empty string.
        final HashMap<String, String> headers = CernRequest.commonHeaders(getApplicationContext());
        JsonObject headersRaw = new JsonObject();
        headersRaw.add("Ixravio-App-Build", new JsonPrimitive(headers.get("Ixravio-App-Build")));
        headersRaw.add("Ixravio-App-ID", new JsonPrimitive(headers.get("Ixravio-App-ID")));
        headersRaw.add("Ixravio-App-Name", new JsonPrimitive(headers.get("Ixravio-App-Name")));
        headersRaw.add("Ixravio-Device-Model", new JsonPrimitive(headers.get("Ixravio-Device-Model")));
        headersRaw.add("Ixravio-Device-OS", new JsonPrimitive(headers.get("Ixravio-Device-OS")));
        headersRaw.add("Ixravio-Time-Zone", new JsonPrimitive(headers.get("Ixravio-Time-Zone")));
        String version = headers.get("Ixravio-App-Version");
        headersRaw.add("Ixravio-App-Version", new JsonPrimitive(version == null ? "" : version));

        final Map<String, String> securityHeaders = IonSecurityRequestHelper.getSecurityHeaders();
        // Device, tenant and user security headers are added only when present. The client id is
        // always the fixed value "Android-1.0.0".
        if (securityHeaders.get("IXRAVIO-DEVICE-ID") != null) {
            headersRaw.add(
                    "IXRAVIO-DEVICE-ID",
                    new JsonPrimitive(securityHeaders.get("IXRAVIO-DEVICE-ID")));
        }
        headersRaw.add("IXRAVIO-CLIENT-ID",
                new JsonPrimitive("Android-1.0.0"));

        if (securityHeaders.get("Ixravio-Tenant-Key") != null) {
            headersRaw.add(
                    "Ixravio-Tenant-Key",
                    new JsonPrimitive(securityHeaders.get("Ixravio-Tenant-Key")));
        }
        if (securityHeaders.get("Ixravio-User-Name") != null) {
            headersRaw.add(
                    "Ixravio-User-Name",
                    new JsonPrimitive(securityHeaders.get("Ixravio-User-Name")));
        }

        rootFramework.add("headers", headersRaw);
        return rootFramework;
    }

    private void createShortcut() {
        Logger.d(TAG, "createShortcut");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs only once per install. The first-run flag is turned off before the shortcut is
        // made, so it is not retried even if the shortcut manager is missing.
        boolean isFirstRun = prefs.getBoolean("ixravio_preference_first_run", true);
        if (!isFirstRun) {
            return;
        }
        prefs.edit().putBoolean("ixravio_preference_first_run", false).apply();

        ShortcutManager shortcutManager = getApplicationContext().getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            Logger.d(TAG, "shortcutManager is null");
            return;
        }
        // remove all of our shortcuts
        shortcutManager.removeAllDynamicShortcuts();

        // The shortcut is added only where pinned shortcuts are supported, and it opens
        // DebugModeSettingsActivity.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            Intent shortcutIntent = new Intent(getApplicationContext(), DebugModeSettingsActivity.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);

            ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(getApplicationContext(), "debugSettings");
            ShortcutInfo shortcutInfo = shortcutBuilder.setShortLabel("Debug Settings")
                    .setLongLabel("Settings for Debugging")
                    .setIcon(Icon.createWithResource(getApplicationContext(), com.ixravio.ion.ui.R.drawable.ixravio_logo_cropped))
                    .setIntent(shortcutIntent)
                    .build();

            shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
        } else {
            Logger.d(TAG, "Shortcuts not supported");
        }
    }

    /**
     * Handles the local background/foreground broadcast. It decides whether this app should listen
     * for other apps' logouts, and it tells the SSO tracker whether to follow state.
     */
    final BroadcastReceiver appStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "App background state broadcast received with Intent :" + intent.getAction());
            // A missing extra is read as foreground.
            boolean isAppInBackground = intent.getBooleanExtra("com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND", Boolean.FALSE);
            Logger.d(TAG, "App state has changed to : " + (isAppInBackground ? "APP_IN_BACKGROUND" : "APP_IN_FOREGROUND"));
            IonApplication app = IonApplication.getInstance();

            // Reading the state here can trigger a restore on the first call, and a pending change
            // counts as whatever isSessionCreatedState says about AUTH_PENDING.
            AuthnState state = getAuthnState();
            boolean isSessionInProgress = AuthnState.isSessionCreatedState(state);
            // In the background, tracking is switched off and the logout listener is registered,
            // but only in the main process and only while a session exists.
            if (isAppInBackground) {
                SSOAuthnStateTracker.track(false);
                // register receiver
                // the background logout receiver should only be registered in the host app's process
                if (!ProcessUtil.isRemote(app) && isSessionInProgress) {
                    Logger.d(TAG, "Registering background logout receiver");
                    ContextCompat.registerReceiver(app, backgroundLogoutReceiver,
                            new IntentFilter("com.ixravio.ion.security.SSOAuthnState"), "com.ixravio.ion.INACTIVITY",
                            null, ContextCompat.RECEIVER_EXPORTED);
                }
            } else {
                // In the foreground, tracking resumes if a session exists, and the listener is
                // always removed. If it was never registered, the platform throws
                // IllegalArgumentException, which is caught and reported.
                if (isSessionInProgress) {
                    SSOAuthnStateTracker.track(true);
                }
                try {
                    Logger.d(TAG, "Unregistering background logout receiver");
                    app.unregisterReceiver(backgroundLogoutReceiver);
                } catch (IllegalArgumentException illegalArgumentException) {
                    Logger.i(TAG, "Unregister of the logout background receiver failed.");
                    OrionEventReporterFactory.getInstance().reportException(illegalArgumentException, null);
                }

            }
        }
    };

    /**
     * Catches a logout broadcast from another app while this app is in the background.
     */
    final BroadcastReceiver backgroundLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // since the receiver gets registered in the host app only
            // this check can be more strict
            if (!ProcessUtil.isRemote(context)) {
                AuthnState intentState = AuthnState.getCurrent(intent);
                AuthnState appState = getAuthnState();
                Logger.d(TAG, "Background logout caught by "
                        + IonAuthnApplication.getInstance().getPackageName()
                        + " broadcasted current state=" + intentState + " this app's current state=" + appState);

                // Acts only when the broadcast state has no session and this app still has one.
                // Two apps that agree, or a login elsewhere, change nothing here.
                if (
                        (!AuthnState.isSessionCreatedState(intentState))
                        && AuthnState.isSessionCreatedState(appState))
                {
                    Logger.d(TAG, "Background logout caught by "
                            + IonAuthnApplication.getInstance().getPackageName());

                    backgroundLogoutOccurred = true;
                    // Assigns the field directly instead of calling setAuthnState, so no SSO
                    // broadcast is sent back out and the pending flag is untouched.
                    currentAuthnState = AuthnState.LOGIN_REQUIRED;
                }

            }
        }

    };

    /**
     * Points mock mode at another recording folder. Dropping the queue makes the next getQueue
     * build a new one, and the recorded user is reloaded from the new folder.
     */
    public void setRecordsDirectory(final String recordsDirectory) {
        this.recordsDirectory = recordsDirectory;
        queue = null;
        setMockUser();
    }

    /**
     * Loads a mock session from the recordings in two steps. First the tenant key is read from a
     * request record under authn/session. Then the first reply under
     * authn/<tenant>/session_complete becomes the session response. Any exception stops the search
     * with a warning, and nothing found also logs a warning.
     */
    private void setMockUser() {
        try {
            String mockTenantId = null;
            // With the default directory this is ".../IxravioTraffic//authn/session"; the doubled
            // slash comes from the trailing slash added in getConfiguredRecordingDirectory.
            File authnDir = new File(recordsDirectory + "/authn/session");
            if (authnDir.exists()) {
                Gson gson = new Gson();
                // Find a sample mock user
                File[] recordFiles = authnDir.listFiles();
                if (recordFiles != null) {
                    for (File file : recordFiles) {
                        String fileName = file.getName();
                        // Picks the first listed file whose name starts with "GET" and is neither
                        // a reply nor a request file. File.listFiles gives no ordering guarantee,
                        // so with several such files the choice can vary.
                        if (fileName.startsWith("GET")
                                && !fileName.contains(".reply")
                                && !fileName.contains(".request")) {
                            try (JsonReader reader = new JsonReader(new FileReader(file))) {
                                ResponseRecord authnRecord = gson.fromJson(reader, ResponseRecord.class);
                                // The tenant key comes from the recorded request headers and names
                                // the folder searched next.
                                mockTenantId = authnRecord.requestHeaders.get("Ixravio-Tenant-Key");
                            }
                            // Stops after the first match even if its header is missing, in which
                            // case no session is searched for.
                            break;
                        }
                    }
                }
                if (mockTenantId != null) {
                    // Find the sample user's auth session
                    authnDir = new File(recordsDirectory + "/authn/" + mockTenantId + "/session_complete");
                    boolean foundSession = false;
                    File[] sessionFiles = authnDir.listFiles();
                    if (sessionFiles != null) {
                        for (File sessionFile : sessionFiles) {
                            String sessionFileName = sessionFile.getName();
                            // The first file with ".reply" in its name is parsed as the session
                            // response and stored with a tenant that has only an id and the
                            // display name "Mock".
                            if (sessionFileName.contains(".reply")) {
                                try (JsonReader reader = new JsonReader(new FileReader(sessionFile))) {
                                    AuthnResponse authnResponse = gson.fromJson(reader, AuthnResponse.class);
                                    IonAuthnSessionUtils.setAuthnResponse(this,
                                            authnResponse);
                                }

                                ProvisionedTenant mockTenant = new ProvisionedTenant();
                                mockTenant.tenantId = mockTenantId;
                                mockTenant.tenantDisplay = "Mock";
                                IonAuthnSessionUtils.setTenant(mockTenant);

                                foundSession = true;
                                break;
                            }
                        }
                    }
                    if (foundSession) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "Could not set user from file. No user will be in the session", e);
            return;
        }
        Logger.w(TAG, "Could not set user from file. No user will be in the session");
    }

    /**
     * Builds the recordings path on external storage from a preference, with "IxravioTraffic" as
     * the default folder name. The result always ends with a slash.
     */
    private String getConfiguredRecordingDirectory() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String configuredDirectory = prefs.getString(
                "transactions_directory_key",
                "IxravioTraffic");

        return Environment.getExternalStorageDirectory() + "/" + configuredDirectory + "/";
    }

    public String getCustomBaseUrl() {
        return customBaseUrl;
    }

    /**
     * Drops the manager so that the next getAuthenticationManager call builds a new
     * SSOAuthenticationManager.
     */
    public void resetSSOState() {
        authenticationManager = null;
    }

    /**
     * Session-check callbacks tied to this application. Both outcomes hide any progress dialog on
     * the current IonActivity.
     */
    private static class IonSessionCheckHandler implements SessionCheckHandler {
        private final IonAuthnApplication ionApplication;

        private IonSessionCheckHandler(IonAuthnApplication ionApplication) {
            this.ionApplication = ionApplication;
        }

        @Override
        public void onSuccess(Status status) {
            // Marking the sync complete allows sendSSOBroadcast to send state changes from this
            // point on.
            SSOAuthnStateTracker.synchCompleted();
            Activity activity = ionApplication.getCurrentActivity();
            if (activity instanceof IonActivity) {
                IonActivity ionActivity = (IonActivity) activity;
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
                // After a successful check, the unlock flow starts on the activity that is in
                // front. If that activity is not an IonActivity, nothing more happens.
                ionApplication.getAuthenticationManager()
                        .startUnlock(ionActivity);
            }
        }

        @Override
        public boolean onFailure() {
            Activity activity = ionApplication.getCurrentActivity();
            if (activity instanceof IonActivity) {
                IonActivity ionActivity = (IonActivity) activity;
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
            }

            // Always returns false after hiding the dialog.
            return false;
        }
    }
}
