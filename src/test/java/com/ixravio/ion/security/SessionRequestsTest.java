/*
 * Runs the session calls of SSOLoginManager, the StandIn session status check and
 * AuthenticationManager under Robolectric against the IonStubServer from StandIn.server(). Each
 * test first sets a ProvisionedTenant through IonAuthnSessionUtils, because the browser sign-in
 * URL and the later calls are built for that tenant id. Answers arrive asynchronously in Answer
 * objects, and the test waits with StandIn.idleUntil until each one is finished. The session
 * cookie and session state are process-wide, so tearDown wipes both after every test.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SessionStore;
import com.ixravio.stub.IonStubServer;
import com.ixravio.testing.StandIn;
import com.ixravio.testing.StandIn.Answer;
import com.ixravio.testing.StandIn.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The session calls: create from a one-time code, status, and delete, with the session cookie they carry. */
@RunWith(RobolectricTestRunner.class)
public class SessionRequestsTest {

    /** The user signs in at the browser for this tenant; returns the one-time code it hands the app. */
    private static String signInAtTheBrowser(String tenantId, String username) {
        // The tenant is set before the browser step so that the sign-in and the code it yields
        // belong to this tenant.
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = tenantId;
        IonAuthnSessionUtils.setTenant(tenant);
        // The server will treat the next browser sign-in as this username, with the given first
        // and last names.
        StandIn.server().signInAs(username, "Ann", "Lee");
        // For example, tenant "t-session" gives baseUrl +
        // "/api/v2/authn/login/t-session?appId=test".
        Uri page = Uri.parse(StandIn.server().baseUrl() + "/api/v2/authn/login/" + tenantId + "?appId=test");
        // StandIn.browse returns the intent the browser sends back to the app, and the code is its
        // "code" query parameter; that is null if the redirect carried none.
        return StandIn.browse(new Intent(Intent.ACTION_VIEW, page)).getData().getQueryParameter("code");
    }

    /**
     * Clears the CernVolley session cookie and the IonSessionUtils state, so the next test does
     * not start with this test's session.
     */
    @After
    public void tearDown() {
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        IonSessionUtils.clear(IonApplication.getInstance());
    }

    @Test
    public void sessionIsCreatedCheckedAndDeletedWithItsCookie() {
        // The server is kept so the test can later set the follow-up URL that deleteSession
        // reports.
        IonStubServer server = StandIn.server();
        String code = signInAtTheBrowser("t-session", "nurse.session");
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        // A code the server never issued must fail with HTTP 400, seen through the Volley error's
        // networkResponse.
        Answer<SSOAuthnResponse> refused = new Answer<>();
        SSOLoginManager.completeLogin(screen, refused, "not-a-code");
        StandIn.idleUntil(() -> refused.finished);
        assertEquals(400, refused.error.networkResponse.statusCode);

        // The real code creates the session.
        Answer<SSOAuthnResponse> created = new Answer<>();
        SSOLoginManager.completeLogin(screen, created, code);
        StandIn.idleUntil(() -> created.finished);
        assertEquals("unlocked", created.response.data.getStatus());
        assertEquals("nurse.session", created.response.data.getUser().getUsername());
        // The session id from the response must be the one IonSecurityRequestHelper now holds for
        // later requests.
        assertEquals(created.response.data.getSessionId(), IonSecurityRequestHelper.getSessionId());

        // A status check made with the new cookie reports the session as unlocked.
        assertEquals(SessionCheckHandler.Status.unlocked, StandIn.sessionStatus(screen));

        // Set before the delete, so the delete answer carries this page.
        server.setFollowUpUrl("https://idp.example/goodbye");
        Answer<String> deleted = new Answer<>();
        AuthenticationManager.Factory.get().deleteSession(deleted);
        StandIn.idleUntil(() -> deleted.finished);
        // The delete answer's text includes the follow-up page, and the held session id is
        // cleared.
        assertTrue(deleted.response.data.contains("https://idp.example/goodbye"));
        assertNull(IonSecurityRequestHelper.getSessionId());

        // Once the session is gone, the same status check reports invalid_session.
        assertEquals(SessionCheckHandler.Status.invalid_session, StandIn.sessionStatus(screen));
    }

    @Test
    public void loginCompletesAfterRedirectsThatCarriedNoCode() {
        String code = signInAtTheBrowser("t-nocode", "nurse.nocode");
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        // Two calls with a null code are made and their answers are never awaited; they stand for
        // redirects with no code.
        SSOLoginManager.completeLogin(screen, new Answer<>(), null);
        SSOLoginManager.completeLogin(screen, new Answer<>(), null);
        Answer<SSOAuthnResponse> created = new Answer<>();
        // The real code must still complete the login after those null-code calls.
        SSOLoginManager.completeLogin(screen, created, code);
        StandIn.idleUntil(() -> created.finished);
        assertEquals("unlocked", created.response.data.getStatus());
    }

    @Test
    public void sessionCheckBeforeTheStoredSessionIsReloadedKeepsIt() {
        // Called only to start the server; the returned server is not needed.
        StandIn.server();
        // Saves an authn response with status "unlocked", which leaves a stored copy that
        // decryptAuthnResponse can read back.
        IonAuthnSessionUtils.setAuthnResponse(IonApplication.getInstance(), AuthnResponse.newAuthnResponse(null, null, null, "unlocked"));
        // After a restart only the stored copy is there.
        SessionStore.getInstance().clearSession();
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "t-restart";
        IonAuthnSessionUtils.setTenant(tenant);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        // The status value is ignored; the test checks only what the call leaves behind.
        StandIn.sessionStatus(screen);
        // The stored copy must survive a status check made before it was loaded back into
        // SessionStore.
        assertNotNull(IonAuthnSessionUtils.decryptAuthnResponse(IonApplication.getInstance()));
    }

    @Test
    public void logoutWithAFollowUpPageWhileNoScreenIsShownEndsTheSession() {
        IonStubServer server = StandIn.server();
        // Firebase is set up through StandIn before StandIn.signIn.
        StandIn.firebase();
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "t-away";
        IonAuthnSessionUtils.setTenant(tenant);
        StandIn.signIn("t-away", "nurse.away");
        // With a follow-up page set, logout has a page to show even though no activity is open.
        server.setFollowUpUrl("https://idp.example/goodbye");

        // Logout is started from the application context, so no screen is involved.
        AuthenticationManager.Factory.get().logout(IonApplication.getInstance());
        // This wait is the test's only check: the session id must be cleared and the logging-out
        // flag must drop.
        StandIn.idleUntil(() -> IonSecurityRequestHelper.getSessionId() == null && !IonSessionUtils.isLoggingOut());
    }
}
