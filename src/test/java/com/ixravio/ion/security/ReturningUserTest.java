/*
 * Runs a provisioned user's return trips through the app end to end, driving the UI through a
 * Device helper against a stub server started in setUp. Nearly every test first calls signedIn,
 * which provisions the BADGE tenant from the access code and skips PIN creation. Tests then act
 * through the web app's JavaScript bridge (page, pageSends), through menus and dialogs, or through
 * broadcasts. They wait with until for the expected activity, authentication state or browser
 * page. Most tests end by checking the activity in front, the state from IonAuthnApplication, the
 * path of the page opened, or the web view's last loaded URL.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessageInterface;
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

import java.util.ArrayList;

/**
 * A provisioned user coming back: the badge screen, join-any, lock and reauthentication, logout,
 * the version check, the session poll and other apps' sign-in state, each run as the user runs it
 * against the stand-in.
 */
@RunWith(FreshProcess.class)
public class ReturningUserTest {

    /**
     * The tenant display name registered with the access code below; it appears as the badge's
     * text on the badge screen and as the session-end screen's title.
     */
    private static final String BADGE = "Seventh Hospital";

    private IonStubServer stub;
    private Device device;

    @Before
    public void setUp() {
        // The stub must exist before the access code and the signed-in user are registered on it;
        // the Device is created last.
        stub = StandIn.server();
        StandIn.firebase();
        StandIn.androidId();
        stub.addAccessCode("CODE7", "tenant7", BADGE, "idsp7", "jdoe");
        stub.signInAs("jdoe", "John", "Doe");
        device = new Device();
    }

    @After
    public void tearDown() {
        // Closes the device first, then turns off the SSO state tracking and stops the activity
        // scheduler, which are static and would otherwise outlive the test.
        device.close();
        SSOAuthnStateTracker.track(false);
        SSOActivityTransmitter.stopActivityScheduler();
    }

    @Test
    public void returningUserPicksTenantAndIsSignedIn() {
        signedIn();
        logout();
        // The login item on the session-end screen opens the badge screen.
        device.menu(R.id.menu_session_end_item_login);
        // The badge screen first tries to join a sign-in of the browser; the logout ended it.
        assertEquals("/api/v2/authn/login", device.page().getData().getPath());
        device.browse();
        // With one badge its sign-in page opens at once; the user closes it and picks the badge.
        device.back().click(view(BADGE)).browse()
                .until(() -> device.inFront(StaffManagerActivity.class) && state() == AuthnState.LOGGED_IN);
        // The web app is loaded again at the server's base URL once the user is signed in.
        assertEquals(stub.baseUrl(), shadowOf(webView()).getLastLoadedUrl());
    }

    /** Another app signs the user in at the browser. */
    private void anotherAppSignsIn() {
        // The appId query parameter names a different app, so this sign-in belongs to the browser
        // and not to this app.
        StandIn.browse(new Intent(Intent.ACTION_VIEW,
                Uri.parse(stub.baseUrl() + "/api/v2/authn/login/tenant7?idsp=idsp7&appId=com.ixravio.another.app")));
    }

    @Test
    public void joinAnyWithTheBrowsersSignInSignsTheUserIn() {
        signedIn();
        logout();
        anotherAppSignsIn();
        // Here the join finds the other app's sign-in, so one browse is enough to reach the
        // signed-in web app.
        device.menu(R.id.menu_session_end_item_login).browse()
                .until(() -> device.inFront(StaffManagerActivity.class) && state() == AuthnState.LOGGED_IN);
        // No browser page is left open once the join has signed the user in.
        assertNull(device.page());
    }

    @Test
    public void badgeScreenJoinsWithABadgeOfANamedRegion() {
        signedIn();
        logout();
        // A second badge, with a region id, is added to the store after logout and before the
        // badge screen opens.
        ProvisionedTenant other = new ProvisionedTenant();
        other.tenantId = "tenant8";
        other.tenantDisplay = "Eighth Hospital";
        other.regionId = "eu";
        ProvisionedTenantStore.add(other);
        device.menu(R.id.menu_session_end_item_login);
        // Even with a badge of a named region, the badge screen still starts with the join
        // request.
        assertEquals("/api/v2/authn/login", device.page().getData().getPath());
    }

