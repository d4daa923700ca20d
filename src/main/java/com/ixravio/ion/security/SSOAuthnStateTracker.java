package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;

import java.net.CookieHandler;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tracks the authentication state of the user from a single sign on authentication perspective.
 */
public final class SSOAuthnStateTracker {
    private static final String TAG = SSOAuthnStateTracker.class.getSimpleName();

    /**
     * Only some paths update this field; onStateChangeReceived changes the application's state
     * alone, so the two can differ.
     */
    private static AuthnState currentAuthnState = AuthnState.AUTH_PENDING;

    static final String INACTIVITY_BROADCAST_PERMISSION = "com.ixravio.ion.INACTIVITY";

    private SSOAuthnStateTracker() {
    }

    /**
     * Keeps the static field and the application's state in step; the field is written first, so a
     * reader of getCurrentAuthnState sees the new value once the application is told.
     */
    public static void setCurrentAuthnState(AuthnState newAuthnState) {
        IonAuthnApplication application = IonAuthnApplication.getInstance();

        currentAuthnState = newAuthnState;
        application.setAuthnState(newAuthnState);
    }

    /**
     * The scheduler that periodically polls the session status.
     */
    static ScheduledExecutorService scheduler;

    /**
     * Periodically call the retrieve session status endpoint after how many seconds (30s).
     */
    private static final int STALE_SESSION_PERIOD = 30;

    /**
     * Starts or stops the periodic retrieval of the session status.
     *
     * @param enable Enables and disables the scheduler for session status retrieval.
     */
    public static void track(boolean enable) {
        // Both branches lock the class, so enabling and disabling cannot race, and a second enable
        // while the scheduler runs is a no-op.
        if (enable) {
            synchronized (SSOAuthnStateTracker.class) {
                if (scheduler == null) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                    // Get the session status periodically.
                    scheduler.scheduleAtFixedRate(SSOAuthnStateTracker::retrieveSessionStatus,
                            STALE_SESSION_PERIOD, STALE_SESSION_PERIOD, TimeUnit.SECONDS);
                }
            }
        } else {
            synchronized (SSOAuthnStateTracker.class) {
                if (scheduler != null) {
                    // Running polls are not interrupted by shutdown; only future executions are
                    // cancelled. A later enable creates a fresh executor.
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
        }
    }

    /**
     * Marks the user as logged in, broadcasts the login state and optionally starts the PIN and biometric wizards.
     *
     * @return True if the pin wizard is involved.
     */
    public static synchronized boolean onUserLogin(boolean startWizards) {
        Logger.d(TAG, "onUserLogin");
        IonAuthnApplication application = IonAuthnApplication.getInstance();
        User user = IonAuthnSessionUtils.getUser();
        ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();
        boolean wizardInvoked = false;
        String tenantId = null;
        if (tenantInfo != null) {
            tenantId = tenantInfo.tenantId;
        }
        // Without both a user and a tenant id the login broadcast cannot be built, so the state
        // stays unchanged and false is returned.
        if (user == null || tenantId == null) {
            Logger.d(TAG, "onUserLogin: user (" + user + ") or tenant (" + tenantId + ") not set, ignoring login");
            return wizardInvoked;
        }

        // The state is set before the broadcast so that receivers reacting to it observe
        // LOGGED_IN.
        currentAuthnState = AuthnState.LOGGED_IN;
        application.setAuthnState(currentAuthnState);

        sendLoginStateBroadcast(application, SharedInactivityReceiver.createAuthIntent(user.getUsername(), user.getOpenId(), tenantId, true));

        SSOActivityTransmitter.onUserActivity();

        // Optionally prompt the user to set up a PIN/Biometric
        if (startWizards && application.getCurrentActivity() != null) {
            IonActivity activity = (IonActivity) application.getCurrentActivity();
            // kick off biometric after pin wizard
            wizardInvoked = PinManager.Factory.get().startPinWizard(activity);
            // The biometric result overwrites the PIN wizard result, so the return value reflects
            // the biometric wizard whenever it runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext()) && BiometricUtils.remindForBiometric()) {
                if (!tenantInfo.isSharedTenant()){
                    wizardInvoked = BiometricManager.Factory.get().startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
                }
            }
        }

        return wizardInvoked;
    }

    /**
     * Both values are read here, before the logout steps below can clear session data.
     */
    public static synchronized void onUserLogout() {
        // use up references early before they might be erased
        onUserLogout(IonAuthnSessionUtils.getTenant(), IonAuthnSessionUtils.getUser());
    }

    public static synchronized void onUserLogout(ProvisionedTenant tenant, User user) {
        Logger.d(TAG, "onUserLogout");
        IonAuthnApplication application = IonAuthnApplication.getInstance();
        // don't allow further requests, since tokens are invalidated
        application.invalidateRequestQueue();
        // Allow logout to succeed even if other logout has started
        SSOAuthzManager.finishLoggingOut();
        // With no tenant or user no logout broadcast can be addressed, so only the session data is
        // cleared and the scheduler is left as it is.
        if (tenant == null || user == null) {
            // this should be a rare case, but cover it in case
            // last session status reported user logged out
            Logger.d(TAG, "onUserLogout: no user logged in!");
            IonSessionUtils.clear(application);
            return;
        }
        currentAuthnState = AuthnState.LOGIN_REQUIRED;
        application.setAuthnState(currentAuthnState);

        sendLoginStateBroadcast(application, SharedInactivityReceiver.createAuthIntent(user.getUsername(), user.getOpenId(), tenant.tenantId, false));

        // This stop does not lock the class, unlike track; it relies on this method's own class
        // lock, which is the same monitor.
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        SSOActivityTransmitter.stopActivityScheduler();
    }

