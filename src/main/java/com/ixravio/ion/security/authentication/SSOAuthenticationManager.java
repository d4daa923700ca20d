/*
 * Drives SSO authentication for the app: it keeps the authentication state on the application
 * object, runs each activity's authentication lifecycle, checks, locks and unlocks the server
 * session with Volley requests, and sends the user to the unlock, login, re-authentication or
 * onboarding screens. The usual path is runAuthnLifeCycle, then enforceSecurity, which sets a
 * local state from validateSession, starts an asynchronous session check and calls
 * enforceAuthnState both at once and again from the check's callback. Logout runs on the main
 * thread: it claims a logging-out token, runs the pre-logout hooks, then either deletes the server
 * session or finishes the session on the client only. Static flags shared by every instance carry
 * state between these steps.
 */
package com.ixravio.ion.security.authentication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonCommonResponseHandler;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.PermissionActivity;
import com.ixravio.ion.security.SSOActivityTransmitter;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.SSOLogoutActionDialog;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Implementation of AuthenticationManager for SSO based authentication.
 */
public class SSOAuthenticationManager implements AuthenticationManager, IonResponseHandler {

    private static final String TAG = SSOAuthenticationManager.class.getSimpleName();

    /**
     * Relative paths that are put onto a host URL with encodedPath. The session path serves both
     * the GET session check, which uses the application base URL, and the delete in deleteSession,
     * which uses the tenant's region URL. Lock and unlock are POSTs against the base URL.
     */
    private static final String SESSION_URL = "api/v2/authn/session";
    private static final String SESSION_LOCK_URL = "api/v2/authn/session/lock";
    private static final String SESSION_UNLOCK_URL = "api/v2/authn/session/unlock";

    /**
     * Static guard that lets only one enforceSecurity session check run at a time. It is set just
     * before validateSession and cleared only by the check's callbacks or by
     * setCurrentlyCheckingSecurity.
     */
    private static boolean checkingSecurity = false;
    /**
     * Set by every userInitiatedLogout call and passed to the session-ended screen. It is reset to
     * false once that screen is started, either in finishSession or later in enforceAuthnState.
     */
    private static boolean userInitiatedLogout = false;
    /**
     * Set by finishSession when no activity was current to show the session-ended screen. The next
     * LOGIN_REQUIRED pass of enforceAuthnState shows that screen and clears the flag.
     */
    private static boolean loggedOutWithoutLaunch = false;
    /**
     * Cached SSO flag from the stored authn response. Null means it is not loaded yet, and
     * clearAndFinishSession sets it back to null on logout.
     */
    public static Boolean doesSSOSessionExist = null;

    /**
     * The constructor casts the Application it is given, so it must be an IonAuthnApplication or
     * construction fails with ClassCastException.
     */
    private final IonAuthnApplication application;
    private final PreferenceHelper preferenceHelper;

    /**
     * Created lazily by getPinManager and getBiometricManager. startUnlock does not use these
     * fields and gets its managers from the factories.
     */
    private PinManager pinManager;
    private BiometricManager biometricManager;

    public SSOAuthenticationManager(Application application) {
        this.application = (IonAuthnApplication) application;
        preferenceHelper = new PreferenceHelperImpl(application);
    }

    /**
     * Logs out without contacting the server. completeLogout then takes its client-only branch,
     * which calls finishSession directly with a null response, so no follow-up logout page opens
     * and the session data and cookies are not cleared here.
     */
    @Override
    public void logoutClientOnly(IonActivity ionActivity) {
        Logger.d(TAG, "logoutClientOnly");
        OrionEventReporterFactory.getInstance().reportEvent("LOGOUT",
                "SECURITY", null);
        this.logoutAndClear(ionActivity, false);
    }

    /**
     * Full logout that includes the server delete. logoutAndClear can return before the logout
     * finishes, because the hooks run asynchronously or the call is re-posted to the main thread,
     * so auto login is re-enabled while the logout may still be running.
     */
    @Override
    public void logout(Context context) {
        Logger.d(TAG, "logout");
        this.logoutAndClear(context, true);
        IonAuthnHelper.attemptAutoLogin = true;
    }

    /**
     * Shows the logout reminder, when enabled, with no cancel listener.
     */
    @Override
    public void userInitiatedLogout(Context context) {
        this.userInitiatedLogout(context, null);
    }

    /**
     * The progress dialog is shown only for IonAuthnActivity screens. The queued POST goes to
     * LockSessionJsonRequest, whose response sets PIN_REQUIRED and calls startUnlock.
     */
    @Override
    public void lockSession(IonActivity ionActivity) {
        if (ionActivity instanceof IonAuthnActivity) {
            DialogController dialogs = ionActivity.getDialogs();
            if (dialogs != null) {
                dialogs.showProgressDialog();
            }
        }
        IonApplication.getInstance().getQueue().add(new LockSessionJsonRequest(ionActivity));
    }

    /**
     * Queues a POST that carries the stored unlock secret. The listener receives the response, and
     * the error dialog's reload option calls this method again with the same listener.
     */
    @Override
    public final void unlockSession(final IonActivity ionActivity, final CernResponseListener<CernResponse<JSONObject>> listener) {
        if (ionActivity instanceof IonAuthnActivity) {
            DialogController dialogs = ionActivity.getDialogs();
            if (dialogs != null) {
                dialogs.showProgressDialog();
            }
        }
        IonApplication.getInstance().getQueue().add(new UnlockSessionJsonRequest(ionActivity, listener));
    }

