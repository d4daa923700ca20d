package com.ixravio.ion.security.authentication.biometrics;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.R;

/**
 * Biometric set-up wizard: turns the biometric unlock on, or is skipped.
 */
public class BiometricWizardActivity extends IonAuthnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a logged-in session the wizard closes before showing anything.
        if (!getAuthenticationManager().isLoggedIn()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_biometric_create_wizard);
        setTitle(R.string.biometric_setup_title);

        // The create button shares the PIN wizard's continue id. Without an enrolled biometric the
        // user is told to enrol one in the device settings first, and the wizard stays open.
        findViewById(R.id.pin_continue_button).setOnClickListener(v -> {
            if (!BiometricUtils.hasBiometricsEnrolled(this)) {
                getDialogs().showError(getString(R.string.biometric_setup_title),
                        getString(R.string.biometric_create_help_message), getString(android.R.string.ok), null);
                return;
            }
            // Set before the success dialog, so the preference holds even if that dialog is never
            // confirmed.
            BiometricUtils.setUserBiometricPreference(true);
            // The wizard stays open behind the success dialog and finishes only from the dialog's
            // last callback.
            getDialogs().showError(getString(R.string.biometric_created_title), getString(R.string.biometric_success_message),
                    getString(R.string.biometric_done_button), null, null, null, null, null, dialog -> finish());
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.biometric_skip_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Skipping leaves the biometric preference off; IonBiometricManager already turned the
        // reminder off when it opened the wizard.
        if (item.getItemId() == R.id.biometric_skip_menu) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