    /**
     * Applies a received login state change to the application and enforces it on the current activity.
     *
     * @param loggedIn is a user logged in
     */
    static void onStateChangeReceived(boolean loggedIn) {

        IonAuthnApplication application = IonAuthnApplication.getInstance();

        if (loggedIn) {
            application.setAuthnState(AuthnState.LOGGED_IN);
        } else {
            application.setAuthnState(AuthnState.LOGIN_REQUIRED);
        }

        // Only activities that can enforce an authentication state are told to do so; other
        // activities pick up the new state later.
        if (application.getCurrentActivity() instanceof IonAuthnActivity) {
            application.getAuthenticationManager().enforceAuthnState((IonAuthnActivity) application.getCurrentActivity());
        }

    }

    /**
     * Retrieves the session status.
     */
    private static void retrieveSessionStatus() {
        // logging out must happen quickly, so avoid triggering session checks that might lock and jeopardize logout!
        if (IonSessionUtils.getLoggingOutToken() != null || SSOAuthzManager.isLoggingOut()) {
            return;
        }

        final IonAuthnApplication application = IonAuthnApplication.getInstance();

        // Check if we have a session ID to call the status with
        // Not really something we really expect to see but just in case we shouldn't call the status endpoint
        // if we don't have a session id.
        boolean haveValidSession = IonAuthnSessionUtils.reloadAuthnResponse(application, true);
        // It's OK to use a global instance of CookieHandler here because CernVolley is the only component
        // that should manage cookies for the application.
        if (CookieHandler.getDefault() == null) {
            CernVolley.initCookies(application);
        }

        // No status call is made without a reloaded session and a session id, since the endpoint
        // needs the id.
        if (haveValidSession && IonSecurityRequestHelper.getSessionId() != null) {
            IonSessionHelper.checkSession(null, new SessionCheckHandler() {
                @Override
                public void onSuccess(Status status) {
                    // Cache the state before this call, in case we need to notify the state enforcer
                    AuthnState previousState = application.getAuthnState();
                    // Set on any successful response, even one with a status that changes nothing.
                    synchCompleted = true;
                    // Interpret the sync status appropriately
                    switch(status){
                        case unlocked:
                            // Don't mess up reauth state
                            if (previousState != AuthnState.REAUTH_REQUIRED) {
                                currentAuthnState = AuthnState.LOGGED_IN;
                                application.setAuthnState(currentAuthnState);
                            }
                            break;
                        case locked:
                            // Don't mess up reauth state
                            if (previousState != AuthnState.REAUTH_REQUIRED &&
                                    previousState != AuthnState.LOGIN_REQUIRED) {
                                currentAuthnState = AuthnState.PIN_REQUIRED;
                                application.setAuthnState(currentAuthnState);
                            }
                            break;
                        case logged_off:
                        case terminated_session:
                        case invalid_session:
                            currentAuthnState = AuthnState.LOGIN_REQUIRED;
                            application.setAuthnState(currentAuthnState);
                            break;
                        default:
                            break;
                    }
                    Activity currentActivity = application.getCurrentActivity();
                    // Compared with the static field, not the application's new state; enforcement
                    // runs only when these differ.
                    if (currentActivity instanceof IonAuthnActivity && (previousState != currentAuthnState)) {
                        // If the state changed from what the activity had expected, ensure that we enforce the expected state in the activity
                        IonAuthnActivity authenticatableActivity = (IonAuthnActivity) currentActivity;
                        application.getAuthenticationManager().enforceAuthnState(authenticatableActivity);
                    }
                }

                @Override
                public boolean onFailure() {
                    Logger.w(TAG, "onFailure() of periodic session status retrieval.");
                    // Failures are only logged; the next scheduled poll retries in 30 seconds.
                    return false;
                }
            });
        }
    }

    /**
     * Send an event that the auth state has changed
     */
    private static void sendLoginStateBroadcast(Context context, Intent intent) {
        // Only receivers holding this permission get the broadcast.
        context.sendBroadcast(intent, SSOAuthnStateTracker.INACTIVITY_BROADCAST_PERMISSION);
    }

    public static AuthnState getCurrentAuthnState() {
        return currentAuthnState;
    }

    /**
     * Written from the polling thread and read elsewhere without synchronization.
     */
    private static boolean synchCompleted = false;

    /**
     * Has the session status endpoint completed synchronization.
     * @return true or false to indicate whether a synch request has completed
     */
    public static boolean hasSynchCompleted() {
        return  synchCompleted;
    }

    /**
     * Method to indicate that a synchronization has completed.
     */
    public static void synchCompleted() {
        synchCompleted = true;
    }
}
