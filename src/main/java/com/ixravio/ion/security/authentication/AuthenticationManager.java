/*
 * Declares the session operations of the Ion authentication framework: login, reauthentication and
 * forced login, lock and unlock, logout on the server or on this device only, and session and
 * security checks. It also gives access to the PIN and biometric managers and the status-code
 * handler. Callers never keep a manager. They go through Factory.get, which asks the running
 * IonApplication for its manager on each call. BiometricManager.Factory reaches its manager
 * through this same lookup.
 */
package com.ixravio.ion.security.authentication;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.AuthnActivity;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.SessionCheckHandler;

import org.json.JSONObject;

/**
 * Login, lock, unlock, logout and session checks of an application using the Ion
 * Authentication/Authorization Framework.
 */
public interface AuthenticationManager {

    /**
     * SSOAuthzManager calls this for a logout that ends the session on this device only, and calls
     * logout when the server session must be deleted too.
     */
    void logoutClientOnly(IonActivity ionActivity);

    void logout(Context context);

    void userInitiatedLogout(Context context);

    void lockSession(IonActivity ionActivity);

    /**
     * BiometricUnlockActivity treats both onResponse and onNoContent of the listener as a
     * successful unlock.
     */
    void unlockSession(IonActivity ionActivity, CernResponseListener<CernResponse<JSONObject>> listener);

    void startUnlock(IonActivity ionActivity);

    void startLogin(IonActivity ionActivity, String hint);

    void startReauthentication(IonActivity ionActivity, String hint);

    void deleteSession(CernResponseListener<CernResponse<String>> responseListener);

    /**
     * BiometricUnlockActivity calls this with a null hint and isUnlocking false when the session
     * has no user or tenant.
     */
    void forceLogin(IonActivity ionActivity, String hint, boolean isUnlocking);

    boolean isLoggedIn();

    AuthnState getAuthnState();

    boolean isLoggedInWithInactivityCheck();

    void runAuthnLifeCycle(IonAuthnActivity activity, AuthnActivity.State state);

    void enforceSecurity(IonActivity ionActivity);

    void enforceAuthnState(IonActivity ionActivity);

    void setUserActivity(Context context);

    void setAuthnTrackerState(AuthnState authnState);

    PinManager getPinManager();

    BiometricManager getBiometricManager();

    AuthnState restoreAuthentication(boolean fromOrion, boolean clientOnly);

    void deprovisioningLogin(IonActivity activity);

    boolean initializeAuthSession(IonActivity ionActivity);

    void checkSession(IonActivity ionActivity, SessionCheckHandler handler);

    IonResponseHandler getResponseHandler();

    void setCurrentlyCheckingSecurity(boolean isChecking);

    /**
     * Hands out the application's manager on every call, so a manager dropped by
     * IonAuthnApplication.resetSSOState is never reused.
     */
    final class Factory {
        private Factory() {
        }

        /**
         * @return the manager of the IonAuthnApplication, or null when the application is not one
         */
        public static AuthenticationManager get() {
            IonApplication application = IonApplication.getInstance();
            // Any other application type yields null, so callers that dereference the result at
            // once, as SSOAuthzManager.logout does, need an IonAuthnApplication.
            if (application instanceof IonAuthnApplication) {
                return ((IonAuthnApplication) application).getAuthenticationManager();
            }
            return null;
        }
    }
}
