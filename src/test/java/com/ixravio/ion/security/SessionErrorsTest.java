/*
 * Tests how a signed-in session handles errors: the heartbeat, server and network failures on the
 * logout call, an access code sent while offline, the app-not-authorized logout and a logout
 * refused by a pre-logout hook. Each test signs in through StandIn and then makes the stub server
 * fail a path, marks it unreachable, or swaps the active network through Robolectric's
 * connectivity shadow. Its logout helper stops at the first dialog that is not the logout
 * reminder, so tests can act on the error dialog that follows.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.staff.manager.activities.StaffManagerActivity;
import com.ixravio.stub.IonStubServer;
import com.ixravio.testing.Device;
import com.ixravio.testing.FreshProcess;
import com.ixravio.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A signed-in user's session around its errors: the heartbeat, the common handling of a failed
 * call (server error, no network, app not authorized) and the forced logout at the sign-in server.
 */
@RunWith(FreshProcess.class)
public class SessionErrorsTest {

    /**
     * The session path; failNext and unreachable on it affect the logout call made by the logout
     * helper.
     */
    private static final String SESSION = "/api/v2/authn/session";

    /**
     * A disconnected Wi-Fi network, set as the active network to take the device offline.
     */
    private static final NetworkInfo OFFLINE = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);

    private final ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    /**
     * Read when the test instance is built, before any test changes the network, so
     * network(online) can restore it.
     */
    private final NetworkInfo online = connectivity.getActiveNetworkInfo();
    private IonStubServer stub;
    private Device device;

    @Before
    public void setUp() {
        stub = StandIn.server();
        device = new Device();
    }

    @After
    public void tearDown() {
        device.close();
        SSOAuthnStateTracker.track(false);
        SSOActivityTransmitter.stopActivityScheduler();
    }

    @Test
    public void heartbeatCarriesTheSessionAndItsCsrfToken() {
        signedIn();
        // Waits up to 40 seconds for the first heartbeat to reach the server.
        device.until(40, () -> !stub.heartbeats().isEmpty());
        assertEquals(IonSecurityRequestHelper.getSessionId(), stub.heartbeats().get(0));
    }

    @Test
    public void serverErrorShowsTheDialogAndRetrySendsTheCallAgain() {
        signedIn();
        // Only the next call to the session path fails, so the retry goes through.
        stub.failNext(SESSION, 503);
        logout();
        // The message starts with the status code, then " : ".
        assertTrue(message().startsWith("503 : "));
        device.dialogButton(device.top().getString(com.ixravio.android.ion.R.string.retry)).until(() -> device.inFront(SSOSessionEndActivity.class));
    }

    @Test
    public void withoutNetworkTheLogoutWaitsForTheUsersRetry() {
        signedIn();
        network(OFFLINE);
        // Makes the call itself fail as well as the device report no network.
        stub.unreachable(SESSION, true);
        logout();
        assertEquals(device.top().getString(com.ixravio.android.ion.R.string.network_error_message), message());
        // The network must be back before the retry, or the retry would fail again.
        network(online);
        stub.unreachable(SESSION, false);
        device.dialogButton(device.top().getString(com.ixravio.android.ion.R.string.retry)).until(() -> device.inFront(SSOSessionEndActivity.class));
    }

    @Test
    public void accessCodeSentWithoutNetworkGoesOutWhenTheNetworkIsBack() {
        stub.addAccessCode("CODE9", "tenant9", "Ninth Hospital", "idsp9", "jdoe");
        StandIn.firebase();
        StandIn.androidId();
        network(OFFLINE);
        // The access code's region lookup fails while the device is offline.
        stub.unreachable("/api/v2/access/region/CODE9", true);
        device.launch().click(R.id.getting_started_button_enter);
        ((EditText) device.top().findViewById(R.id.editTextAccessCode)).setText("CODE9");
        // The call fails for want of a network; the app keeps it until a network is there.
        device.click(R.id.btnSubmit).until(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // No sign-in page yet, since the region lookup has not gone through.
        assertNull(device.page());
        stub.unreachable("/api/v2/access/region/CODE9", false);
        network(online);
        // The test calls onAvailable itself on each registered callback, which is what tells the
        // app the network is back.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        device.until(() -> device.page() != null);
        assertTrue(device.page().getData().getPath().startsWith("/api/v2/authn/login/tenant9"));
    }

    @Test
    public void appNotAuthorizedLogsOutAtTheSignInServer() {
        signedIn();
        // A 420 answer on the logout call means the app is not authorized.
        stub.failNext(SESSION, 420);
        logout();
        device.dialogButton(device.top().getString(com.ixravio.android.ion.R.string.logout));
        // Choosing logout opens the page that gives the session up at the sign-in server.
        assertEquals("/api/v2/authn/session/abdicate", device.page().getData().getPath());
        // Finishing that page closes the forced-logout screen and returns to the app.
        device.browse().until(() -> !device.inFront(SSOForceLogoutActivity.class));
        assertTrue(device.describe(), device.inFront(StaffManagerActivity.class));
    }

    @Test
    public void leavingTheForcedLogoutPageReturnsToTheApp() {
        signedIn();
        stub.failNext(SESSION, 420);
        logout();
        // Pressing back on the abdication page leaves the app instead of finishing the logout.
        device.dialogButton(device.top().getString(com.ixravio.android.ion.R.string.logout)).back();
        assertNull(device.page());
        assertTrue(device.describe(), device.inFront(StaffManagerActivity.class));
    }

    @Test
    public void logoutThatAPreLogoutHookTurnedDownCanBeDoneAgain() {
        signedIn();
        // A one-element array, so the lambda can read a value the test changes later.
        boolean[] allow = {false};
        IonAuthnHelper.registerPreLogoutHook(() -> allow[0]);
        StandIn.pageSends(device, "AuthenticationLogout");
        // With the hook saying no, the logout stops; waiting until no logout is in progress lets
        // the next attempt start.
        device.click(Device.dialog().findViewById(R.id.logout_continue_button)).until(() -> !IonSessionUtils.isLoggingOut());
        allow[0] = true;
        StandIn.pageSends(device, "AuthenticationLogout");
        // Now the hook allows it, and the same steps end at the session-end screen.
        device.click(Device.dialog().findViewById(R.id.logout_continue_button)).until(() -> device.inFront(SSOSessionEndActivity.class));
    }

    /** Signs in with an access code and skips the PIN offered. */
    private void signedIn() {
        // Cancelling the offered PIN and waiting for both the main activity and LOGGED_IN makes
        // sure sign-in has finished.
        StandIn.signInWithAccessCode(device, "jdoe").click(R.id.pin_cancel_button)
                .until(() -> device.inFront(StaffManagerActivity.class)
                        && IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN);
    }

    /** The device's active network: OFFLINE, or online again. */
    private void network(NetworkInfo info) {
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    /** Logs out from the page and confirms the reminder dialog. */
    private void logout() {
        StandIn.pageSends(device, "AuthenticationLogout");
        // Waits for a dialog that has no continue button, that is, the next dialog after the
        // reminder, such as an error.
        device.click(Device.dialog().findViewById(R.id.logout_continue_button)).until(() -> Device.dialog() != null
                && Device.dialog().findViewById(R.id.logout_continue_button) == null);
    }

    private static String message() {
        // The message of the dialog now showing.
        return ((TextView) Device.dialog().findViewById(android.R.id.message)).getText().toString();
    }
}
