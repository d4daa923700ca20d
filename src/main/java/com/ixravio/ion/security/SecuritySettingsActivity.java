/*
 * Shapes the security settings screen from the current authentication session. It removes PIN rows
 * that do not fit the user's PIN state, wires the remaining rows to PIN manager flows, and sets up
 * the biometric unlock switch. onCreate decides which rows stay by calling the remove helpers.
 * Each helper detaches children from the shared securitySettingsView container, so the container
 * must be assigned before any of them runs. onResume re-checks the biometric switch every time the
 * screen comes back, and it also disables the switch when the user has no PIN, a condition
 * onCreate does not check.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelperImpl;

public class SecuritySettingsActivity extends IonAuthnActivity {
    private final static String TAG = SecuritySettingsActivity.class.getSimpleName();
    /**
     * Container that the remove helpers detach rows from; every helper dereferences it, so they
     * may only run after the null check in onCreate.
     */
    private LinearLayout securitySettingsView;
    private View changePINButton;
    private View createPINButton;
    private View removePINButton;
    /**
     * Assigned in onCreate and used again in onResume, which runs after onCreate, so the switch is
     * configured twice on first display.
     */
    private SwitchCompat biometricSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_security_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.security_settings_title);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        securitySettingsView = findViewById(R.id.vw_security_settings);
        createPINButton = findViewById(R.id.btn_create_pin);
        changePINButton = findViewById(R.id.btn_change_pin);
        removePINButton = findViewById(R.id.btn_remove_pin);
        // Kept local because only onCreate's debug-build branch uses it.
        View pinWizardButton = findViewById(R.id.btn_pin_wizard);
        biometricSwitch = findViewById(R.id.biometric_unlock_switch);

        // Without the container every later removeView call would fail, so nothing else is set
        // up.
        if (securitySettingsView == null) {
            // Returning here skips all PIN and biometric setup, but onResume still runs and uses
            // biometricSwitch.
            return;
        }

        // Configure the visibility of pin buttons according to the state of
        // the authentication response and pin service previous connection check
        if (IonAuthnSessionUtils.getAuthnResponse() != null &&
                IonAuthnSessionUtils.getAuthnResponse().getUser() != null &&
                IonAuthnSessionUtils.getAuthnResponse().getUser().isPinServiceDown() ) {
            // All three PIN actions are removed. The pin-service-unavailable row stays, because
            // removePINServiceUnavailable is called only in the two branches below.
            Logger.d(TAG, "PIN service unknown, removing create/change/remove PIN buttons");
            removeChangePIN();
            removeRemovePIN();
            removeCreatePIN();
        } else {
            // Authn response exists and user does not have PIN, remove Change & Remove PIN buttons
            if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null &&
                    !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
                Logger.d(TAG, "User has no PIN, removing change/remove PIN buttons");
                removeChangePIN();
                removeRemovePIN();
                removePINServiceUnavailable();

                // create pin button starts the create PIN flow
                if (createPINButton != null) {
                    // The PIN manager is looked up when the button is clicked, not when the screen
                    // is built. This screen finishes even when the factory returns null, so the
                    // click then simply closes settings.
                    createPINButton.setOnClickListener(view -> {
                        IonPinManager pinManager = (IonPinManager) PinManager.Factory.get();
                        if (pinManager != null) {
                            pinManager.startCreatePin(IonActivity.getCurrentIONBaseActivity());
                        }
                        finish();
                    });
                }
                // Authn response exists and user has PIN, remove Create PIN button and show Change/Remove PIN
            } else if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null &&
                    IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
                // This branch and the one above reach here only when the response and user are
                // non-null, so a missing session falls through to the error branch.
                Logger.d(TAG, "User has  PIN, removing create PIN button");
                removeCreatePIN();
                removePINServiceUnavailable();

                // change pin button starts the change PIN flow
                if (changePINButton != null) {
                    changePINButton.setOnClickListener(view -> {
                        IonPinManager pinManager = (IonPinManager) PinManager.Factory.get();
                        if (pinManager != null) {
                            pinManager.startChangePin(IonActivity.getCurrentIONBaseActivity());
                        }
                        finish();
                    });
                }

                // remove pin button starts the delete PIN flow
                if (removePINButton != null) {
                    removePINButton.setOnClickListener(view -> {
                        IonPinManager pinManager = (IonPinManager) PinManager.Factory.get();
                        if (pinManager != null) {
                            pinManager.startDeletePin(IonActivity.getCurrentIONBaseActivity());
                        }
                        finish();
                    });
                }

            } else {
                // Other conditions are not expected, log an error and stop
                Logger.e(TAG, "Authn response or user null - authnResponse: " + IonAuthnSessionUtils.getAuthnResponse());
                // Returning skips the wizard and biometric setup below; the switch is then
                // configured only by onResume.
                return;
            }
        }

        // only show PIN wizard if this is a debug build
        if (!IonApplication.getInstance().isDebugBuild()) {
            // In release builds the wizard row is always detached, whether or not it was found.
            securitySettingsView.removeView(pinWizardButton);
        } else {
            if (pinWizardButton != null) {
                // refuse to launch the pin wizard if a PIN currently exists (can't PIN wizard without first removing PIN)
                pinWizardButton.setOnClickListener(view -> {
                    PreferenceHelperImpl preferenceHelper = new PreferenceHelperImpl(getApplicationContext());

                    // hasPin is read from the session at click time, so a PIN created after the
                    // screen opened still blocks the wizard.
                    if (IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
                        Toast.makeText(this, "Remove PIN to launch pin wizard", Toast.LENGTH_LONG).show();
                    } else {
                        // The reminder flag is set before the wizard starts, even if the factory
                        // then returns no manager.
                        preferenceHelper.setRemindForPin(true);
                        IonPinManager pinManager = (IonPinManager) PinManager.Factory.get();
                        if (pinManager != null) {
                            pinManager.startPinWizard(this);
                        }
                    }
                });
            }
        }

        // The switch becomes active only when the device has biometric hardware and at least one
        // enrolled biometric; otherwise it is disabled with an explanatory message.
        if (BiometricUtils.deviceHasBiometricAbility(getApplicationContext()) &&
            BiometricUtils.hasBiometricsEnrolled(getApplicationContext())){
            biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                BiometricUtils.setUserBiometricPreference(isChecked);
                BiometricUtils.setRemindForBiometric(false);
            });
            // The listener is attached before setChecked, so a change in checked state fires it.
            // For example, with a stored preference of true and the switch starting unchecked,
            // this call stores true again and clears the biometric reminder.
            biometricSwitch.setChecked(BiometricUtils.userBiometricPreference());
        } else{
            biometricSwitch.setEnabled(false);
            TextView noBiometricMessage = findViewById(R.id.biometric_unable_message);
            noBiometricMessage.setText(getString(R.string.biometric_device_cannot_support_message));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView noBiometricMessage = findViewById(R.id.biometric_unable_message);
        User user = IonAuthnSessionUtils.getUser();

        // The switch is disabled when the user is known and has no PIN, when nothing is enrolled,
        // or when the device lacks biometric ability. A null user alone does not disable it: a
        // null user with enrolled biometrics takes the else branch.
        if( (user != null && !user.hasPin()) ||
            !BiometricUtils.hasBiometricsEnrolled(this) ||
            !BiometricUtils.deviceHasBiometricAbility(this)){

            // If the switch was on and onCreate's listener is still attached, unchecking it here
            // fires that listener, which stores false as the preference and clears the reminder.
            biometricSwitch.setChecked(false);
            biometricSwitch.setEnabled(false);
            noBiometricMessage.setText(getString(R.string.biometric_device_cannot_support_message));

        } else {
            biometricSwitch.setEnabled(true);
            // Clears any message that onCreate or an earlier resume left behind.
            noBiometricMessage.setText("");

            // A view holds a single checked-change listener, so this replaces the one set in
            // onCreate or in an earlier resume.
            biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                BiometricUtils.setUserBiometricPreference(isChecked);
                BiometricUtils.setRemindForBiometric(false);
            });
            // As in onCreate, the listener is already attached, so a change of state here also
            // writes the preference back and clears the reminder.
            biometricSwitch.setChecked(BiometricUtils.userBiometricPreference());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id comes from the up arrow enabled in onCreate; it is handled like the back
        // button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the create PIN button and its footer from the view
     */
    private void removeCreatePIN() {
        // The footer is looked up by id on each call rather than stored in a field.
        View moreCreatePIN = findViewById(R.id.vw_create_pin_footer);
        securitySettingsView.removeView(createPINButton);
        securitySettingsView.removeView(moreCreatePIN);
    }

    /**
     * Removes the change PIN button and its footer from the view
     */
    private void removeChangePIN() {
        View moreChangePIN = findViewById(R.id.vw_change_pin_footer);
        securitySettingsView.removeView(changePINButton);
        securitySettingsView.removeView(moreChangePIN);
    }

    /**
     * Removes the remove PIN button and its footer from the view
     */
    private void removeRemovePIN() {
        View moreRemovePIN = findViewById(R.id.vw_remove_pin_footer);
        securitySettingsView.removeView(removePINButton);
        securitySettingsView.removeView(moreRemovePIN);
    }

    /**
     * Removes the PIN service unavailable button and its footer from the view
     */
    private void removePINServiceUnavailable() {
        // Called only when the PIN service is not marked down, so the unavailable row remains
        // visible only in that case.
        View pinServiceUnavailableDivider = findViewById(R.id.vw_pin_service_unavailable_footer);
        View pinServiceUnavailableButton = findViewById(R.id.btn_pin_service_unavailable);
        securitySettingsView.removeView(pinServiceUnavailableButton);
        securitySettingsView.removeView(pinServiceUnavailableDivider);
    }
}
