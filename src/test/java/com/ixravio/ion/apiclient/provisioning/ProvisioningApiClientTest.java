/*
 * Robolectric tests of the provisioning calls against the StandIn server, which holds the access
 * codes each test adds. send runs one call with a fresh Answer and idles until that call finishes.
 * retrieveDeviceMap fetches the device map into the local caches that ProvisionedTenantStore and
 * CertUtil read, so the test can see what the server recorded. The first test takes one code
 * through region lookup, validation, a refused claim, an accepted claim, a release, and a second
 * release that shows an error and clears the tenant. The second checks the messages shown for a
 * 422 region lookup and for a 207 release without an error code.
 */
package com.ixravio.ion.apiclient.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.testing.StandIn;
import com.ixravio.testing.StandIn.Answer;
import com.ixravio.testing.StandIn.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Consumer;

/**
 * The provisioning calls (region, validate, authorize, deauthorize) with their answers and error
 * answers, and the device map the server keeps from them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningApiClientTest {

    @After
    public void tearDown() {
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        IonSessionUtils.clear(IonApplication.getInstance());
    }

    private static Answer<AccessCodeResponse> send(Consumer<Answer<AccessCodeResponse>> call) {
        Answer<AccessCodeResponse> answer = new Answer<>();
        call.accept(answer);
        StandIn.idleUntil(() -> answer.finished);
        return answer;
    }

    /** Fetches the device's map from the server into the local caches, as provisioning does after a claim. */
    private static void retrieveDeviceMap() {
        // A one-element array, because the anonymous listener can only change state that it
        // reaches through a final reference.
        boolean[] done = {false};
        DeviceStorageUtil.retrieveRegionalDeviceStorageFromService(new DeviceStorageUtil.DeviceStorageListener() {
            @Override
            public void onComplete(boolean success) {
                // Runs during idleUntil below, so a failed fetch fails the test there.
                assertTrue(success);
                done[0] = true;
            }

            @Override
            public void alreadyInProgress() {
            }
        }, true, "1");
        // The same prod flag and region "1" that the claim and release calls below pass.
        StandIn.idleUntil(() -> done[0]);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void accessCodeIsLocatedValidatedClaimedAndReleased() {
        StandIn.androidId();
        StandIn.server().addAccessCode("PRV-SHARED", "t-prov", "Ward 5", "idsp-prov", null);
        // Both codes belong to tenant t-prov and differ in the last argument, null against
        // someone.else; the claim of PRV-OTHER later comes back refused with code 105.
        StandIn.server().addAccessCode("PRV-OTHER", "t-prov", "Ward 5", "idsp-prov", "someone.else");
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        Answer<AccessCodeResponse> region = send(a -> ProvisioningApiClient.discoverRegionForAccessCode("PRV-SHARED", true, a, screen));
        // Region lookup answers with a list; the first entry's id "1" is the region that every
        // later call uses.
        assertEquals("1", ((List<RegionCheckAccessCodeResponse>) region.response.data.getResponseObject()).get(0).getId());
        Answer<AccessCodeResponse> noRegion = send(a -> ProvisioningApiClient.discoverRegionForAccessCode("NO-SUCH-CODE", true, a, screen));
        // An unknown code yields an empty list rather than an error.
        assertTrue(((List<?>) noRegion.response.data.getResponseObject()).isEmpty());

        ProvisioningWorkflowStatus workflow = new ProvisioningWorkflowStatus();
        workflow.tenantCredential = new TenantCredential();
        workflow.tenantCredential.regionId = "1";
        workflow.tenantCredential.prod = true;
        // Validation runs under this workflow, whose credential carries region "1" and prod true.
        IonAuthnSessionUtils.setProvisioningWorkflow(workflow);
        assertEquals(404, send(a -> ProvisioningApiClient.getTenantCredentials("NO-SUCH-CODE", a, screen)).error.networkResponse.statusCode);
        Answer<AccessCodeResponse> validated = send(a -> ProvisioningApiClient.getTenantCredentials("PRV-SHARED", a, screen));
        TenantCredential credential = (TenantCredential) validated.response.data.getResponseObject();
        assertEquals("t-prov", credential.tenantId);
        assertEquals("PRV-SHARED", credential.accessCode);
        assertNotNull(credential.id);
        // Marked prod before the same credential object is reused for both claims.
        credential.prod = true;

        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "t-prov";
        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        // The workflow ends and the tenant is set before signing in, so the claims are made by a
        // signed-in user of t-prov.
        IonAuthnSessionUtils.setTenant(tenant);
        StandIn.signIn("t-prov", "nurse.prov");
        credential.accessCode = "PRV-OTHER";
        Answer<AccessCodeResponse> refused = send(a -> ProvisioningApiClient.claimAccessCode(credential, a, screen, true, "1"));
        // A refusal arrives as a normal response with status 207 in its data, not through the
        // error callback.
        assertEquals(207, refused.response.data.getStatus());
        assertEquals("105", refused.response.data.getCredentialErrorResponse().getErrorCode());
        credential.accessCode = "PRV-SHARED";
        Answer<AccessCodeResponse> claimed = send(a -> ProvisioningApiClient.claimAccessCode(credential, a, screen, true, "1"));
        assertEquals(200, claimed.response.data.getStatus());
        assertNull(((ClaimAccessCodeResponse) claimed.response.data.getResponseObject()).getUsername());

        retrieveDeviceMap();
        // The map fetched after the claim holds the tenant, and the device identifier equals the
        // credential's id.
        assertNotNull(ProvisionedTenantStore.findTenant("t-prov", "idsp-prov", null));
        assertEquals(credential.id, CertUtil.getDeviceIdentifier(true, "1"));

        assertEquals(204, send(a -> ProvisioningApiClient.deprovisionTenant(a, screen, true, "1")).noContent.statusCode);
        retrieveDeviceMap();
        // After the release, the fetched map no longer has the tenant or the identifier.
        assertNull(ProvisionedTenantStore.findTenant("t-prov", "idsp-prov", null));
        assertNull(CertUtil.getDeviceIdentifier(true, "1"));

        // Releasing it again: the server answers 207 with its error code, the app ends the session and says why.
        ProvisioningApiClient.deprovisionTenant(new Answer<>(), screen, true, "1");
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ProvisioningApiClient.translateErrorCode(screen, CredentialError.ACCESS_CODE_NONEXISTENT_DEPROVISION_DEVICE, null),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A null tenant afterwards is how the test sees the cleared session.
        assertNull(IonAuthnSessionUtils.getTenant());
    }

    @Test
    public void anotherUsersCodeAndAReleaseErrorWithoutACodeAreExplained() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        StandIn.server().failNext("/api/v2/access/region/PRV-THEIRS", 422);
        ProvisioningApiClient.discoverRegionForAccessCode("PRV-THEIRS", true, new Answer<>(), screen);
        assertEquals(screen.getString(com.ixravio.ion.security.R.string.access_code_intended_for_another_user_message, "PRV-THEIRS"), shownMessage());
        // Dismissed so that shownMessage waits for the next dialog instead of reading this one
        // again.
        ShadowDialog.getLatestDialog().dismiss();

        IonAuthnSessionUtils.setTenant(new ProvisionedTenant());
        // A 207 with an empty body carries no error code, so the message is the one for -1.
        StandIn.server().failNext("/api/v2/access/deauthorize", 207, new JsonObject());
        ProvisioningApiClient.deprovisionTenant(new Answer<>(), screen, true, "1");
        assertEquals(ProvisioningApiClient.translateErrorCode(screen, -1, null), shownMessage());
    }

    private static String shownMessage() {
        // Waits until the latest dialog is showing, then reads its standard message view.
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
