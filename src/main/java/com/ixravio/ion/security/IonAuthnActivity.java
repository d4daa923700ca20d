package com.ixravio.ion.security;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Activity classes in applications using the Ion Authentication/Authorization Framework should
 * extended this class in order to foster consistent behavior.
 *
 */
public abstract class IonAuthnActivity extends IonActivity implements AuthnActivity {

    private static final String TAG = IonAuthnActivity.class.getSimpleName();

    /**
     * The extra used to tell launcher activity to re-verify authentication.
     */
    public static final String OVERRIDE_UNLOCK = IonAuthnActivity.class.getName() + ".OVERRIDE_UNLOCK";

    // Extra passed into this activity that indicates wizard for setting up biometrics auth needs to be shown upon launch
    public static final String SHOW_BIOMETRIC_WIZARD_EXTRA = "SHOW_BIOMETRIC_WIZARD";

    // Extra passed into this activity that indicates wizard for setting up PIN needs to be shown upon launch
    public static final String SHOW_PIN_WIZARD_EXTRA = "SHOW_PIN_WIZARD";

    public boolean authnCreate;
    public boolean authnStart;
    public boolean authenticated;

    protected boolean sSOTracking = true;

    public boolean overrideUnlock;

    // A boolean flag passed as an extra to this activity to indicate that a PIN setup wizard needs to be displayed
    public boolean showPinWizard;

    // A boolean flag passed as an extra to this activity to indicate that a Biometric setup wizard needs to be displayed
    public boolean showBiometricWizard;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        //let the application know that it is participating in authentication
        IonApplication.getInstance().setIsAuthenticatingApplication(true);

        super.onCreate(savedInstanceState);

        // Every lifecycle step below calls the authentication manager, so a missing one fails fast
        // here.
        if (null == getAuthenticationManager()) {
            throw new IllegalStateException("Authentication manager is null");
        }

        runAuthnLifeCycle(AuthnActivity.State.CREATE);

        // extract PIN wizard flag
        showPinWizard = getIntent().getBooleanExtra(SHOW_PIN_WIZARD_EXTRA, false);

        // extract Biometric wizard flag
        showBiometricWizard = getIntent().getBooleanExtra(SHOW_BIOMETRIC_WIZARD_EXTRA, false);

        overrideUnlock = getIntent().getBooleanExtra(OVERRIDE_UNLOCK, false);
    }

    @Override
    public void onActivityWithResult(ActivityResult result) {

        AuthenticationConstants.IonActivityResult intentResult = new AuthenticationConstants.IonActivityResult(result);

        // 203 is the re-authentication request code
        if (intentResult.getResultCode() == Activity.RESULT_OK && intentResult.getRequestCode() == 203) {
            Logger.d(TAG, "OnReauthn");
            onReauthn();
        }
        super.onActivityWithResult(result);
    }


    @CallSuper
    @Override
    protected void onStart() {
        // The authentication step runs before super.onStart, so subclasses see its outcome in
        // their own onStart.
        runAuthnLifeCycle(AuthnActivity.State.START);
        super.onStart();
    }

    @CallSuper
    @Override
    protected void onResume() {
        // The secure window is applied before the RESUME authentication step and before
        // super.onResume.
        this.enableSecureWindow();
        runAuthnLifeCycle(AuthnActivity.State.RESUME);
        super.onResume();
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(S request) {
        boolean loggedInWithInactivityCheck = getAuthenticationManager().isLoggedInWithInactivityCheck();
        // A request sent while not logged in is still queued, with a warning only. Once a check
        // passes, the flag is cached until onPause clears it.
        if (!authenticated && !loggedInWithInactivityCheck) {
            //In reality this is fine and all requests when not logged in should really be queued. This is something we are okay with potentially missing.
            Logger.w(TAG, "Adding a secured request to queue but the application is not logged in (with inactivity check).");
        } else {//we may have needed to get authenticated first
            authenticated = true;
        }

        return super.addRequest(request);
    }

    @CallSuper
    @Override
    protected void onPause() {
        super.onPause();

        //reset our authenticated flag so that we can check again.
        authenticated = false;
        getAuthenticationManager().setCurrentlyCheckingSecurity(false);
    }

    @CallSuper
    @Override
    protected void onStop() {
        super.onStop();
        authnStart = false;
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideSplash();
    }

    @CallSuper
    @Override
    public void onUserInteraction() {
        //Since this is called very often make sure we don't do anything here that is expensive or noisy.
        if (IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN) {
            getAuthenticationManager().setUserActivity(this);
        }

        super.onUserInteraction();
    }

    @Override
    public void onAuthnCreate() {

    }

    @Override
    public void onAuthnStart() {

    }

    @Override
    public void onAuthnResume() {

    }

    protected void onReauthn() {

    }

    private void runAuthnLifeCycle(AuthnActivity.State state) {
        // A finishing activity skips the authentication step and just drops its authenticated
        // state.
        if (isFinishing()) {
            authenticated = false;
        } else {
            getAuthenticationManager().runAuthnLifeCycle(this, state);
        }
    }

    public AuthenticationManager getAuthenticationManager() {
        return AuthenticationManager.Factory.get();
    }

    public static void setAllowInsecureWindowCapability(boolean allowInsecureWindowCapability) {
        IonAuthnActivity.allowInsecureWindowCapability = allowInsecureWindowCapability;
    }

    public boolean getSSOTracking() {
        return sSOTracking;
    }

    /**
     * Special case (real duress) usage only.
     *
     * @return Returns true if the activity should override the forced unlock request.
     */
    public boolean isOverrideUnlock() {
        return overrideUnlock;
    }
}
