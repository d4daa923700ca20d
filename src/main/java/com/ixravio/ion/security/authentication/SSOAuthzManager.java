package com.ixravio.ion.security.authentication;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;

/**
 * Logout on an authorization change, such as a deprovisioned device or a failed provisioning.
 * While such a logout runs, session checks can be told to stand down.
 */
public class SSOAuthzManager {
    private static final String TAG = SSOAuthzManager.class.getSimpleName();

    /**
     * Static, so all instances share one flag. It stays true until finishLoggingOut is called.
     */
    private static boolean loggingOut = false;

    public static boolean isLoggingOut() {
        return loggingOut;
    }

    /**
     * Called when a logout has finished, whichever path started it.
     */
    public static void finishLoggingOut() {
        loggingOut = false;
    }

    /**
     * @param ionActivity       the activity the logout starts from
     * @param logoutFromServer  true deletes the server session as well, false ends the session on
     *                          this device only
     * @param holdSessionChecks true makes session checks stand down at once, until the logout
     *                          finishes
     */
    public void logout(IonActivity ionActivity, boolean logoutFromServer, boolean holdSessionChecks) {
        Logger.d(TAG, "logout fromServer:" + logoutFromServer + " holdSessionChecks:" + holdSessionChecks);
        // A logout without holdSessionChecks leaves the flag as it is, so an earlier hold still
        // stands.
        if (holdSessionChecks) {
            // Set before the logout call, so session checks made during the logout already see the
            // hold.
            loggingOut = true;
        }
        if (logoutFromServer) {
            AuthenticationManager.Factory.get().logout(ionActivity);
        } else {
            AuthenticationManager.Factory.get().logoutClientOnly(ionActivity);
        }
    }

    public static final class Factory {
        private static final SSOAuthzManager INSTANCE = new SSOAuthzManager();

        private Factory() {
        }

        public static SSOAuthzManager get() {
            return INSTANCE;
        }
    }
}