    @Test
    public void removingTheLastTenantLeadsToGettingStarted() {
        signedIn();
        logout();
        // Closes the sign-in page that opens by itself, which leaves the badge screen in front for
        // the long click.
        device.menu(R.id.menu_session_end_item_login).browse().back();
        device.longClick(view(BADGE)).dialogButton(device.top().getString(R.string.tenant_delete_remove));
        // Removing the badge needs the user's sign-in.
        device.browse().until(() -> device.inFront(GettingStartedActivity.class));
        // The only badge is gone, so the store is empty and the app falls back to Getting Started.
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
    }

    @Test
    public void discoveryAfterLogoutFromTheJoinErrorRefreshesTheBadgeScreen() {
        signedIn();
        logout();
        anotherAppSignsIn();
        // Joining that sign-in fails.
        stub.failNext("/api/v2/authn/session/create", 400);
        device.menu(R.id.menu_session_end_item_login).browse().until(() -> Device.dialog() != null);
        device.dialogButton(device.top().getString(com.ixravio.android.ion.R.string.logout));
        // Meanwhile discovery finds a change and tells the badge screen.
        ProvisionedTenantStore.sendDiscoveryFoundBroadcast();
        device.settle();
        // The description is the failure message, so a failed run shows which screens were
        // present.
        assertTrue(device.describe(), device.describe().contains("TenantManagementActivity"));
    }

