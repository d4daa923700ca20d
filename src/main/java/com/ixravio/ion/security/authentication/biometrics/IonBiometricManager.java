package com.ixravio.ion.security.authentication.biometrics;

import android.app.Application;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

public class IonBiometricManager implements BiometricManager {
    private static final String TAG = "IonBiometricManager";
    private final Application application;

    public IonBiometricManager(Application application) {
        this.application = application;
    }

    /**
     * Starts the biometric set-up wizard once, for a user of a personal tenant who has a PIN and
     * has not turned biometrics on, while SSO unlock is allowed and the reminder is on.
     */
    @Override
    public boolean startBiometricWizard(IonActivity ionActivity) {
        User user = IonAuthnSessionUtils.getUser();
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        // Returns false for a null activity instead of throwing. A shared tenant, or a user who
        // has already turned biometrics on, is never offered the wizard.
        if (ionActivity == null || user == null || !user.hasPin() || tenant == null || tenant.isSharedTenant()
                || !IonAuthnSessionUtils.shouldShowSSOUnlock() || !BiometricUtils.remindForBiometric()
                || BiometricUtils.userBiometricPreference()) {
            return false;
        }
        Logger.d(TAG, "showBiometricWizard");
        // Every start pass offers the wizard while the reminder is on, so it is turned off here.
        BiometricUtils.setRemindForBiometric(false);
        // Built on the application, but started from the activity, so no NEW_TASK flag is needed.
        Intent intent = new Intent(application, BiometricWizardActivity.class);
        // REORDER_TO_FRONT brings an existing wizard forward instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ionActivity.startActivity(intent);
        return true;
    }

    /**
     * Starts the activity that unlocks the session with a biometric.
     */
    @Override
    public void startBiometricUnlock(IonActivity ionActivity) {
        Logger.d(TAG, "startBiometricUnlock");
        Intent intent = new Intent(ionActivity, BiometricUnlockActivity.class);
        // SINGLE_TOP stops a repeat call from stacking a second unlock screen while one is on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ionActivity.startActivity(intent);
    }
}