    /**
     * Does nothing unless the activity is an IonAuthnActivity. When SSO unlock should be shown, it
     * tries the methods in order: biometrics if they can be shown and a manager exists, then a PIN
     * if the user has one and has not used up the allowed attempts, and otherwise the lock
     * interstitial. When SSO unlock should not be shown, it goes straight to the interstitial.
     */
    @Override
    public void startUnlock(IonActivity ionActivity) {
        if (ionActivity instanceof IonAuthnActivity) {
            DialogController dialogs = ionActivity.getDialogs();
            if (dialogs != null) {
                dialogs.hideProgressDialog();
            }

            // A local variable that hides the lazily created field and comes from the factory. It
            // can be null, which the PIN branch checks.
            PinManager pinManager = PinManager.Factory.get();

            if (IonAuthnSessionUtils.shouldShowSSOUnlock()) {
                BiometricManager biometricManager = BiometricManager.Factory.get();

                if (BiometricUtils.canShowBiometricUnlock(ionActivity) && biometricManager != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION_WITH_BIOMETRICS",
                            "SECURITY", null);
                    biometricManager.startBiometricUnlock(ionActivity);
                } else if (pinManager != null
                        && pinManager.currentUserHasPin()
                        && !pinManager.currentUserHasExceededMaxAttempts()) {
                    OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION_WITH_PIN",
                            "SECURITY", null);
                    pinManager.startPinUnlock(ionActivity);
                } else {
                    OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION",
                            "SECURITY", null);
                    // SINGLE_TOP together with REORDER_TO_FRONT brings an existing interstitial
                    // forward instead of stacking a new one. The extra marks the launch as an
                    // unlock rather than a fresh login.
                    Intent loginIntent = new Intent(ionActivity, SSOLockInterstitialActivity.class);
                    loginIntent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
                    loginIntent.putExtra(SSOLoginActivity.UNLOCKING_EXTRA, true);
                    loginIntent.setFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ionActivity.startActivityWithResult(loginIntent);
                }
            } else {
                OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION",
                        "SECURITY", null);
                Intent loginIntent = new Intent(ionActivity, SSOLockInterstitialActivity.class);
                loginIntent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
                loginIntent.putExtra(SSOLoginActivity.UNLOCKING_EXTRA, true);
                loginIntent.setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ionActivity.startActivityWithResult(loginIntent);
            }
        }
    }

    /**
     * Uses request code 201 and a non-interactive start, so the login screen opens only when the
     * caller is an IonAuthnActivity or SSOLoginActivity.
     */
    @Override
    public void startLogin(IonActivity ionActivity, String hint) {
        OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN",
                "SECURITY", null);
        startLogin(ionActivity, 201, hint, false, false);
    }

    /**
     * The tracker is set to REAUTH_REQUIRED before anything else, even when no screen is launched.
     * If the caller is already the interstitial, it is not launched again. Request code 203 is the
     * same value that startLogin maps to the re-authentication action.
     */
    @Override
    public void startReauthentication(IonActivity ionActivity, String hint) {
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_REAUTHENTICATION",
                "SECURITY", null);
        SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.REAUTH_REQUIRED);
        if (!(ionActivity instanceof SSOLockInterstitialActivity)) {
            Intent loginIntent = new Intent(ionActivity, SSOLockInterstitialActivity.class);
            loginIntent.setAction("com.ixravio.ion.security.REAUTHENTICATION_ACTION");
            loginIntent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            loginIntent.putExtra("REQUEST_CODE", 203);
            ionActivity.startActivityWithResult(loginIntent);
        }
    }

    /**
     * Does nothing when there is no tenant info, and in that case the listener is never called.
     * Otherwise the host comes from the tenant's prod flag and region, and its path is replaced
     * with the session path.
     */
    @Override
    public void deleteSession(CernResponseListener<CernResponse<String>> responseListener) {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        if (tenant != null) {
            SSOAuthnStateTracker.track(false);

            Uri sessionUri = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
            IonSessionHelper.deleteSession(sessionUri.buildUpon()
                    .encodedPath(SESSION_URL)
                    .build().toString(), responseListener);
        }
    }

    /**
     * Passes true for isInteractive, so the login screen opens whatever the activity type.
     * isUnlocking is reported as a different event and becomes the unlocking extra.
     */
    @Override
    public void forceLogin(IonActivity ionActivity, String hint, boolean isUnlocking) {
        if (isUnlocking) {
            OrionEventReporterFactory.getInstance().reportEvent("UNLOCK_SESSION",
                    "SECURITY", null);
        } else {
            OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN",
                    "SECURITY", null);
        }
        startLogin(ionActivity, 201, hint, isUnlocking, true);
    }

    /**
     * Reads only the application state. isLoggedInWithInactivityCheck first folds in the tracker's
     * timeout state.
     */
    @Override
    public boolean isLoggedIn() {
        return getAuthnState() == AuthnState.LOGGED_IN;
    }

    @Override
    public AuthnState getAuthnState() {
        return application.getAuthnState();
    }

    /**
     * Copies the tracker state onto the application when the tracker has left LOGGED_IN and the
     * two states differ. For example, with the application at LOGGED_IN and the tracker at
     * PIN_REQUIRED, the state becomes PIN_REQUIRED and the result is false. A tracker at LOGGED_IN
     * never promotes the state, and when the application is already at LOGIN_REQUIRED the tracker
     * is ignored.
     */
    @Override
    public boolean isLoggedInWithInactivityCheck() {
        AuthnState current = getAuthnState();
        if (current != AuthnState.LOGIN_REQUIRED) {
            AuthnState timeoutState = SSOAuthnStateTracker.getCurrentAuthnState();
            if (timeoutState != AuthnState.LOGGED_IN
                    && current != timeoutState) {
                Logger.d(TAG, "checkInactivity:" + current + " timeoutState:" + timeoutState);
                application.setAuthnState(timeoutState);
            }
        }
        return isLoggedIn();
    }

    /**
     * Package-private overload that always asks for the reminder. The SSOIonJsonRequest logout
     * option uses it with a retry as the cancel listener.
     */
    void userInitiatedLogout(Context context, View.OnClickListener cancelListener) {
        Logger.d(TAG, "User has selected to log out");
        userInitiatedLogout(context, cancelListener, true);
    }

    /**
     * The static flag is set before the reminder dialog appears, so it is still true if the user
     * cancels. The dialog shows only when showReminder is true and the preference asks for a
     * reminder. Its OK action logs out through the application's manager.
     */
    public void userInitiatedLogout(Context context, View.OnClickListener cancelListener, boolean showReminder) {
        Logger.d(TAG, "User has selected to log out");
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_INITIATED_LOGOUT",
                "SECURITY", null);
        userInitiatedLogout = true;
        if (showReminder && preferenceHelper.remindForLogout()) {
            View.OnClickListener okListener = view -> {
                SSOLogoutActionDialog.dismissLogoutAlertDialog();
                IonAuthnApplication.getInstance().getAuthenticationManager().logout(context);
            };
            SSOLogoutActionDialog.showLogoutAlertDialog(context, okListener, cancelListener);
        } else {
            logout(context);
        }
    }

    /**
     * Runs on each lifecycle step of an authenticated activity. Comparisons by ordinal depend on
     * the declaration order of AuthnActivity.State: from START on, device storage is set up and
     * security is enforced, and from RESUME on, onAuthnResume runs. When the user is logged in,
     * onAuthnCreate and onAuthnStart each run once per activity, guarded by the authnCreate and
     * authnStart flags. A background logout or a finishing activity ends the run early.
     */
    @Override
    public void runAuthnLifeCycle(IonAuthnActivity activity, AuthnActivity.State state) {
        if (state.ordinal() >= AuthnActivity.State.START.ordinal()) {
            DeviceStorageUtil.getInstance().initializeDeviceStorageMapFromLocalAndDiscover(activity);
        }
        // A background logout that found a stored authn response has already started
        // logoutAndClear, so no lifecycle callbacks or security checks run.
        if (evaluateBackgroundLogout(activity)) return;
        if (activity.isFinishing()) {
            Logger.i(TAG, "runAuthnLifeCycle:isFinishing");
            activity.authenticated = false;
            return;
        }
        AuthnState authnState = getAuthnState();
        if (authnState == AuthnState.LOGGED_IN) {
            activity.authenticated = true;

            if (!activity.authnCreate) {
                activity.authnCreate = true;
                activity.onAuthnCreate();
            }
            if (state.ordinal() >= AuthnActivity.State.START.ordinal() && !activity.authnStart) {
                activity.authnStart = true;
                // One-shot flag, cleared before the PIN wizard starts so that a later start does
                // not show the wizard again.
                if (activity.showPinWizard) {
                    activity.showPinWizard = false;
                    getPinManager().startPinWizard(activity);
                }
                // The biometric wizard is offered only on API 28 or later, when the device has
                // biometric hardware and the reminder preference is on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext())
                            && BiometricUtils.remindForBiometric()) getBiometricManager().startBiometricWizard(activity);
                }
                activity.onAuthnStart();
            }
            if (state.ordinal() >= AuthnActivity.State.RESUME.ordinal()) {
                activity.onAuthnResume();
            } else {
                // Before RESUME the activity is marked unauthenticated, even while logged in, so
                // it counts as authenticated only once it has resumed.
                activity.authenticated = false;
            }
        } else {
            // Platform activities drop the splash while other activities show it until the user is
            // authenticated.
            if (activity instanceof IonPlatformActivity) {
                activity.hideSplash();
            } else {
                activity.showSplash();
            }
            activity.authenticated = false;
        }
        if (state.ordinal() >= AuthnActivity.State.START.ordinal()) {
            // No progress dialog is shown over platform activities or while device storage
            // discovery is running.
            if (!((activity instanceof IonPlatformActivity) || DeviceStorageUtil.isDiscoveryInProgress())) {
                if (activity.getDialogs() != null) {
                    activity.getDialogs().showProgressDialog();
                }
            }
            enforceSecurity(activity);
        }
    }

    /**
     * Returns early, with only a log entry, in three cases: a logout is running, a check is
     * already in progress, or permissions or discovery are pending. Otherwise it stores the state
     * from validateSession and, unless that state is NO_CERTIFICATE or LOGIN_REQUIRED, asks the
     * server for the session status. enforceAuthnState runs at once with the local state and runs
     * again when the check replies.
     */
    @Override
    public void enforceSecurity(final IonActivity ionActivity) {
        Logger.d(TAG, "enforceSecurity: Enforcing");

        // While a logout runs, the screen only shows splash and progress. The dialogs getter is
        // dereferenced without a null check here.
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceSecurity: isLoggingOut is true");
            ionActivity.showSplash();
            final DialogController dialogs = ionActivity.getDialogs();
            dialogs.showProgressDialog();
        } else if (checkingSecurity) {
            Logger.d(TAG, "enforceSecurity: checkingSecurity returns true to stop multiples");
        } else if (PermissionActivity.checkForPermissionsNearBy(ionActivity).isEmpty() && !DeviceStorageUtil.initializationNeeded) {
            // Set before the check starts. If validateSession gives NO_CERTIFICATE or
            // LOGIN_REQUIRED, no check is sent, so neither callback clears the flag.
            checkingSecurity = true;
            AuthnState currentState = this.validateSession();
            this.application.setAuthnState(currentState);

            if (currentState != AuthnState.NO_CERTIFICATE &&
                    currentState != AuthnState.LOGIN_REQUIRED) {
                ionActivity.getDialogs().showProgressDialog();
                IonSessionHelper.checkSession(ionActivity, new SessionCheckHandler() {
                    @Override
                    public void onSuccess(final Status status) {
                        // Maps the server status onto the state. unlocked gives LOGGED_IN unless
                        // re-authentication is pending. locked gives PIN_REQUIRED unless
                        // re-authentication or login is already required. logged_off,
                        // terminated_session and invalid_session give LOGIN_REQUIRED. Any other
                        // status leaves the state as it is.
                        SSOAuthnStateTracker.synchCompleted();
                        checkingSecurity = false;
                        AuthnState currentState = SSOAuthenticationManager.this.application.getAuthnState();
                        switch (status) {
                            case unlocked:
                                if (currentState != AuthnState.REAUTH_REQUIRED) {
                                    SSOAuthenticationManager.this.application.setAuthnState(AuthnState.LOGGED_IN);
                                }
                                break;
                            case locked:
                                if (currentState != AuthnState.REAUTH_REQUIRED && currentState != AuthnState.LOGIN_REQUIRED) {
                                    SSOAuthenticationManager.this.application.setAuthnState(AuthnState.PIN_REQUIRED);
                                }
                                break;
                            case logged_off:
                            case terminated_session:
                            case invalid_session:
                                SSOAuthenticationManager.this.application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                                break;
                        }
                        // The reply can arrive after the user has moved on, so the state is
                        // enforced against the current base activity when there is one, and
                        // against the activity that started the check otherwise.
                        if (IonActivity.getCurrentIONBaseActivity() != null) {
                            enforceAuthnState(IonActivity.getCurrentIONBaseActivity());
                            final DialogController dialogController = IonActivity.getCurrentIONBaseActivity().getDialogs();
                            if (dialogController != null) {
                                dialogController.hideProgressDialog();
                            }
                        } else {
                            enforceAuthnState(ionActivity);
                            DialogController dialogController = ionActivity.getDialogs();
                            if (dialogController != null) {
                                dialogController.hideProgressDialog();
                            }
                        }
                    }

                    @Override
                    public boolean onFailure() {
                        // A failed check assumes the session is locked: any state except
                        // LOGIN_REQUIRED becomes PIN_REQUIRED. Returning false lets
                        // SessionCheckJsonRequest go on to show its error dialog.
                        checkingSecurity = false;
                        if (SSOAuthenticationManager.this.application.getAuthnState() != AuthnState.LOGIN_REQUIRED) {
                            SSOAuthenticationManager.this.application.setAuthnState(AuthnState.PIN_REQUIRED);
                        }
                        if (IonActivity.getCurrentIONBaseActivity() != null) {
                            enforceAuthnState(IonActivity.getCurrentIONBaseActivity());
                            final DialogController dialogController = IonActivity.getCurrentIONBaseActivity().getDialogs();
                            if (dialogController != null) {
                                dialogController.hideProgressDialog();
                            }
                        } else {
                            enforceAuthnState(ionActivity);
                            DialogController dialogController = ionActivity.getDialogs();
                            if (dialogController != null) {
                                dialogController.hideProgressDialog();
                            }
                        }
                        return false;
                    }
                });
            }
            // Runs at once with the state from validateSession, without waiting for the server
            // reply, which enforces the state again later.
            enforceAuthnState(ionActivity);
        } else {
            Logger.d(TAG, "enforceSecurity: Waiting for permissions or discovery");
        }
    }

    /**
     * Routes the activity by the current state and does nothing while a logout is running.
     * NO_CERTIFICATE leads to onboarding, PIN_REQUIRED to unlock, REAUTH_REQUIRED to
     * re-authentication, LOGIN_REQUIRED to logout cleanup or tenant selection, LOGGED_IN to
     * clearing the splash, and AUTH_PENDING to a progress dialog. Any other state shows a
     * session-reset dialog.
     */
    @Override
    public void enforceAuthnState(IonActivity ionActivity) {
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceAuthnState: in the process of logging out.");
        } else {
            switch (getAuthnState()) {
                case NO_CERTIFICATE:
                    Logger.i(TAG, "No Client Cert. Starting GettingStartedActivity.");
                    IonAuthnHelper.startGettingStarted(ionActivity);
                    break;
                case PIN_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = PIN_REQUIRED");
                    // Platform activities are not asked to unlock.
                    if (!(ionActivity instanceof IonPlatformActivity)) {
                        startUnlock(ionActivity);
                    }
                    break;
                case REAUTH_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = REAUTH_REQUIRED");
                    startReauthentication(ionActivity, null);
                    break;
                case LOGIN_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = LOGIN_REQUIRED");
                    // A stored authn response means the client still holds session data, so a full
                    // logout clears it first. A logout that finished with no activity now shows
                    // its deferred session-ended screen. Otherwise the user goes to onboarding
                    // when there are no provisioned tenants, or to the tenant screen with auto
                    // login turned on.
                    AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
                    if (authnResponse != null) {
                        logoutAndClear(ionActivity, true);
                    } else if (loggedOutWithoutLaunch) {
                        loggedOutWithoutLaunch = false;
                        IonAuthnHelper.startSSOSessionEndedActivity(ionActivity, IonAuthnSessionUtils.getTenant(), userInitiatedLogout);
                        userInitiatedLogout = false;
                    } else {
                        if (ionActivity instanceof IonPlatformActivity) {
                            ionActivity.finish();
                        }
                        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
                        if (tenants.isEmpty()) {
                            IonAuthnHelper.startGettingStarted(ionActivity);
                        } else {
                            IonAuthnHelper.attemptAutoLogin = true;
                            SSOAuthenticationManager.startBadgeScreen(ionActivity);
                        }
                    }
                    break;
                case LOGGED_IN:
                    // A platform activity finishes once the user is logged in. The splash is
                    // hidden either way, and the tracker is synchronized to LOGGED_IN.
                    if (ionActivity instanceof IonPlatformActivity) {
                        ionActivity.finish();
                    }
                    if (ionActivity.getDialogs() != null) {
                        ionActivity.hideSplash();
                        ionActivity.getDialogs().hideProgressDialog();
                    }
                    SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.LOGGED_IN);
                    ionActivity.hideSplash();
                    break;
                case AUTH_PENDING:
                    DialogController dialogs = ionActivity.getDialogs();
                    if (dialogs != null) {
                        dialogs.showProgressDialog();
                    }
                    break;
                // Covers every state the cases above do not list. Confirming the dialog turns off
                // auto login and runs a full logout with the application context.
                default:
                    Logger.d(TAG, "enforceSecurity: AuthnState = default");
                    final DialogInterface.OnClickListener okListener = (dialog, which) -> {
                        IonAuthnHelper.attemptAutoLogin = false;
                        IonAuthnApplication.getInstance().getAuthenticationManager().logout(IonApplication.getInstance());
                    };
                    Logger.w(TAG, "No valid session. Logging out...");
                    ionActivity.getDialogs().showSessionReset(okListener);
            }
        }
    }

    /**
     * Returns true only when a background logout was flagged and a stored authn response is still
     * there. In that case logoutAndClear has been started. The flag alone, with no stored
     * response, returns false.
     */
    public boolean evaluateBackgroundLogout(final IonAuthnActivity ionActivity) {
        boolean currentlyLoggingOut = false;

        if (IonAuthnApplication.backgroundLogoutOccurred) {
            Logger.d(TAG, "Due to backgroundLogoutEvent, going straight to enforcing authnstate = "
                    + getAuthnState().name());
            AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
            if (authnResponse != null) {
                logoutAndClear(ionActivity, true);
                currentlyLoggingOut = true;
            }
        }
        return currentlyLoggingOut;
    }

    @Override
    public void setUserActivity(Context context) {
        SSOActivityTransmitter.onUserActivity();
    }

    @Override
    public void setAuthnTrackerState(AuthnState authnState) {
        SSOAuthnStateTracker.setCurrentAuthnState(authnState);
    }

    /**
     * Created on first use with the IonApplication instance, then reused for the life of this
     * manager.
     */
    @Override
    public PinManager getPinManager() {
        if (this.pinManager == null) {
            this.pinManager = new IonPinManager(IonApplication.getInstance());
        }
        return this.pinManager;
    }

    @Override
    public BiometricManager getBiometricManager() {
        if (this.biometricManager == null) {
            this.biometricManager = new IonBiometricManager(IonApplication.getInstance());
        }
        return this.biometricManager;
    }

    /**
     * Ignores both parameters. After the cookies are set up, the result depends only on whether
     * any client certificate exists, and it is never LOGGED_IN.
     */
    @Override
    public AuthnState restoreAuthentication(final boolean fromOrion, final boolean clientOnly) {
        CernVolley.initCookies(this.application);
        return CertUtil.hasAnyClientCerts() ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;
    }

    /**
     * Missing tenant or session id forces LOGIN_REQUIRED. Otherwise the current application state
     * is returned unchanged.
     */
    public AuthnState validateSession() {
        if ((IonAuthnSessionUtils.getTenant() == null || (IonSecurityRequestHelper.getSessionId() == null))) {
            return AuthnState.LOGIN_REQUIRED;
        }
        return this.getAuthnState();
    }


    /**
     * Reads the SSO flag from the decrypted authn response and caches it statically. For example,
     * the first call with a stored flag of true caches true and returns enabled, and later calls
     * without skipCache return enabled without decrypting again. If decryption returns null, the
     * result is unknown and the cache is left as it was.
     */
    public static SSOSessionState doesSSOSessionExist(final Context context, final boolean skipCache) {
        if (doesSSOSessionExist == null || skipCache) {
            AuthnResponse authnResponse = IonAuthnSessionUtils.decryptAuthnResponse(context);
            if (authnResponse == null) {
                return SSOSessionState.unknown;
            }
            doesSSOSessionExist = authnResponse.getIsSSOSession();
        }
        if (doesSSOSessionExist) {
            return SSOSessionState.enabled;
        } else {
            return SSOSessionState.disabled;
        }
    }

    /**
     * Posts itself to the main looper when called from another thread, so the steps below always
     * run on the main thread. A non-null logging-out token blocks a second logout. The pre-logout
     * hooks decide whether the logout completes, and their listener runs through UIExecutor.
     */
    private void logoutAndClear(final Context context, final boolean logoutFromServer) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = () -> logoutAndClear(context, logoutFromServer);
            handler.post(runnable);
        } else {

            IonCommonResponseHandler.clearUnauthorizedState();

            Logger.d(TAG, "logoutAndClear");
            // Feedback is shown before the in-progress guard, so a repeated call still shows the
            // splash and progress dialog.
            Activity activity = application.getCurrentActivity();

            if (activity instanceof IonActivity) {
                ((IonActivity) activity).showSplash();
                ((IonActivity) activity).getDialogs().showProgressDialog();
            }

            // A non-null logging-out token means a logout is already in progress. Later calls
            // still show the splash and progress dialog but start no second set of hooks or server
            // delete. finishSession clears the token, and so does a cancelled logout below.
            if(IonSessionUtils.getLoggingOutToken() != null) {
                return;
            }

            // A fresh random value. The code here only checks whether it is null.
            IonSessionUtils.setLoggingOutToken(UUID.randomUUID().toString());

            // Runs before the hooks and is skipped after a background logout.
            storeAccessToken();
            ListenableFuture<Boolean> future = IonAuthnHelper.executePreLogoutHooks();
            future.addListener(() -> {
                Logger.d(TAG, "logout#run() cancelled = " + future.isCancelled() + " done = " + future.isDone() + " future = " + future);
                try {
                    // The listener runs once the future is complete, so get does not wait. The
                    // logout completes only if the future was not cancelled and the hooks returned
                    // true. A result of false, a cancellation or an exception falls through to the
                    // cancel path below.
                    Boolean hooksAllowLogout = future.get();
                    Logger.d(TAG, "logout#run() get = " + hooksAllowLogout);
                    if (!future.isCancelled() && hooksAllowLogout) {
                        Logger.d(TAG, "future not canceled and returned normally, completing logout");
                        completeLogout(context, logoutFromServer);
                        return;
                    }
                } catch (ExecutionException | InterruptedException | CancellationException e) {
                    Logger.e(TAG, "error running logout hooks", e);
                    OrionEventReporterFactory.getInstance().reportException(e, null);
                }
                // The cancelled logout releases the logging-out token, so a later logout starts
                // again.
                Logger.e(TAG, "canceling logout");
                IonSessionUtils.setLoggingOutToken(null);
                Activity currentActivity = application.getCurrentActivity();
                if (currentActivity instanceof IonActivity) {
                    ((IonActivity) currentActivity).hideSplash();
                    DialogController dialogs = ((IonActivity) currentActivity).getDialogs();
                    if (dialogs != null) {
                        dialogs.hideProgressDialog();
                    }
                }
            }, new UIExecutor());
        }
    }

    /**
     * With the server delete, each of the three outcomes ends in clearAndFinishSession, and only a
     * success passes on the response body. The client-only branch skips the session clear and
     * cookie reset and goes straight to finishSession.
     */
    private void completeLogout(Context context, boolean logoutFromServer) {
        Logger.d(TAG, "completeLogout");
        if (logoutFromServer) {
            deleteSession(new CernResponseListenerImpl<CernResponse<String>>() {
                @Override
                public void onResponse(CernResponse<String> response) {
                    Logger.d(TAG, "deleteSession success: statusCode = " + response.statusCode);
                    clearAndFinishSession(context, response.data);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (IonActivity.getCurrentIONBaseActivity() != null) {
                        // The failure event is reported only while a base activity exists, but the
                        // local logout goes ahead either way.
                        OrionEventReporterFactory.getInstance().reportEvent("LOGOUT_REQUEST_FAILED", "SECURITY", null);
                    }
                    CernVolley.logVolleyError("error deleting session", error);
                    clearAndFinishSession(context, null);
                }

                @Override
                public void onNoContent(CernResponse<String> response) {
                    Logger.d(TAG, "deleteSession success: statusCode = " + response.statusCode);
                    clearAndFinishSession(context, null);
                }
            });
        } else {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            User user = IonAuthnSessionUtils.getUser();
            IonAuthnSessionUtils.saveLogoutBroadcastInformation();
            finishSession(context, null, tenant, user, userInitiatedLogout);
        }
    }

    /**
     * Opens the login screen with COMPLETE_LOGIN set to false and request code 202. Unlike
     * startLogin, it sets only SINGLE_TOP.
     */
    @Override
    public void deprovisioningLogin(IonActivity activity) {
        Logger.d(TAG, "deprovisioningLogin");
        Intent loginIntent = new Intent(activity, SSOLoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        loginIntent.putExtra("COMPLETE_LOGIN", false);
        loginIntent.putExtra("REQUEST_CODE", 202);
        activity.startActivityWithResult(loginIntent);

    }

    /**
     * Rejects a request code of zero or less. A non-interactive call from any activity other than
     * IonAuthnActivity or SSOLoginActivity does nothing and logs nothing. CLEAR_TOP removes any
     * activities above an existing login screen. Only code 203 chooses the re-authentication
     * action. For example, 201 gives the authentication action.
     */
    public void startLogin(final IonActivity ionActivity,
                           int requestCode,
                           String hint,
                           boolean isLocked, boolean isInteractive) {
        Logger.d(TAG, "startLogin");
        if (requestCode <= 0) {
            Logger.e(TAG, "requestCode invalid " + requestCode);
            return;
        }

        if (isInteractive || (ionActivity instanceof IonAuthnActivity ||
                ionActivity instanceof SSOLoginActivity)) {
            Intent loginIntent = new Intent(ionActivity, SSOLoginActivity.class);
            loginIntent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.putExtra(SSOLoginActivity.UNLOCKING_EXTRA, isLocked);
            String intentAction = (requestCode == 203)
                    ? "com.ixravio.ion.security.REAUTHENTICATION_ACTION"
                    : "com.ixravio.ion.security.AUTHENTICATION_ACTION";

            loginIntent.setAction(intentAction);
            loginIntent.putExtra("REQUEST_CODE", requestCode);
            ionActivity.startActivityWithResult(loginIntent);
        }
    }

    /**
     * Uses plain startActivity, so no result comes back to the caller.
     */
    private static void startBadgeScreen(Context context) {
        Logger.d(TAG, "startBadgeScreen");
        Intent loginIntent = new Intent(context, TenantManagementActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(loginIntent);
    }

    @Override
    public boolean handleStatus(int statusCode, IonActivity activity) {
        return IonCommonResponseHandler.handleStatus(statusCode, activity);
    }

    /**
     * Picks a primary region URL and collects the others to join. If there is no current region
     * URL, the first tenant whose region URL is not null becomes the primary, and each later
     * tenant is added to the map. For example, with tenants (prod, us), (prod, US) and (test, eu),
     * the first becomes the primary and the map holds the second and third. Keys that differ only
     * in the case of the region merge into one. Returns false when no URL is found.
     */
    @Override
    public boolean initializeAuthSession(final IonActivity ionActivity) {

        String regionSSOUrl = IonSecurityRequestHelper.getRegionUrl();
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
        Map<ProdRegionKey, String> ssoLogins = new HashMap<>();
        for (ProvisionedTenant tenant : tenants) {
            boolean prod = tenant.prod;
            String regionId = tenant.regionId;
            if (regionSSOUrl == null) {
                regionSSOUrl = IonSecurityRequestHelper.getRegionUrl(prod, regionId);
            } else {
                ssoLogins.put(new ProdRegionKey(prod, regionId), IonSecurityRequestHelper.getRegionUrl(prod, regionId));
            }
        }
        if (regionSSOUrl != null) {
            return SSOLoginManager.startJoinAny(ionActivity, regionSSOUrl, ssoLogins.values());
        }
        return false;
    }

    /**
     * A GET on the base URL plus the session path. The reply goes to the handler through
     * SessionCheckJsonRequest.
     */
    @Override
    public void checkSession(final IonActivity ionActivity, final SessionCheckHandler handler) {
        IonApplication.getInstance().getQueue().add(
                new SessionCheckJsonRequest(ionActivity, handler, SESSION_URL));
    }

    @Override
    public IonResponseHandler getResponseHandler() {
        return this;
    }

    /**
     * Static, so it affects every instance.
     */
    @Override
    public void setCurrentlyCheckingSecurity(boolean isChecking) {
        SSOAuthenticationManager.checkingSecurity = isChecking;
    }

    /**
     * Skipped after a background logout.
     */
    public void storeAccessToken() {
        if(!IonAuthnApplication.backgroundLogoutOccurred) {
            IonAuthnApplication.getInstance().storeAccessTokenAsync();
        }
    }


    /**
     * Tenant and user are captured, and the logout broadcast data is saved, before the session
     * data is cleared, so finishSession still gets them. The SSO cache, the SSO state and the
     * session cookie are reset, and the remaining cookies are copied to the WebView.
     */
    private void clearAndFinishSession(Context context, final String response) {
        Logger.i(TAG, "clearAndFinishSession()");
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        User user = IonAuthnSessionUtils.getUser();
        IonAuthnSessionUtils.saveLogoutBroadcastInformation();
        IonSessionUtils.clear(IonApplication.getInstance());
        doesSSOSessionExist = null;
        IonAuthnApplication.getInstance().resetSSOState();
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());
        finishSession(context, response, tenant, user, userInitiatedLogout);
    }

    /**
     * The parameter hides the static flag of the same name, so the class-qualified write below is
     * the one that resets the static flag. The token is released here, which allows a later logout
     * to start.
     */
    private void finishSession(Context context, String response, ProvisionedTenant tenant, User user, boolean userInitiatedLogout) {

        Logger.d(TAG, "finishSession");

        IonAuthnSessionUtils.setProvisioningWorkflow(null);

        SSOAuthnStateTracker.onUserLogout(tenant, user);
        boolean prod;
        String region;
        if (tenant != null) {
            prod = tenant.prod;
            region = tenant.regionId;
        } else {
            prod = true;
            region = null;
        }
        // With no tenant, the certificate check uses prod true and a null region. A matching
        // certificate gives LOGIN_REQUIRED and none gives NO_CERTIFICATE.
        AuthnState authnState = CertUtil.hasClientCert(prod, region) ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;
        application.setAuthnState(authnState);

        // With no current activity, the session-ended screen is deferred to enforceAuthnState
        // through loggedOutWithoutLaunch.
        if (application.getCurrentActivity() != null) {
            IonAuthnHelper.startSSOSessionEndedActivity(context, tenant, userInitiatedLogout);
            SSOAuthenticationManager.userInitiatedLogout = false;
        } else {
            SSOAuthenticationManager.loggedOutWithoutLaunch = true;
        }
        Logger.d(TAG, "finishSession: resetting logging out token");
        IonSessionUtils.setLoggingOutToken(null);
        final Activity activity = application.getCurrentActivity();
        if (activity instanceof IonActivity) {
            ((IonActivity) activity).hideSplash();
            DialogController dialogs = ((IonActivity) activity).getDialogs();
            if (dialogs != null) {
                dialogs.hideProgressDialog();
            }
        }


        // Only a server delete response body can carry follow_up_url. The client-only and
        // no-content paths pass null and never open SSOLogoutActivity, nor does a logout with no
        // current activity to open it from.
        if (response != null && activity != null) {
            // The body must be a JSON object, and the follow-up URL goes to SSOLogoutActivity as
            // an extra.
            JsonObject respJo = new Gson().fromJson(response, JsonObject.class);
            if (respJo.has("follow_up_url")) {
                String followUpUrl = respJo.get("follow_up_url").getAsString();
                if (followUpUrl != null) {
                    Intent logoutIntent = new Intent(activity, SSOLogoutActivity.class);
                    logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    logoutIntent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA, followUpUrl);
                    logoutIntent.putExtra("REQUEST_CODE", 0);
                    activity.startActivity(logoutIntent);
                }
            }
        }
    }

    /**
     * Map key used in initializeAuthSession. The region must be non-null because equals and
     * hashCode both dereference it.
     */
    private static class ProdRegionKey {
        private final boolean prod;
        private final String region;

        ProdRegionKey(boolean prod, String region) {
            this.prod = prod;
            this.region = region;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ProdRegionKey)) {
                return false;
            }
            ProdRegionKey that = (ProdRegionKey) obj;
            // Regions compare case-insensitively, and hashCode hashes the lower-cased region to
            // match.
            return this.prod == that.prod && this.region.equalsIgnoreCase(that.region);
        }

        @Override
        public int hashCode() {
            // The hash stays consistent with the case-insensitive equals. For example, prod true
            // with region US hashes as (1 * 10 + "us".hashCode()) * 31, the same as region us.
            return ((prod ? 1 : 0) * 10 + region.toLowerCase(Locale.ROOT).hashCode()) * 31;
        }
    }

    /**
     * unknown means the stored authn response could not be decrypted.
     */
    public enum SSOSessionState {
        enabled, disabled, unknown
    }

    /**
     * Base for the lock and session-check requests: the path goes on the base URL, there is no
     * listener or body, and caching is off. Its logout option turns off auto login. With an SSO
     * manager, cancelling the logout reminder calls retry, so the failed request can be sent
     * again.
     */
    static class SSOIonJsonRequest extends IonJsonRequest<JsonObject> {

        final IonActivity ionActivity;
        final AuthenticationManager authenticationManager;
        final DialogInterface.OnClickListener logoutListener;

        public SSOIonJsonRequest(final IonActivity ionActivity, final String url, String displayName, int restMethod) {
            super(displayName,
                    restMethod,
                    Uri.parse(IonApplication.getInstance().getBaseUrl()).buildUpon()
                            .encodedPath(url)
                            .build().toString(),
                    null,
                    null,
                    JsonObject.class,
                    IonApplication.getInstance());
            this.setShouldCache(false);
            authenticationManager = AuthenticationManager.Factory.get();
            logoutListener = (dialog, which) -> {
                IonAuthnHelper.attemptAutoLogin = false;
                if (authenticationManager instanceof SSOAuthenticationManager) {
                    View.OnClickListener onClickListener = view -> retry(ionActivity);
                    ((SSOAuthenticationManager) authenticationManager).userInitiatedLogout(ionActivity,
                            onClickListener);
                } else {
                    authenticationManager.userInitiatedLogout(ionActivity);
                }
            };
            this.ionActivity = ionActivity;
        }

        /**
         * Does nothing here. Subclasses override it to resend their own request.
         */
        public void retry(IonActivity ionActivity) {

        }

        /**
         * Communication and server errors always show a dialog. Other errors go first to the
         * common status handler, and the dialog shows only if that handler did not deal with them.
         */
        @Override
        public void deliverError(final VolleyError error) {
            if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error)) {
                showError(error);
            } else if (!IonCommonResponseHandler.handleStatus(this, error)) {
                showError(error);
            }
        }

        /**
         * No dialog appears when the activity is null, finishing or has no dialogs. Communication
         * errors offer only a reload, and other errors also offer logout.
         */
        private void showError(final VolleyError error) {
            if (ionActivity != null && !ionActivity.isFinishing()) {
                DialogController dialogs = ionActivity.getDialogs();
                if (dialogs != null) {
                    dialogs.hideProgressDialog();
                    DialogInterface.OnClickListener reloadListener = (dialog, which) -> retry(ionActivity);
                    if (RequestHelper.isCommunicationError(error)) {
                        dialogs.showCommunicationError(error, reloadListener);
                    } else {
                        dialogs.showVolleyErrorWithLogoutOption(error, logoutListener, reloadListener);
                    }
                }
            }
        }

    }

    /**
     * The logout listener is built in a field initializer before the constructor sets
     * authenticationManager. It reads that field only when clicked, by which time the field is
     * set.
     */
    private static class UnlockSessionJsonRequest extends IonJsonRequest<JSONObject> {
        private final DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IonAuthnHelper.attemptAutoLogin = false;
                // The error dialog's logout option logs out from whatever base activity is
                // current.
                authenticationManager.userInitiatedLogout(IonActivity.getCurrentIONBaseActivity());
            }
        };
        private final CernResponseListener<CernResponse<JSONObject>> listener;
        private final AuthenticationManager authenticationManager;

        UnlockSessionJsonRequest(IonActivity ionActivity, final CernResponseListener<CernResponse<JSONObject>> listener) {
            super("Unlock Session", Request.Method.POST, Uri.parse(IonApplication.getInstance().getBaseUrl()).buildUpon()
                            .encodedPath(SESSION_UNLOCK_URL)
                            .build().toString(),
                    listener,
                    requestBody(),
                    JSONObject.class, ionActivity);
            this.setShouldCache(false);
            this.listener = listener;
            this.authenticationManager = AuthenticationManager.Factory.get();
        }

        /**
         * Static because it is evaluated as an argument to super before the instance exists. The
         * body is "secret=" followed by the stored unlock secret, or "secret=" alone when there is
         * no response or secret. It is encoded in the platform default charset.
         */
        private static byte[] requestBody() {
            AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
            String unlockString = "secret=";
            if (authnResponse != null) {
                String secret = authnResponse.getUnlockSecret();
                if (secret != null) {
                    unlockString += secret;
                }
            }
            return unlockString.getBytes();
        }

        @Override
        public void deliverError(final VolleyError error) {
            if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error)) {
                showError(error);
            } else if (!IonCommonResponseHandler.handleStatus(this, error)) {
                showError(error);
            }
        }

        /**
         * Uses the current base activity rather than the one that made the request. Reload sends
         * the unlock again with the same listener.
         */
        private void showError(final VolleyError error) {
            IonActivity ionActivity = IonActivity.getCurrentIONBaseActivity();
            if (ionActivity == null) {
                return;
            }
            if (ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }
            DialogInterface.OnClickListener reloadListener = (dialog, which) -> authenticationManager.unlockSession(ionActivity, listener);
            DialogController dialogs = ionActivity.getDialogs();
            if (dialogs != null) {
                if (RequestHelper.isCommunicationError(error)) {
                    dialogs.showCommunicationError(error, reloadListener);
                } else {
                    dialogs.showVolleyErrorWithLogoutOption(error, logoutListener, reloadListener);
                }
            }
        }
    }

    private static class LockSessionJsonRequest extends SSOIonJsonRequest {

        LockSessionJsonRequest(IonActivity ionActivity) {
            super(ionActivity, SESSION_LOCK_URL, "Lock Session", Request.Method.POST);
        }

        /**
         * The application state becomes PIN_REQUIRED even without an activity. The tracker update
         * and the unlock prompt happen only when there is an activity.
         */
        @Override
        public void deliverResponse(final CernResponse<JsonObject> response) {
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.PIN_REQUIRED);
            if (ionActivity != null) {
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
                SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.PIN_REQUIRED);
                authenticationManager.startUnlock(ionActivity);
            }
        }

        /**
         * Sends a new lock request from the given activity.
         */
        @Override
        public void retry(IonActivity activity) {
            authenticationManager.lockSession(activity);
        }
    }

    static class SessionCheckJsonRequest extends SSOIonJsonRequest {
        private static final int DEAUTHORIZED_STATUS = 419;

        private final SessionCheckHandler handler;

        public SessionCheckJsonRequest(IonActivity ionActivity, SessionCheckHandler handler, String url) {
            super(ionActivity, url, "Session check", Request.Method.GET);
            this.handler = handler;
        }

        /**
         * A null response or null data shows the session-reset dialog. A userHasPin value of
         * "unknown" marks the PIN service as down, and any other value must parse as a boolean.
         * The status must match a SessionCheckHandler.Status constant name, or valueOf throws
         * IllegalArgumentException. When status is absent, the handler is not called.
         */
        @Override
        public void deliverResponse(final CernResponse<JsonObject> response) {
            if ((response == null) || (response.data == null)) {
                Logger.w(TAG, "No valid session. Received check session response with no data.  Logging out...");
                if (ionActivity != null) {
                    ionActivity.getDialogs().showSessionReset(logoutListener);
                }
            } else {
                Logger.d(TAG, "check session response: " + response.data);
                if (response.data != null) {
                    JsonObject jsonObject = response.data;
                    if (jsonObject.has("userHasPin")) {
                        if (jsonObject.get("userHasPin").getAsString().equals("unknown")) {
                            IonAuthnSessionUtils.persistPinServiceDown(IonApplication.getInstance(), true);
                            Logger.d(TAG, "session pinServiceDown " + true);
                        } else {
                            boolean userHasPin = jsonObject.get("userHasPin").getAsBoolean();
                            IonAuthnSessionUtils.persistHasPin(IonApplication.getInstance(), userHasPin);
                            Logger.d(TAG, "session hasPin = " + userHasPin);
                        }
                    }
                    if (handler != null) {
                        String unlockMode = null;
                        // Defaults that are passed on when the response leaves out these fields.
                        int unlockRemaining = 31;
                        if (jsonObject.has("unlockRestrictionMode")) {
                            unlockMode = jsonObject.get("unlockRestrictionMode").getAsString();
                        }
                        if (jsonObject.has("timeRemainingForUnlock")) {
                            unlockRemaining = jsonObject.get("timeRemainingForUnlock").getAsInt();
                        }
                        IonAuthnSessionUtils.setShouldShowUnlockMode(unlockMode, unlockRemaining);
                        if (jsonObject.has("status")) {
                            handler.onSuccess(SessionCheckHandler.Status.valueOf(jsonObject.get("status").getAsString()));
                        }
                    }
                } else {
                    Logger.w(TAG, "No valid session. Logging out...");
                    if (ionActivity != null) {
                        ionActivity.getDialogs().showSessionReset(logoutListener);
                    }
                }
            }

        }

        /**
         * A 419 error goes only to the common status handler and the SessionCheckHandler is not
         * told. For any other error, onFailure runs first. The generic error dialog follows only
         * if it returned false, the state is neither LOGIN_REQUIRED nor NO_CERTIFICATE, and
         * neither the session utils nor SSOAuthzManager reports a logout in progress.
         */
        @Override
        public void deliverError(final VolleyError error) {
            Logger.i(TAG, "Failed to check session ...", error);
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == DEAUTHORIZED_STATUS) {
                // Deauthorized session, left to the common status handler
                IonCommonResponseHandler.handleStatus(this, error);
            } else {
                boolean noRetry = handler.onFailure();

                AuthnState authnState = authenticationManager.getAuthnState();

                if (!noRetry
                        && authnState != AuthnState.LOGIN_REQUIRED
                        && authnState != AuthnState.NO_CERTIFICATE
                        && !IonSessionUtils.isLoggingOut()
                        && !SSOAuthzManager.isLoggingOut()) {
                    super.deliverError(error);
                }
            }
        }

        /**
         * Repeats the session check through the manager with the same handler.
         */
        @Override
        public void retry(IonActivity activity) {
            authenticationManager.checkSession(activity, handler);
        }
    }


}
