package com.ixravio.ion.security;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Encryption;
import com.ixravio.ion.util.EncryptionException;
import com.ixravio.ion.util.EncryptionHelper;
import com.ixravio.ion.util.PRNGFixes;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Base Application class.
 */
public abstract class IonApplication extends MultiDexApplication {

    private static final String TAG = IonApplication.class.getSimpleName();

    private static IonApplication instance;
    protected boolean isDebug;
    protected boolean isLocalAuthenticatingApplication;
    protected boolean isAuthenticatingApplication;

    /**
     * Stores a flag that indicates whether the SSO Authentication state callback is pending or not.
     */
    protected boolean isSSOAuthnStatePending = false;

    protected BuildSettings buildSettings;
    protected RequestQueue queue;

    protected Encryption encryption;

    WeakReference<Activity> currentWeakActivity;

    public static final String ACTION_APP_IN_BACKGROUND = "com.ixravio.ion.security.action.APP_IN_BACKGROUND";

    public static final String EXTRA_IS_APP_IN_BACKGROUND =
            "com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND";

    /**
     * Static variable to determine if an activity has been displayed.
     */
    static boolean appDisplayed = false;

    /**
     * Boolean flag that tracks if the app is in the foreground or background. False if the app is in the background, true if in the foreground.
     */
    protected final AtomicBoolean appInForeground = new AtomicBoolean(false);

    @Nonnull
    public JsonObject getFrameworkJSCapabilities() {
        return new JsonObject();
    }

    @Nonnull
    public HashMap<String, Boolean> getApplicationJSCapabilities() {
        return new HashMap<>();
    }

    /**
     * Gets a previously configured encryption.
     *
     * @return The configured encryption.
     */
    public synchronized Encryption getEncryption() {
        // Built lazily on first use and cached; reset() clears it so the next call rebuilds it
        // from the stored salts and seed.
        if (encryption == null) {
            Logger.d(TAG, "Setting up encryption");
            try {
                byte[] hmacSalt = EncryptionHelper.getSalt("hmacsalt", this);
                byte[] encryptionSalt = EncryptionHelper.getSalt("salt", this);
                String passwordSeed = EncryptionHelper.getSecureString("passwordseed", this);
                // Any EncryptionException becomes an unchecked exception, so a caller never
                // receives a null Encryption from this method.
                encryption = new Encryption(encryptionSalt, hmacSalt, passwordSeed.toCharArray());
            } catch (EncryptionException e) {
                //If this happens the app cannot continue.
                throw new RuntimeException("Failed to create app encryption", e);
            }
        }

        return encryption;
    }

    /**
     * Gets the currently open activity.
     *
     * @return Reference to the currently open activity.
     */
    public Activity getCurrentActivity() {
        // The activity is held weakly, so this returns null once the activity has been collected,
        // as well as before any activity is tracked.
        return null == currentWeakActivity ? null : currentWeakActivity.get();
    }

    public abstract String getBaseUrl();

    /**
     * Obtains the IonRequestQueue to use for all requests.
     *
     * @return the IonRequestQueue.
     */
    public synchronized RequestQueue getQueue() {
        return queue;
    }

    /**
     * Sets the IonRequestQueue to use for all requests.
     *
     * @param queue The queue we are going to use.
     */
    synchronized void setQueue(RequestQueue queue) {
        this.queue = queue;
    }

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();

        //start the log process asap
        OrionEventReporterFactory.getInstance().reportEvent("APP_WILL_LAUNCH", "GENERAL", null);

        Logger.d(TAG, "Starting application");
        // The instance is published before anything below runs, because the build setting reads
        // just after it go through getInstance().
        instance = this;
        // Runs before buildSettings is created, so an override of reset() must not rely on build
        // settings being present.
        reset();
        try {
            // Any failure here, including an Error, aborts startup instead of continuing without
            // the PRNG fixes.
            PRNGFixes.apply();
        } catch (Throwable t) {
            throw new RuntimeException("Error installing", t);
        }

