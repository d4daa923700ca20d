package com.ixravio.ion.security.authentication;

import android.content.Intent;

import com.ixravio.ion.security.IonAuthnActivity;

/**
 * Base of an application's single-task launcher activity. A relaunch arrives through onNewIntent,
 * so the launch extras are read again there.
 */
public abstract class SingleTaskIonAuthnActivity extends IonAuthnActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the relaunch.
        setIntent(intent);
        // A missing extra resets its flag to false rather than keeping the old value.
        showPinWizard = intent.getBooleanExtra(SHOW_PIN_WIZARD_EXTRA, false);
        showBiometricWizard = intent.getBooleanExtra(SHOW_BIOMETRIC_WIZARD_EXTRA, false);
        overrideUnlock = intent.getBooleanExtra(OVERRIDE_UNLOCK, false);
    }
}