    @Test
    public void lockShowsTheInterstitialAndReauthenticationReturnsToThePage() {
        signedIn();
        // Reports the web app as loaded and moves it to /schedule, so the base URL checked at the
        // end can only come from a fresh load.
        elsewhereInTheWebApp();
        page("AuthenticationLock");
        device.until(() -> device.inFront(SSOLockInterstitialActivity.class));
        assertEquals(device.top().getString(R.string.session_locked_title),
                device.top(SSOLockInterstitialActivity.class).getSupportActionBar().getTitle());
        device.click(R.id.inter_continue_button);
        // Continuing from the interstitial opens the tenant's reauthentication page, not a full
        // sign-in.
        assertTrue(device.page().getData().getPath().startsWith("/api/v2/authn/reauth/tenant7"));
        device.browse().until(() -> device.inFront(StaffManagerActivity.class) && state() == AuthnState.LOGGED_IN);
        // onReauthn loads the web app again.
        assertEquals(stub.baseUrl(), shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void unauthorizedRequestIsSentAgainAfterReauthentication() {
        signedIn();
        StaffManagerActivity app = device.top(StaffManagerActivity.class);
        elsewhereInTheWebApp();
        String session = IonSecurityRequestHelper.getSessionId();
        // Expires the sign-in on the server so that the next request is answered as unauthorized.
        stub.expireSignIn(session);
        StandIn.Answer<JsonObject> answer = new StandIn.Answer<>();
        // A GET to retrieve_cat whose answer is recorded in the Answer object; the activity is
        // passed in as the request's context.
        IonJsonRequest<JsonObject> request = new IonJsonRequest<>("Retrieve CAT", Request.Method.GET,
                stub.baseUrl() + "/api/v2/authn/retrieve_cat", answer, null, JsonObject.class, app);
        // Without caching, every sending of the request goes to the server, so the response
        // checked below comes from the request sent again after reauthentication.
        request.setShouldCache(false);
        app.addRequest(request);
        device.until(() -> device.inFront(SSOLockInterstitialActivity.class));
        // An unauthorized request shows the reauthentication title, where the lock message shows
        // the session-locked title.
        assertEquals(device.top().getString(R.string.reauthentication_title),
                device.top(SSOLockInterstitialActivity.class).getSupportActionBar().getTitle());
        device.click(R.id.inter_continue_button).browse()
                .until(() -> answer.response != null && device.inFront(StaffManagerActivity.class));
        // The request sent again after reauthentication gets the server's data, with a cat field.
        assertTrue(answer.response.data.has("cat"));
        // Reauthentication keeps the same session id.
        assertEquals(session, IonSecurityRequestHelper.getSessionId());
        // onReauthn loads the web app again.
        assertEquals(stub.baseUrl(), shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void logoutEndsTheSessionAndTheLoginItemStartsTheAppAgain() {
        // The follow-up URL is set before signing in, and the page that opens after logout is
        // expected to be this URL.
        stub.setFollowUpUrl("https://idp.example.org/signed-out");
        signedIn();
        page("AuthenticationLogout");
        // The user turns the reminder off and goes on.
        SwitchCompat remind = Device.dialog().findViewById(R.id.logout_remind_switch);
        // The switch is clicked once, from its starting position, before continuing.
        device.click(remind).click(Device.dialog().findViewById(R.id.logout_continue_button));
        device.until(() -> device.page() != null);
        assertEquals("https://idp.example.org/signed-out", device.page().getDataString());
        // Closing the follow-up page leaves the session-end screen, titled with the badge's name.
        device.back().top(SSOSessionEndActivity.class);
        assertEquals(BADGE, device.top().getTitle());
        // Logout clears the session id.
        assertNull(IonSecurityRequestHelper.getSessionId());
        // Two browses: the badge screen's join page, then the tenant sign-in.
        device.menu(R.id.menu_session_end_item_login).browse().browse()
                .until(() -> device.inFront(StaffManagerActivity.class) && state() == AuthnState.LOGGED_IN);
        // Without the reminder the next logout goes straight on.
        page("AuthenticationLogout");
        // Waits for either outcome of the second logout; the check is only that no reminder dialog
        // appeared.
        device.until(() -> device.inFront(SSOSessionEndActivity.class) || device.page() != null);
        assertNull(Device.dialog());
    }

    @Test
    public void expiredVersionShowsTheUpdateDialog() {
        // The second argument is the days left; 0 days means the update is required now.
        stub.setMinimumAppVersion("9.0", 0);
        startProvisioning();
        assertEquals(device.top().getString(R.string.version_expired_body), messageOf());
        // With no days left the Later button is not shown.
        assertFalse(hasButton(device.top().getString(R.string.version_later_button_label)));
        device.dialogButton(device.top().getString(R.string.version_update_button_label));
        // The update button opens the fallback update URL from the build settings.
        assertEquals(IonApplication.getInstance().getBuildSettings().getValue("fallbackUpdateUrl"), device.page().getDataString());
    }

    @Test
    public void laterWhileDaysRemainGoesOnToTheSignIn() {
        // With 3 days left the user may still put the update off.
        stub.setMinimumAppVersion("9.0", 3);
        startProvisioning();
        device.dialogButton(device.top().getString(R.string.version_later_button_label));
        // Later goes on to the tenant's sign-in page, as startProvisioning would without the
        // dialog.
        assertTrue(device.page().getData().getPath().startsWith("/api/v2/authn/login/tenant7"));
    }

    @Test
    public void pollNoticesTheServerLoggedTheSessionOff() {
        signedIn();
        stub.markLoggedOff(IonSecurityRequestHelper.getSessionId());
        // The poll runs every 30 seconds.
        device.until(40, () -> device.inFront(SSOSessionEndActivity.class));
        assertEquals(AuthnState.LOGIN_REQUIRED, state());
    }

    @Test
    public void anotherAppsLogoutEndsTheSession() {
        signedIn();
        // Addressed explicitly to SSOAuthnStateReceiver, with states from LOGGED_IN to
        // LOGIN_REQUIRED and another app's id as sender, the way another app's logout would be
        // announced.
        Intent logout = new Intent(AuthnState.SSO_AUTHN_XBROADCAST_ACTION)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), SSOAuthnStateReceiver.class))
                .putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, AuthnState.LOGGED_IN.name())
                .putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, AuthnState.LOGIN_REQUIRED.name())
                .putExtra(AuthnState.APPLICATION_ID_EXTRA, "com.ixravio.another.app");
        // Sent with a receiver permission, so only receivers holding it get the intent.
        RuntimeEnvironment.getApplication().sendBroadcast(logout, "com.ixravio.ion.INACTIVITY");
        device.until(() -> device.inFront(SSOSessionEndActivity.class));
    }

    @Test
    public void deviceNotAuthorizedEndsTheSessionAndTellsTheUserOnTheNextScreen() {
        signedIn();
        // A 419 status from the web app means the device is no longer authorized; the session ends
        // at once.
        pageSends("{\"messageType\":\"httpStatusReceived\",\"metaData\":{\"statusCode\":419}}");
        device.until(() -> device.inFront(SSOSessionEndActivity.class));
        device.menu(R.id.menu_session_end_item_login).top(TenantManagementActivity.class);
        // The badge screen shows a message naming the badge before it does anything else.
        assertEquals(device.top().getString(R.string.access_deprovisioned_in_app_or_unlock_message, BADGE), messageOf());
        // After the message the badge screen goes on as usual.
        device.dialogButton(device.top().getString(R.string.access_deprovisioned_ok));
        // After the message, the badge screen starts the same join request as after a normal
        // logout.
        assertEquals("/api/v2/authn/login", device.page().getData().getPath());
    }

    @Test
    public void signInIsBroadcastToOtherAppsWithTheCrossAppToken() {
        signedIn();
        // The broadcast may be sent after the state changes, so the test waits for it.
        device.until(() -> broadcast(AuthnState.LOGGED_IN) != null);
        Intent sent = broadcast(AuthnState.LOGGED_IN);
        assertEquals("jdoe", sent.getStringExtra(IonAuthnApplication.USER_NAME_EXTRA));
        assertEquals("tenant7", sent.getStringExtra(IonAuthnApplication.TENANT_ID_EXTRA));
        assertEquals(IonSecurityRequestHelper.getSessionId(), sent.getStringExtra(IonAuthnApplication.SESSION_ID_EXTRA));
        // The extras carry the user, the tenant, the current session id and the cross-app token.
        assertTrue(sent.hasExtra(IonAuthnApplication.SESSION_CAT_EXTRA));
    }

    /** Opens Getting Started and submits the access code; the sign-in page is next. */
    private void startProvisioning() {
        device.launch().click(R.id.getting_started_button_enter);
        ((EditText) device.top().findViewById(R.id.editTextAccessCode)).setText("CODE7");
        // Waits for whichever comes first: the sign-in page, or a dialog such as the version
        // check.
        device.click(R.id.btnSubmit).until(() -> device.page() != null || Device.dialog() != null);
    }

    /** Provisions the badge from Getting Started and signs in; the user turns the PIN reminder off. */
    private void signedIn() {
        startProvisioning();
        device.browse().until(() -> device.inFront(PinCreateWizardActivity.class));
        SwitchCompat remind = device.top().findViewById(R.id.pin_remind_switch);
        // The reminder must be on before the click below, so that this click turns it off whatever
        // its starting state.
        if (!remind.isChecked()) {
            device.click(remind);
        }
        device.click(remind).click(R.id.pin_cancel_button)
                .until(() -> device.inFront(StaffManagerActivity.class) && state() == AuthnState.LOGGED_IN);
    }

    /** Logs out from the page and confirms the reminder dialog. */
    private void logout() {
        page("AuthenticationLogout");
        // Continuing from the reminder dialog ends at the session-end screen.
        device.click(Device.dialog().findViewById(R.id.logout_continue_button))
                .until(() -> device.inFront(SSOSessionEndActivity.class));
    }

    private IonWebView webView() {
        // The web view id comes from a different R class than the app's other ids.
        return device.top().findViewById(com.ixravio.android.orion.R.id.mainWebView);
    }

    /** The web app sends a message of this type to the app. */
    private void page(String messageType) {
        // Builds a message with only a messageType field, as the bridge receives it.
        pageSends("{\"messageType\":\"" + messageType + "\"}");
    }

    private void pageSends(String message) {
        ((JSMessageInterface) shadowOf(webView()).getJavascriptInterface("Android")).sendMessage(message);
        device.settle();
    }

    /** The web app has loaded (it reports its HTTP status) and the user moved on to another of its pages. */
    private void elsewhereInTheWebApp() {
        // Status 200 tells the app the web app loaded.
        pageSends("{\"messageType\":\"httpStatusReceived\",\"metaData\":{\"statusCode\":200}}");
        webView().loadUrl(stub.baseUrl() + "/schedule");
    }

    /** The clickable view that shows the text. */
    private View view(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view whose text matches and uses the first one found.
        device.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("no view shows " + text + " on " + device.describe());
        }
        View view = found.get(0);
        // The matched view is often a label inside a clickable row, so the search climbs through
        // the parents to the first clickable one.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static String messageOf() {
        // The message of the dialog now showing.
        return ((TextView) Device.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean hasButton(String text) {
        // Checks the positive, negative and neutral buttons; a button counts only when it exists,
        // is visible and has exactly this text.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = Device.dialog().getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) {
                return true;
            }
        }
        return false;
    }

    /** The last SSO state broadcast the app sent for this state. */
    private static Intent broadcast(AuthnState state) {
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only SSO state broadcasts whose current state matches count; the loop keeps the last
            // such broadcast, or null if there is none.
            if (AuthnState.SSO_AUTHN_BROADCAST_ACTION.equals(i.getAction()) && state == AuthnState.getCurrent(i)) {
                last = i;
            }
        }
        return last;
    }

    private static AuthnState state() {
        // The authentication state that the tests wait on and assert.
        return IonAuthnApplication.getInstance().getAuthnState();
    }
}