        buildSettings = new BuildSettings(this);
        String debugSettingValue = IonApplication.getInstance().getBuildSettings().getValue("enableDebugSettings");
        String localAuthenticationApp = IonApplication.getInstance().getBuildSettings().getValue("localAuthenticationApp");
        // A missing value or any text other than "true" (case-insensitive) leaves the flag false.
        isDebug = (null != debugSettingValue) && (Boolean.parseBoolean(debugSettingValue));
        isLocalAuthenticatingApplication = (null != localAuthenticationApp) && (Boolean.parseBoolean(localAuthenticationApp));

        boolean isRemoteProcess = ProcessUtil.isRemote(this);

        // Give each process its own WebView data directory suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Each process gets a suffix from its own process name, so a main and a remote process
            // never share one WebView data directory, and a restarted process finds its own again.
            // This must be set before any WebView is created in the process.
            WebView.setDataDirectorySuffix(Application.getProcessName());
        }

        // Remote debugging of WebViews is only turned on in the main process of a debug build.
        if (isDebug && !isRemoteProcess) {

            //Allows you to debug the webviews on the device with chrome for remote debug.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Called after isDebug and isLocalAuthenticatingApplication are set, so subclasses can
        // read both here.
        setupAuthentication();

        // Only the main process is marked as taking part in authentication and reports the start
        // event, so a launch is counted once per app rather than once per process.
        if (!isRemoteProcess) {
            isAuthenticatingApplication = true;
            //only report start app on a single process so we do not double count
            OrionEventReporterFactory.getInstance().reportEvent("START_APPLICATION", "GENERAL", null);
        }

        // Registered last, so lifecycle callbacks never see a half-initialised application.
        registerActivityLifecycleCallbacks(getLifecycleCallbacks());
    }

    protected IonActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new IonActivityLifecycleCallbacks(this);
    }

    @CallSuper
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static IonApplication getInstance() {
        return instance;
    }

    protected abstract void setupAuthentication();

    /**
     * Get handle to current system build settings.
     *
     * @return BuildSettings object
     */
    public BuildSettings getBuildSettings() {
        return buildSettings;
    }

    /**
     * Obtains the isDebug value.
     *
     * @return True if this app is a debug build, false otherwise.
     */
    public boolean isDebugBuild() {
        return isDebug;
    }

    /**
     * Obtains the isLocalAuthenticatingApplication value.
     *
     * @return True if this app is configured to do "local" authentication, False otherwise.
     */
    public boolean isLocalAuthenticatingApplication() {
        return isLocalAuthenticatingApplication;
    }

    /**
     * Obtains the mock mode configuration.
     *
     * @return True if this app is mocking, false otherwise.
     */
    public boolean isMockMode() {
        return false;
    }

    /**
     * Resets all variables that are required.  This is generally used when the application is restarted and requires reinitialization of variables.
     *
     * Subclasses overriding this method should take care to call super first so that this class's encryption is not reset after their own work.
     */
    @CallSuper
    protected void reset() {
        // The queue and encryption are dropped as well, so the next getQueue() returns null until
        // setQueue() is called again.
        currentWeakActivity = null;
        queue = null;
        encryption = null;
    }

    /**
     * Handles an application background state change by broadcasting it.
     *
     * @param appInBackground A boolean flag if application state is transitioning to background or not.
     */
    void handleAppStateChange(boolean appInBackground) {

        // Atomically check if the app is already not in the new state and set it to the new state.
        if (appInForeground.compareAndSet(appInBackground, !appInBackground)) {

            // Broadcast this change.
            Intent intent = new Intent(IonApplication.ACTION_APP_IN_BACKGROUND);
            intent.putExtra(IonApplication.EXTRA_IS_APP_IN_BACKGROUND, appInBackground);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            Logger.d(TAG, "Change in App background state occurred, so broadcasting with appInBackground: " + appInBackground);
        }
    }

    /**
     * Sets the Application's authentication check flag
     *
     * @param isAuthenticatingApplication Boolean, true if this application takes part in authentication.
     */
    public void setIsAuthenticatingApplication(boolean isAuthenticatingApplication) {
        this.isAuthenticatingApplication = isAuthenticatingApplication;
    }
}
