/*
 * Checks that the security settings opened from the web app offer rows matching the user's PIN
 * state: create only without a PIN, change and remove with one, and biometrics enabled only with a
 * PIN. Sign-in and the page message go through StandIn helpers; the last test instead rebuilds the
 * activity from a saved state with no sign-in behind it.
 */
package com.ixravio.ion.security;

import static com.ixravio.testing.StandIn.pageSends;
import static com.ixravio.testing.StandIn.signInWithAccessCode;
import static com.ixravio.testing.StandIn.signInWithPin;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.testing.Device;
import com.ixravio.testing.FreshProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The security settings the page opens: its rows follow the user's PIN state. */
@RunWith(FreshProcess.class)
public class SecuritySettingsActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Device.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
        SSOAuthnStateTracker.track(false);
        SSOActivityTransmitter.stopActivityScheduler();
    }

    @Test
    public void withoutAPinOnlyCreateIsOffered() {
        // Signing in with the access code and cancelling PIN creation leaves the user with no PIN.
        signInWithAccessCode(device, "settings.nopin").click(R.id.pin_cancel_button);
        SecuritySettingsActivity settings = pageSends(device, "AuthenticationShowSecuritySettings").top(SecuritySettingsActivity.class);
        assertNull(settings.findViewById(R.id.btn_change_pin));
        assertNull(settings.findViewById(R.id.btn_remove_pin));
        // Biometric unlock needs a PIN, so the switch is disabled here.
        assertFalse(settings.findViewById(R.id.biometric_unlock_switch).isEnabled());

        device.click(R.id.btn_create_pin);
        // The create row opens PIN entry.
        assertTrue(device.inFront(PinEntryActivity.class));
    }

    @Test
    public void withAPinChangeRemoveAndBiometricsAreOffered() {
        signInWithPin(device, "settings.pin", "1357");
        SecuritySettingsActivity settings = pageSends(device, "AuthenticationShowSecuritySettings").top(SecuritySettingsActivity.class);
        assertNull(settings.findViewById(R.id.btn_create_pin));
        assertNotNull(settings.findViewById(R.id.btn_change_pin));
        assertNotNull(settings.findViewById(R.id.btn_remove_pin));

        SwitchCompat biometrics = settings.findViewById(R.id.biometric_unlock_switch);
        // With a PIN the biometric switch can be used; clicking it sets the stored biometric
        // preference.
        assertTrue(biometrics.isEnabled());
        device.click(biometrics);
        assertTrue(BiometricUtils.userBiometricPreference());
    }

    @Test
    public void settingsRestoredWithoutTheSignInResponseStillOpen() {
        // The process was restarted while the settings were open: the sign-in response is gone.
        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup(new Bundle()).get();
        // With no sign-in response the switch shows as off, and the screen still opens.
        assertFalse(((SwitchCompat) settings.findViewById(R.id.biometric_unlock_switch)).isChecked());
    }
}
