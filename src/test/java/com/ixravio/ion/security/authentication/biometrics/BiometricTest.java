/*
 * Drives the sign-in, PIN and biometric screens through the Device helper, with Robolectric's
 * ShadowBiometricPrompt standing in for the sensor. One test turns biometrics on in the wizard
 * that follows PIN creation and then unlocks with a successful prompt. The other turns biometrics
 * on from the security settings, answers the prompt with a lockout error, and finishes on the PIN
 * screen. Both must end with the app in AuthnState.LOGGED_IN.
 */
package com.ixravio.ion.security.authentication.biometrics;

import static com.ixravio.testing.StandIn.pageSends;
import static com.ixravio.testing.StandIn.sessionStatus;
import static com.ixravio.testing.StandIn.signInWithAccessCode;
import static com.ixravio.testing.StandIn.signInWithPin;
import static com.ixravio.testing.StandIn.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.staff.manager.activities.StaffManagerActivity;
import com.ixravio.testing.Device;
import com.ixravio.testing.FreshProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Biometric set-up after a new PIN, and biometric unlock; Robolectric's biometric shadows are the device. */
@RunWith(FreshProcess.class)
public class BiometricTest {

    /**
     * One Device for each test instance, closed in tearDown.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
        // Stops SSOAuthnStateTracker tracking, so no tracking is carried into the next test.
        SSOAuthnStateTracker.track(false);
    }

    @Test
    public void biometricsSetUpAfterANewPinUnlockTheSession() {
        // An access-code sign-in shows the PIN introduction, and its continue button opens PIN
        // entry.
        signInWithAccessCode(device, "bio.unlock").click(R.id.pin_continue_button);
        typePin(device, "1357");
        // The same PIN typed a second time confirms it; the wait ends when the confirmation dialog
        // appears.
        typePin(device, "1357").until(() -> Device.dialog() != null);
        device.dialogButton("Done");
        // Dismissing the PIN dialog must lead straight to the biometric wizard.
        device.top(BiometricWizardActivity.class);
        // Continue turns biometrics on, and Done closes the wizard; the stored preference must now
        // be true.
        device.click(R.id.pin_continue_button).dialogButton("Done");
        assertTrue(BiometricUtils.userBiometricPreference());

        // The page's AuthenticationLock message locks the app, and because biometrics are on, the
        // biometric unlock screen is shown.
        pageSends(device, "AuthenticationLock").until(() -> device.inFront(BiometricUnlockActivity.class));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        device.until(() -> device.inFront(StaffManagerActivity.class));
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
        // A successful prompt must reach the main screen with the session both logged in and
        // unlocked on the server.
        assertEquals(SessionCheckHandler.Status.unlocked, sessionStatus(device));
    }

    @Test
    public void aBiometricLockOutFallsBackToThePin() {
        signInWithPin(device, "bio.lockout", "1357");
        // Biometrics are turned on from security settings instead of the wizard, and back returns
        // to the page.
        pageSends(device, "AuthenticationShowSecuritySettings").click(R.id.biometric_unlock_switch).back();
        pageSends(device, "AuthenticationLock").until(() -> device.inFront(BiometricUnlockActivity.class));
        // A lockout error must send the user to the PIN unlock screen, not back to sign-in.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out");
        device.until(() -> device.inFront(PinUnlockActivity.class));

        // The PIN set at sign-in still unlocks after the biometric lockout.
        typePin(device, "1357").until(() -> device.inFront(StaffManagerActivity.class));
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
    }
}
