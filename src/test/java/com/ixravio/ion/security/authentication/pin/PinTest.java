/*
 * Drives PIN creation, change, unlock and removal through the Device helper and StandIn, against
 * server answers. Each test signs in with an access code or with an existing PIN, then works the
 * PIN screens by typing digits, waiting until a screen, error text or dialog appears, and pressing
 * dialog buttons. Results are checked on the visible text, the screen in front, AuthnState and the
 * user's PIN flags from IonAuthnSessionUtils. The title and message helpers read the action bar
 * title of the top activity and the message of the open dialog.
 */
package com.ixravio.ion.security.authentication.pin;

import static com.ixravio.testing.StandIn.pageSends;
import static com.ixravio.testing.StandIn.sessionStatus;
import static com.ixravio.testing.StandIn.signInWithAccessCode;
import static com.ixravio.testing.StandIn.signInWithPin;
import static com.ixravio.testing.StandIn.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.staff.manager.activities.StaffManagerActivity;
import com.ixravio.testing.Device;
import com.ixravio.testing.FreshProcess;
import com.ixravio.testing.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The user's PIN runs against the stand-in: create, change, unlock and remove. */
@RunWith(FreshProcess.class)
public class PinTest {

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
    public void pinIsTypedTwiceAndCreated() {
        signInWithAccessCode(device, "pin.create").click(R.id.pin_continue_button);
        typePin(device, "1357");
        // After the first entry the same screen asks for confirmation.
        assertEquals("Confirm PIN", title());
        typePin(device, "1357").until(() -> Device.dialog() != null);
        device.dialogButton("Done");

        assertFalse(device.inFront(PinEntryActivity.class));
        // The status call refreshes the user from the server, so hasPin reflects what the server
        // stored.
        sessionStatus(device);
        assertTrue(IonAuthnSessionUtils.getUser().hasPin());
    }

    @Test
    public void mismatchShowsTheMessageAndAnObviousPinIsRefused() {
        signInWithAccessCode(device, "pin.refused").click(R.id.pin_continue_button);
        typePin(device, "1357");
        // A different second entry must show the mismatch text in the error area, not a dialog.
        typePin(device, "2468");
        TextView error = device.top().findViewById(R.id.pin_error_message_area);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("The PINs did not match. Try again.", error.getText().toString());

        // "1111" typed twice matches, yet the server must refuse it as too easy to guess.
        typePin(device, "1111");
        typePin(device, "1111").until(() -> Device.dialog() != null);
        assertEquals("That PIN is too easy to guess. Choose another.", message());
        device.dialogButton("Continue");
        // After Continue the user still has no PIN and stays on PIN entry to choose another.
        assertFalse(IonAuthnSessionUtils.getUser().hasPin());
        assertTrue(device.inFront(PinEntryActivity.class));
    }

    @Test
    public void pinIsChangedAndTheNewOneUnlocks() {
        signInWithPin(device, "pin.change", "1357");
        pageSends(device, "AuthenticationShowSecuritySettings").click(R.id.btn_change_pin);
        assertEquals("Enter Current PIN", title());
        // The current PIN must be checked before the title changes to ask for the new one.
        typePin(device, "1357").until(() -> "Enter New PIN".equals(title()));
        typePin(device, "2468");
        typePin(device, "2468").until(() -> Device.dialog() != null);
        assertEquals("Your PIN was changed.", message());
        device.dialogButton("Done");

        // Locking after the change shows PIN unlock, and only the new PIN is typed to unlock.
        pageSends(device, "AuthenticationLock").until(() -> device.inFront(PinUnlockActivity.class));
        typePin(device, "2468").until(() -> device.inFront(StaffManagerActivity.class));
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
    }

    @Test
    public void lockedSessionUnlocksWithThePinAfterAWrongOne() {
        signInWithPin(device, "pin.unlock", "1357");
        pageSends(device, "AuthenticationLock").until(() -> device.inFront(PinUnlockActivity.class));
        // While the PIN screen is up, the app is in PIN_REQUIRED.
        assertEquals(AuthnState.PIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());

        TextView error = device.top().findViewById(R.id.pin_error_message_area);
        // A wrong PIN keeps the user on the screen with the error shown.
        typePin(device, "9753").until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Incorrect PIN. Try again.", error.getText().toString());

        typePin(device, "1357").until(() -> device.inFront(StaffManagerActivity.class));
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
    }

    @Test
    public void unlockAnsweredWithAProxysErrorPageLetsTheUserTryAgain() {
        signInWithPin(device, "pin.proxy", "1357");
        pageSends(device, "AuthenticationLock").until(() -> device.inFront(PinUnlockActivity.class));
        // The next unlock request gets a 404 with an HTML body, as a proxy would send; the app
        // must show the usual incorrect-PIN text.
        StandIn.server().failNext("/api/v2/authn/session/pin/unlock", 404, "<html><body>Not Found</body></html>");

        TextView error = device.top().findViewById(R.id.pin_error_message_area);
        typePin(device, "1357").until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Incorrect PIN. Try again.", error.getText().toString());
        // The retry with the same PIN reaches the server normally and unlocks.
        typePin(device, "1357").until(() -> device.inFront(StaffManagerActivity.class));
    }

    @Test
    public void tooManyWrongPinsLeadToReauthentication() {
        signInWithPin(device, "pin.attempts", "1357");
        pageSends(device, "AuthenticationLock").until(() -> device.inFront(PinUnlockActivity.class));
        // At most five wrong PINs are typed, stopping early once a dialog appears; the error view
        // is looked up again on each pass from the current top screen.
        for (int i = 0; i < 5 && Device.dialog() == null; i++) {
            TextView error = device.top().findViewById(R.id.pin_error_message_area);
            // Each wait ends either on the error text or on the dialog that ends the attempts.
            typePin(device, "9753").until(() -> error.getVisibility() == View.VISIBLE || Device.dialog() != null);
        }
        assertEquals("Too many incorrect PINs. Sign in again.", message());
        device.dialogButton("Continue");

        // The user is marked as over the attempt limit.
        assertTrue(IonAuthnSessionUtils.getUser().hasExceededMaxAttempts());
        assertTrue(device.inFront(SSOLockInterstitialActivity.class));
        // The lock screen in front was opened with the reauthentication action, so the user must
        // sign in again.
        assertEquals("com.ixravio.ion.security.REAUTHENTICATION_ACTION", device.top().getIntent().getAction());
    }

    @Test
    public void pinIsRemoved() {
        signInWithPin(device, "pin.remove", "1357");
        pageSends(device, "AuthenticationShowSecuritySettings").click(R.id.btn_remove_pin);
        // The remove button in the removal wizard sends the request; the wait ends on the result
        // dialog.
        device.click(R.id.pin_remove_button).until(() -> Device.dialog() != null);
        assertEquals("Your PIN was removed.", message());
        device.dialogButton("Done");

        assertFalse(device.inFront(PinRemoveWizardActivity.class));
        // The status call refreshes the user, so hasPin reflects the server.
        sessionStatus(device);
        assertFalse(IonAuthnSessionUtils.getUser().hasPin());
    }

    private String title() {
        // String.valueOf turns a null title into "null" rather than throwing, so a missing title
        // just fails the comparison.
        return String.valueOf(((AppCompatActivity) device.top()).getSupportActionBar().getTitle());
    }

    private static String message() {
        // Reads the dialog's standard message view; Device.dialog() must not be null when this is
        // called.
        return String.valueOf(((TextView) Device.dialog().findViewById(android.R.id.message)).getText());
    }
}
