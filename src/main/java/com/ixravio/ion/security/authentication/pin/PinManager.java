package com.ixravio.ion.security.authentication.pin;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * PIN state of the session user and the PIN screens: create, change, remove, unlock and the set-up
 * wizard.
 */
public interface PinManager {

    /**
     * True when the session user has a PIN; PinRemoveWizardActivity stores false here once the
     * server has deleted it.
     */
    boolean currentUserHasPin();

    boolean currentUserHasExceededMaxAttempts();

    void setRemindForPinOnLogin(boolean remindUserOnLogin);

    void startCreatePin(IonActivity ionActivity);

    boolean startPinWizard(IonActivity ionActivity);

    void startDeletePin(IonActivity ionActivity);

    void startChangePin(IonActivity ionActivity);

    void startPinUnlock(IonActivity ionActivity);

    /**
     * Hands out the PIN manager of the current authentication manager.
     */
    final class Factory {
        private Factory() {
        }

        /**
         * @return the PIN manager, or null without an authentication manager
         */
        public static PinManager get() {
            AuthenticationManager authenticationManager = AuthenticationManager.Factory.get();
            // Callers must check for null, because no PIN manager exists until an authentication
            // manager does.
            return authenticationManager == null ? null : authenticationManager.getPinManager();
        }
    }
}
