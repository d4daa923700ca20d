package com.ixravio.ion.security;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.util.CallableChain;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class IonAuthnHelper {

    private static final String TAG = IonAuthnHelper.class.getSimpleName();

    /**
     * 90 * 1000 is 90,000 ms, which is 90 seconds shared by each whole chain of hooks, not by each
     * hook.
     */
    private static final int AUTHN_HOOK_TIMEOUT = 90 * 1000;

    private static CallableChain PRE_LOGIN_HOOKS = new CallableChain(AUTHN_HOOK_TIMEOUT);
    private static final CallableChain PRE_LOGOUT_HOOKS = new CallableChain(AUTHN_HOOK_TIMEOUT);

    public static boolean attemptAutoLogin = true;

    private IonAuthnHelper() {
        // disallow instantiation
    }


    /**
     * Extension point to allow applications to run some tasks before the application login routines begin.
     * The login runs these with a collective timeout.  It is advised not to keep these open for
     * long periods of time.
     *
     * @param preLoginHook Callable to execute
     */
    public static void registerPreLoginHook(@Nonnull final Callable<Boolean> preLoginHook) {
        PRE_LOGIN_HOOKS.add(preLoginHook);
    }

    /**
     * Removes a previously registered pre login task.
     *
     * @param preLoginHook Callable to remove from the hooks to run if applicable
     */
    public static void unRegisterPreLoginHook(@Nonnull final Callable<Boolean> preLoginHook) {
        PRE_LOGIN_HOOKS.remove(preLoginHook);
    }

    /**
     * Extension point to allow applications to run some tasks before the application logout routines begin.
     * The logout runs these with a collective timeout.  It is advised not to keep these open for
     * long periods of time.
     *
     * @param preLogoutHook Callable to execute
     */
    public static void registerPreLogoutHook(@Nonnull final Callable<Boolean> preLogoutHook) {
        PRE_LOGOUT_HOOKS.add(preLogoutHook);
    }

    /**
     * Removes a previously registered pre logout task.  Use this if you register something in reverse to when it is
     * removed systematically.  IE create perhaps loads an adapter while destroy unloads it.
     *
     * @param preLogoutHook Callable to remove
     */
    public static void unRegisterPreLogoutHook(@Nonnull final Callable<Boolean> preLogoutHook) {
        PRE_LOGOUT_HOOKS.remove(preLogoutHook);
    }

    /**
     * See {@link #registerPreLoginHook(Callable)}
     *
     * @return Returns the Listenable future that completes when all hooks are complete and boolean effectively AND>
     */
    public static ListenableFuture<Boolean> executePreLoginHooks() {
        // Login hooks are combined with AND, so any hook returning false makes the result false.
        return PRE_LOGIN_HOOKS.executeChain();
    }

    /**
     * See {@link #registerPreLogoutHook(Callable)}
     *
     * @return Returns the Listenable future that completes when all hooks are complete and any true response
     */
    public static ListenableFuture<Boolean> executePreLogoutHooks() {
        // Logout hooks use the propagating chain, so the result is true if any hook returned true.
        return PRE_LOGOUT_HOOKS.executePropagatingChain();
    }

    /**
     * Restart the activity
     *
     * @param context  In which activity is being restarted
     * @param activity Activity that we should restart
     */
    public static void restartLaunchedActivity(final Context context, @Nullable final IonActivity activity) {
        Logger.d(TAG, "restartLaunchedActivity");
        if (null != activity) {
            final Intent intent = activity.getIntent();
            // Before Android P the old activity is finished first. From P on it is left to the
            // CLEAR_TASK flag below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                activity.finish();
            }
            if (null != intent) {
                // The same intent is started again in a fresh task, which clears the old stack, so
                // the activity is rebuilt from its original extras.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } else {
                // If there is no activity or it has no intent, the app's launcher activity is
                // started instead.
                launchMainActivity(context);
            }
        } else {
            launchMainActivity(context);
        }
    }

    /**
     * Attempts to launch the first Activity that was running before this one was stopped (the "Home"
     * Activity). If a main activity cannot be found, just launches Android's home screen instead.
     * <p>
     * NOTE: If this is called from an Application (but not inside any type of Activity) then the
     * main-activity will be launched as a new Task, which is probably not what you want. Take care!
     * </p>
     *
     * @param context The app context
     */
    public static void launchMainActivity(final Context context) {
        launchMainActivity(context, false);
    }

    /**
     * Attempts to launch the first Activity that was running before this one was stopped (the "Home"
     * Activity). If a main activity cannot be found, just launches Android's home screen instead.
     * <p>
     * NOTE: If this is called from an Application (but not inside any type of Activity) then the
     * main-activity will be launched as a new Task, which is probably not what you want. Take care!
     * </p>
     *
     * @param context       The app context
     * @param showPinWizard A boolean flag to show or not PIN wizard
     */
    public static void launchMainActivity(final Context context, final boolean showPinWizard) {
        // A null context makes this do nothing.
        if (context != null) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            // The package may have no launcher entry. In that case the device home screen is
            // opened instead.
            if (intent == null) {
                // Something has gone seriously wrong, just launch the Android Home screen instead
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
            }

            // NEW_TASK is required when the context is not an activity, and CLEAR_TASK drops any
            // existing back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (showPinWizard) {
                intent.putExtra(IonAuthnActivity.SHOW_PIN_WIZARD_EXTRA, true);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Starts the SSOSessionEndActivity to show information to the user indicating that the session has ended.
     *
     * @param context       the context in which activity is called. If the context is null, then application's context would be used to invoke activity
     * @param provisionedTenant The tenant provisioning data of the tenant that the session was created for
     * @param fromUserInitiatedSessionEnd is the session end initiated by the user
     */
    public static void startSSOSessionEndedActivity(@Nullable Context context, @Nullable final ProvisionedTenant provisionedTenant, final boolean fromUserInitiatedSessionEnd) {

        Context appContext;

        // A null context falls back to the application context, which needs NEW_TASK, and that
        // flag is set below.
        if (context == null) {
            Logger.e(TAG, "context is null");
            appContext = IonApplication.getInstance().getApplicationContext();
        } else {
            appContext = context;
        }

        Logger.d(TAG, "startSSOSessionEndedActivity");
        Intent intent = new Intent(appContext, SSOSessionEndActivity.class);

        // Preventing Session End Activity from occurring more than once
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Setting User Initiated Extra in the Intent
        intent.putExtra("USER_INITIATED_EXTRA", fromUserInitiatedSessionEnd);

        // The tenant extra is added only when a display name exists. The receiving activity must
        // cope with it being absent.
        if (provisionedTenant != null && provisionedTenant.tenantDisplay != null) {
            intent.putExtra("LAST_TENANT_EXTRA", provisionedTenant.tenantDisplay);
        }

        appContext.startActivity(intent);
    }

    /**
     * Determines if the unlock bypass capability is enabled on this application.
     *
     * @param context The context to run through
     * @return True if the unlock can be bypassed, otherwise false
     */
    public static boolean isUnlockEmergencyBypassEnabled(final Context context) {
        // Bypass counts as enabled when any receiver inside this package handles the bypass
        // action. Flags 0 means no extra query filtering.
        return !context.getPackageManager().queryBroadcastReceivers(createUnlockEmergencyBypassIntent(context), 0).isEmpty();
    }

    /**
     * Create and return an intent used to determine if broadcast receivers are available that will
     * bypass the forced unlock flow.
     *
     * @param context The context to run through
     * @return Intent restricted to this app's package
     */
    public static Intent createUnlockEmergencyBypassIntent(final Context context) {
        final Intent intent = new Intent("com.ixravio.ion.security.UNLOCK_BYPASS_ACTION");
        // Limiting the intent to this package means receivers in other apps never count toward
        // enabling the bypass.
        intent.setPackage(context.getPackageName());

        return intent;
    }

    /**
     * Let SSO Authn State Tracker know that the user is logged in.
     *  @param isUserLogin be true to check if User explicitly logged in,
     *                    otherwise be false ie. not logging in.
     * @return True if user has explicitly logged in
     */
    public static boolean setLoggedIn(boolean isUserLogin) {
        Logger.d(TAG, "setLoggedIn");

        return SSOAuthnStateTracker.onUserLogin(isUserLogin);
    }

    /**
     * Starts the Getting Started flow
     *
     * @param activity         The activity launching the getting started flow
     */
    public static void startGettingStarted(IonActivity activity) {
        Intent getStarted = new Intent(activity, GettingStartedActivity.class);
        getStarted.putExtra("REQUEST_CODE", GettingStartedActivity.SHOW_GETTING_STARTED);
        activity.startActivityWithResult(getStarted);
    }

    /**
     * Forces the authn state of an IonAuthnApplication to be evaluated.
     *
     * @param authnApplication the application whose authentication state is to be evaluated
     */
    @Deprecated
    public static void evaluateAuthentication(@Nonnull IonAuthnApplication authnApplication) {
        // Restores authentication with arguments false and true, then stores the resulting state
        // on the application.
        authnApplication.setAuthnState(authnApplication.restoreAuthentication(false, true));
    }
}
