package com.ixravio.ion.security.authentication.biometrics;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * The biometric screens: the set-up wizard and the biometric unlock.
 */
public interface BiometricManager {

    /**
     * Offers the biometric set-up wizard when it applies.
     *
     * @return true if the wizard was launched
     */
    boolean startBiometricWizard(IonActivity ionActivity);

    /**
     * IonBiometricManager starts the unlock screen with SINGLE_TOP, so a repeat call reuses an
     * instance on top.
     */
    void startBiometricUnlock(IonActivity ionActivity);

    /**
     * Hands out the biometric manager of the current authentication manager.
     */
    final class Factory {
        private Factory() {
        }

        /**
         * @return the biometric manager, or null without an authentication manager
         */
        public static BiometricManager get() {
            AuthenticationManager authenticationManager = AuthenticationManager.Factory.get();
            // Null propagates when the application has no authentication manager.
            return authenticationManager == null ? null : authenticationManager.getBiometricManager();
        }
    }
}
