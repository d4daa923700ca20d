package com.ixravio.ion.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.AccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Launches a web browser for the user to login.
 * @see SSOLoginManager#startLogin
 */
public class SSOLoginActivity extends IonActivity {

    private static final String TAG = SSOLoginActivity.class.getSimpleName();

    /** Completes login if true  */
    public static final String COMPLETE_LOGIN_EXTRA = "COMPLETE_LOGIN";
    private static final String ADDITIONAL_AUTH_EXTRA = "ADDITIONAL_AUTH";
    public static final String LOGIN_USER_ID_EXTRA = "LOGIN_USERID";

    static final String PROVISIONING_FLAG = "provisioning";

    public static final String DISABLE_SSO = "disableSSO";
    public static final String SSO_CODE = "code";
    private boolean completeLogin;
    private String loginAction;
    private int requestCode;
    /** User is re-authorizing a session */
    public static final String UNLOCKING_EXTRA = SSOLoginActivity.class.getName() + ".UNLOCKING";
    boolean unlocking;

    protected static String baseUrl;

    static final String USERNAME_PARAM = "username";
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to true, so a caller that omits the extra gets a full login. With false,
            // the response only records the username in the intent.
            completeLogin = intent.getBooleanExtra(COMPLETE_LOGIN_EXTRA, true);
            loginAction = intent.getAction();
            unlocking = intent.getBooleanExtra(UNLOCKING_EXTRA, false);
            // Is -1 when the caller gave no REQUEST_CODE. completeLogin and completeUnlock write
            // it back into the current intent so that the result intent carries it.
            requestCode = intent.getIntExtra("REQUEST_CODE", -1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this, so replacing the intent lets it read the redirect's
        // FINISH_ACTION and extras rather than those of the intent that first started the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        Logger.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * OS calls this when returning to SSOLoginActivity. With the finish action, completes the
     * login or unlock process, otherwise launches the login page again. Without an intent,
     * completes the unlock or finishes.
     */
    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
        Intent intent = getIntent();
        if (intent == null) {
            Logger.d(TAG, "onResume with intent = null");
            // No intent while unlocking still completes the unlock through a session check rather
            // than cancelling.
            if(unlocking) {
                completeUnlock();
            } else {
                // Do not attempt autoLogin again
                IonAuthnHelper.attemptAutoLogin = false;
                setResult(RESULT_CANCELED);
                finish();
            }
        }  else if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.ixravio.ion.security.FINISH_ACTION")) {
            Logger.d(TAG, "onResume with FINISH_ACTION");
            if (unlocking) {
                completeUnlock();
            } else {
                completeLogin(intent.getExtras());
            }
        } else {
            Logger.d(TAG, "onResume with Login Page closed through dismissal");
            // Clearing the intent before relaunching the login page means that if the user comes
            // back without a new intent, the next onResume takes the null branch and cancels, or
            // completes the unlock, instead of reopening the page again.
            setIntent(null);
            hideErrorDialog();
            SSOLoginManager.startLogin(this, unlocking);
        }
    }


    /**
     * Called when another activity you have launched exits, giving you the request code you started it with,
     * the resulting code it returned, and any additional data from it
     * @param result Result of the activity that was run
     */
    @Override
    public void onActivityWithResult(ActivityResult result) {
        AuthenticationConstants.IonActivityResult ionResult = new AuthenticationConstants.IonActivityResult(result);
        Logger.d(TAG, "onActivityResult request code = " + ionResult.getRequestCode() + " result code = " + ionResult.getResultCode());
        // A failed and a successful forced logout are both handled as the forced logout the log
        // names. Any other result code leaves this activity running.
        if (ionResult.getResultCode() == SSOLoginManager.FORCE_LOGOUT_RESULT_FAILURE || ionResult.getResultCode() == SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS) {
            Logger.d(TAG, "An SSO forced logout occurred");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void loginFailedCheckpoint() {
        OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_FAILED", "SECURITY", null);
    }

    /**
     * Terminates this activity with a failure result and, if possible, returns the user to the tenant
     * management activity.
     */
    private void returnToTenantManagement() {
        // Finish with an error so the calling activity knows login was unsuccessful
        setResult(RESULT_CANCELED);
        // Finishes without a transition animation, so returning to tenant management does not
        // flash this activity.
        overridePendingTransition(0, 0);

        // Since we're returning to the tenant management activity, login should be an option
        if(IonAuthnSessionUtils.getAuthnResponse() == null){
            IonAuthnHelper.attemptAutoLogin = false;
        }
        ProvisionedTenant currentTenant = IonAuthnSessionUtils.getTenantInfo();
        // With a known tenant, logout goes through its region URL so that pending server-side
        // logins are stopped. Without one, the local authentication manager logs out.
        if (currentTenant != null) {
            // Stop pending server-side web application logins and force a logout
            SSOLoginManager.startForceLogout(this, IonSecurityRequestHelper.getRegionUrl(currentTenant.prod, currentTenant.regionId));
        } else {
            IonAuthnApplication.getInstance().getAuthenticationManager().logout(this);
        }
    }

    /**
     * Shows a dialog informing the user they don't have any tenant
     */
    void showLoginNoTenantDialog() {
        // Pressing OK in this dialog only returns to tenant management. It offers no retry.
        DialogInterface.OnClickListener onClickListener = (di,id) -> returnToTenantManagement();
        alertDialog = getDialogs().showError(
                getString(R.string.login_dialog_no_tenant_title),
                null,
                getString(android.R.string.ok),
                onClickListener);
    }

    private void showLoginErrorDialog(VolleyError volleyError) {
        CernVolley.logVolleyError("error accessing login page", volleyError);
        DialogInterface.OnClickListener retryListener = (dialog, id) -> {
            // The intent is cleared before retrying so that a later resume without a new intent
            // cancels instead of looping.
            setIntent(null);
            OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_RETRY_FAILED_LOGIN", "SECURITY", null);
            SSOLoginManager.startLogin(SSOLoginActivity.this, unlocking);
        };
        DialogInterface.OnClickListener cancelListener = (dialog, id) -> {
            OrionEventReporterFactory.getInstance().reportEvent("CANCEL_LOGIN", "SECURITY", null);
            returnToTenantManagement();
        };

        alertDialog = getDialogs().showVolleyErrorWithLogoutOption(volleyError, cancelListener, retryListener);
    }

    private void showInvalidSSOConfigurationError() {
        DialogInterface.OnClickListener logoutListener = (dialog, id) -> {
            OrionEventReporterFactory.getInstance().reportEvent("CANCEL_LOGIN", "SECURITY", null);

            // Finish with an error so the calling activity knows login was unsuccessful
            setResult(RESULT_CANCELED);
            overridePendingTransition(0, 0);

            if(IonAuthnSessionUtils.getAuthnResponse() == null){
                // Since we're returning to the tenant management activity, login should be an option
                IonAuthnHelper.attemptAutoLogin = false;
            }
            ProvisionedTenant currentTenant = IonAuthnSessionUtils.getTenantInfo();
            if (currentTenant != null) {
                Logger.w(TAG, "Force logout due to invalid configuration");
                // Stop pending server-side web application logins and force a logout
                SSOLoginManager.startForceLogout(this, IonSecurityRequestHelper.getRegionUrl(currentTenant.prod, currentTenant.regionId));
            }
            else {
                Logger.w(TAG, "Logout due to invalid configuration.");
                IonAuthnApplication.getInstance().getAuthenticationManager().logout(this);
            }
        };

        alertDialog = getDialogs().showError(getString(R.string.server_error_title_invalid_token),
                getString(R.string.server_error_message_invalid_sso_configuration, AppUtils.getAppName(this)),
                getString(com.ixravio.android.ion.R.string.logout),
                logoutListener);
    }

    private void showServerErrorDialog() {
        DialogInterface.OnClickListener retryListener = (dialog, id) -> {
            setIntent(null);
            OrionEventReporterFactory.getInstance().reportEvent("SECURITY_USER_RETRY_FAILED_LOGIN", "SECURITY", null);
            SSOLoginManager.startLogin(SSOLoginActivity.this,
                    "com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(loginAction));
        };

        DialogInterface.OnClickListener cancelListener = (dialog, id) -> {
            OrionEventReporterFactory.getInstance().reportEvent("CANCEL_LOGIN", "SECURITY", null);

            // Finish with an error so the calling activity knows login was unsuccessful
            setResult(RESULT_CANCELED);
            overridePendingTransition(0, 0);

            if(IonAuthnSessionUtils.getAuthnResponse() == null){
                // Since we're returning to the tenant management activity, login should be an option
                IonAuthnHelper.attemptAutoLogin = false;
            }
            // Cancel still forces a logout here.
            IonAuthnApplication.getInstance().getAuthenticationManager().logout(this);
        };

        alertDialog = getDialogs().showError(getString(R.string.server_error_title_invalid_token),
                getString(R.string.server_error_message_invalid_token, AppUtils.getAppName(this)),
                null,
                null,
                getString(com.ixravio.android.ion.R.string.logout),
                cancelListener,
                getString(com.ixravio.android.ion.R.string.retry),
                retryListener);
    }

    /**
     * Finishes unlocking through an SSO session check and sets the result accordingly
     */
    private void completeUnlock() {
        DialogController dialogController = getDialogs();
        if(dialogController != null) {
            dialogController.showProgressDialog();
        }
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent(this, SSOLoginActivity.class);
        }
        // Same as in completeLogin: a cleared intent is replaced so that REQUEST_CODE reaches the
        // caller with the result.
        intent.putExtra("REQUEST_CODE", requestCode);
        setIntent(intent);
        SSOLoginManager.completeUnlock(this, new SessionCheckHandler() {
            @Override
            public void onSuccess(Status status) {

                // This runs before the status check, so it happens for both the unlocked and the
                // not-unlocked outcome.
                SSOAuthnStateTracker.synchCompleted();
                if(status == Status.unlocked) {
                    // The unauthorized-call retry goes to whichever ION activity is current, and
                    // falls back to this one when there is none.
                    IonActivity activity = IonActivity.getCurrentIONBaseActivity();
                    if (activity == null) {
                        activity = SSOLoginActivity.this;
                    }
                    SSOAuthnStateTracker.track(true);
                    IonAuthnApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
                    IonAuthnSessionUtils.persistHasExceededMaxAttempts(IonApplication.getInstance().getApplicationContext(), false);
                    SSOLoginActivity.this.setResult(RESULT_OK);
                    // Retry unauthorized call without reauthenticating
                    if ("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(loginAction)){
                        // The unlock keeps the session, so calls parked by a 401 or 423 are sent
                        // again; with none parked, the handler only clears its state.
                        IonCommonResponseHandler.handleUnauthorizedLoginResult(activity, !IonCommonResponseHandler.unauthorizedRequests.isEmpty());
                    }
                } else {
                    SSOLoginActivity.this.setResult(RESULT_CANCELED);
                }
                SSOLoginActivity.this.finish();
            }

            @Override
            public boolean onFailure() {
                // Pass back a failure result so that the calling activity knows unlocking failed
                SSOLoginActivity.this.setResult(RESULT_CANCELED);
                SSOLoginActivity.this.finish();
                // Returns false after finishing with RESULT_CANCELED on every failure.
                return false;
            }
        });
    }

    /**
     * Completes the login process by exchanging the authz code from the server through
     * {@link SSOLoginManager#completeLogin}, or shows an error dialog if no code was returned.
     * @param data extras holding the authz code and the disable SSO flag
     */
    private void completeLogin(Bundle data) {
        IonAuthnApplication.backgroundLogoutOccurred = false;
        String authzCode = null;
        // Stays false when no extras arrived, so a missing code then shows the server error dialog
        // rather than the SSO configuration error.
        Boolean disableSSO = false;

        if(data != null) {
            authzCode = data.getString(SSO_CODE);
            disableSSO = data.getBoolean(DISABLE_SSO);
        }

        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent(this, SSOLoginActivity.class);
        }
        // The intent may have been cleared by a retry or by the relaunch in onResume, so a fresh
        // one is built. finishActivity later returns it through setResult(RESULT_OK, getIntent()),
        // so REQUEST_CODE must be on it.
        intent.putExtra("REQUEST_CODE", requestCode);
        setIntent(intent);

        // A missing authz code is reported as a failed login. The disableSSO flag decides which of
        // the two error dialogs is shown.
        if(authzCode == null) {
            loginFailedCheckpoint();
            if(disableSSO){
                showInvalidSSOConfigurationError();
            } else {
                showServerErrorDialog();
            }
        } else {
            DialogController dialogController = getDialogs();
            if(getDialogs() != null) {
                dialogController.showProgressDialog();
            }
            // loginAction is passed on so that a REAUTHENTICATION_ACTION login retries the
            // unauthorized call once it finishes.
            SSOLoginManager.completeLogin(this, new SSOResponseListenerImpl(completeLogin, this, loginAction, authzCode), authzCode);
        }
    }

    /**
     * Hides the error dialog, if present
     */
    private void hideErrorDialog() {
        // The reference is cleared after dismissing so that a second call does nothing.
        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Completes the login process by creating the session using the authz code.
     */
    static class SSOResponseListenerImpl extends CernResponseListenerImpl<CernResponse<SSOAuthnResponse>> {
        private static final String TAG = "CernResponseListener";
        final boolean completeLogin;
        /**
         * Held weakly so that a pending token exchange does not by itself keep this activity in
         * memory.
         */
        final WeakReference<SSOLoginActivity> weakLoginActivity;
        final String loginAction;
        final String token;

        SSOResponseListenerImpl(boolean completeLogin, SSOLoginActivity loginActivity, String loginAction, String token) {
            this.completeLogin = completeLogin;
            this.weakLoginActivity = new WeakReference<>(loginActivity);
            this.loginAction = loginAction;
            this.token = token;
        }

        @Override
        public void onResponse(CernResponse<SSOAuthnResponse> response) {
            final SSOLoginActivity loginActivity = this.weakLoginActivity.get();
            // A collected activity has no screen left to finish; a recreated one starts the
            // sign-in again.
            if (loginActivity == null) {
                return;
            }
            // This may be a re-authentication login updating the ION server session
            if(this.completeLogin){
                OrionEventReporterFactory.getInstance().reportEvent("LOGIN_COMPLETE", "SECURITY", null);
                AuthnResponse authnResponse = response.data.toAuthnResponse();
                authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
                authnResponse.setIsSSOSession(true);

                IonAuthnSessionUtils.setAuthnResponse(loginActivity, authnResponse);
                IonAuthnSessionUtils.persistHasExceededMaxAttempts(loginActivity, false);
                // The screen capture permission for ION activities comes from the capabilities in
                // this login response.
                IonActivity.allowInsecureWindowCapability = response.data.getCapabilities().screenCaptureEnabled();

                final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
                // Without a tenant, the login is reported as failed and the no-tenant dialog is
                // shown. The success event and finish are skipped.
                if(tenant == null) {
                    loginActivity.loginFailedCheckpoint();
                    loginActivity.showLoginNoTenantDialog();
                    return;
                }

                // Determine if realm migration is in progress and switch endpoints/accounts to by deprovisioning old endpoint/account from device
                if (!IonAuthnSessionUtils.isInProvisioningWorkflow() && authnResponse.migrateRealm()) {
                    CernResponseListenerImpl<CernResponse<AccessCodeResponse>> deprovisionListener = new CernResponseListenerImpl<CernResponse<AccessCodeResponse>>() {

                        /** De-provisioning successful, begin the process of re-provisioning. */
                        @Override
                        public void onNoContent(CernResponse<AccessCodeResponse> response) {
                            String username = tenant.user != null ? tenant.user.username : null;

                            OrionEventReporterFactory.getInstance().reportEvent("SECURITY_REALM_MIGRATION_DEPROVISION", "SECURITY", null);

                            // Force a logout
                            SSOLoginManager.startForceLogout(loginActivity, IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));

                            // Reset login state and remove tenant
                            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
                            // The current tenant is removed after the session is deleted. If no
                            // tenants remain, the getting-started flow is started before this
                            // activity finishes.
                            ProvisionedTenantStore.remove(IonAuthnSessionUtils.getTenant());
                            if (ProvisionedTenantStore.getAll().isEmpty()) {
                                IonAuthnHelper.startGettingStarted(loginActivity);
                            }
                            finishActivity(loginActivity);
                        }

                        /** De-provisioning failed, finish the activity */
                        @Override
                        public void onErrorResponse(VolleyError deprovisionError) {
                            // Even when deprovisioning fails, the activity still finishes with
                            // RESULT_OK through finishActivity.
                            finishActivity(loginActivity);
                        }
                    };

                    ProvisioningApiClient.deprovisionTenant(deprovisionListener, loginActivity, tenant.prod, tenant.regionId);
                    // The return makes the deprovision callbacks the only place this activity
                    // finishes on the migration path. The USER_LOGIN_SUCCESSFUL event is not
                    // reported on it.
                    return;
                }

                // Update tenant in tenant store with the successful authnResponse
                try {
                    ProvisionedTenantStore.update(IonAuthnSessionUtils.getTenantId(), IonAuthnSessionUtils.getIdsp(), tenant.isSharedTenant(), authnResponse, loginActivity);
                } catch (IOException e) {
                    // A failed tenant store update is logged and reported, but the login still
                    // goes on to succeed.
                    Logger.w(TAG, "During provisioning update: " + e.getMessage());
                    OrionEventReporterFactory.getInstance().reportException(e, null);
                }

                CookieUtil.copyCookiesToWebview(loginActivity);
                // Outside a provisioning workflow, the complete-login status is recorded and the
                // device cache is synchronized. Inside one, the result is marked with
                // ACCESS_CODE_CLAIMED instead.
                if(IonAuthnSessionUtils.getProvisioningWorkflow() == null) {
                    SSOLoginManager.setCompleteLoginStatus(authnResponse);
                    DeviceStorageUtil.getInstance().synchronizeCache();
                }
                else {
                    // The extra goes onto this activity's own intent. finishActivity later sets
                    // RESULT_OK with that same intent, so the extra survives the second setResult.
                    loginActivity.setResult(RESULT_OK, loginActivity.getIntent().putExtra("com.ixravio.ion.ACCESS_CODE_CLAIMED", true));
                }
            } else {
                SSOAuthnResponse authResponse = response.data;
                // Each link is checked, so a response without a user or a username leaves the
                // intent unchanged.
                if(authResponse != null && authResponse.getUser() != null && authResponse.getUser().getUsername() != null) {
                    loginActivity.getIntent().putExtra(LOGIN_USER_ID_EXTRA, authResponse.getUser().getUsername());
                }
            }
            OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_SUCCESSFUL", "SECURITY", null);
            SSOAuthnStateTracker.track(true);
            finishActivity(loginActivity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            final SSOLoginActivity loginActivity = this.weakLoginActivity.get();
            // Report the failure, hide the progress dialog and show an error dialog
            OrionEventReporterFactory.getInstance().reportEvent("USER_LOGIN_FAILED", "SECURITY", null);
            OrionEventReporterFactory.getInstance().reportException(
                    new Throwable("Token exchange failed (most likely due to an invalid_grant)."), null);
            if (loginActivity == null) {
                return;
            }
            // Hides the progress dialog that completeLogin showed before the exchange started, so
            // that it does not stay behind the error dialog.
            DialogController dialogController = loginActivity.getDialogs();
            if(dialogController != null) {
                dialogController.hideProgressDialog();
            }
            loginActivity.showLoginErrorDialog(error);
        }

        private void finishActivity(IonActivity activity) {
            // For REAUTHENTICATION_ACTION, the unauthorized call is handed back with true before
            // the result is set, so the retry happens with the new session.
            if ("com.ixravio.ion.security.REAUTHENTICATION_ACTION".equals(this.loginAction)){
                IonCommonResponseHandler.handleUnauthorizedLoginResult(activity, true);
            }
            // Pass back a success result so that the calling activity knows login was successful
            activity.setResult(RESULT_OK, activity.getIntent());
            activity.finish();
        }
    }
}
