package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.stub.IonStubServer;
import com.ixravio.testing.Device;
import com.ixravio.testing.FreshProcess;
import com.ixravio.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(FreshProcess.class)
public class AccessCodeActivityTest {

    private final Device device = new Device();
    private IonStubServer server;

    @Before
    public void setUp() {
        server = StandIn.server();
        StandIn.firebase();
        StandIn.androidId();
        // SM-7731 is the only code the server knows, so any other code gets the not-valid dialog.
        server.addAccessCode("SM-7731", "tenant-1", "General Hospital", "idsp-1", "jdoe");
        // The server returns this user's name, which is stored as "Doe, Jane".
        server.signInAs("jdoe", "Jane", "Doe");
    }

    @After
    public void tearDown() {
        device.close();
    }

    /** Getting Started → "Enter access code", with the code typed in. */
    private AccessCodeActivity enter(String code) {
        // The button is clicked only once Getting Started is in front.
        device.launch().until(() -> device.inFront(GettingStartedActivity.class)).click(R.id.getting_started_button_enter);
        AccessCodeActivity screen = device.top(AccessCodeActivity.class);
        ((EditText) screen.findViewById(R.id.editTextAccessCode)).setText(code);
        return screen;
    }

    @Test
    public void aKnownCodeSignsInClaimsTheTenantAndLogsIn() {
        AccessCodeActivity screen = enter("SM-7731");
        device.click(R.id.btnSubmit).until(() -> device.page() != null);
        // startsWith leaves room for further query parameters after provisioning=true.
        assertTrue(device.page().getDataString(), device.page().getDataString().startsWith(server.baseUrl() + "/api/v2/authn/login/tenant-1?provisioning=true"));

        // The browser hands the page's redirect to the app's scheme to the app's redirect activity.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(screen.getPackageName() + "://authn/finish")).addCategory(Intent.CATEGORY_BROWSABLE);
        // If the manifest stopped matching this scheme, the browser's redirect would reach no
        // activity.
        assertEquals(SSORedirectActivity.class.getName(), redirect.resolveActivity(screen.getPackageManager()).getClassName());
        // Logged in, the user without a PIN is offered to create one.
        device.browse().until(() -> device.inFront(PinCreateWizardActivity.class));
        assertEquals(AuthnState.LOGGED_IN, IonAuthnApplication.getInstance().getAuthnState());
        // The claim stores exactly one tenant, which holds the claimed id and the signed-in user's
        // name.
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
        assertEquals(1, tenants.size());
        assertEquals("tenant-1", tenants.get(0).tenantId);
        assertEquals("Doe, Jane", tenants.get(0).user.fullName);
        // The domain colour itself, not its resource id.
        assertEquals(screen.getColor(com.ixravio.android.ux.R.color.DomainBlue), tenants.get(0).tenantColor);
    }

    @Test
    public void anUnknownCodeIsNotValid() {
        enter("SM-0000");
        // An unknown code ends in a dialog rather than a sign-in page.
        device.click(R.id.btnSubmit).until(() -> Device.dialog() != null);
        TextView message = Device.dialog().findViewById(android.R.id.message);
        assertEquals("The access code SM-0000 is not valid.", message.getText().toString());
        // A rejected code stores no tenant.
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
    }

    @Test
    public void submitIsOnlyEnabledWithACode() {
        // Starting with an empty field checks the button's initial disabled state.
        AccessCodeActivity screen = enter("");
        assertFalse(screen.findViewById(R.id.btnSubmit).isEnabled());
        ((EditText) screen.findViewById(R.id.editTextAccessCode)).setText("S");
        assertTrue(screen.findViewById(R.id.btnSubmit).isEnabled());
        ((EditText) screen.findViewById(R.id.editTextAccessCode)).setText("");
        assertFalse(screen.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void theClaimBringsTheDeviceMapWithItsOtherTenants() {
        enter("SM-7731");
        // Meanwhile another app on this device provisions a tenant into the device map.
        StandIn.putDeviceItem("PROVISIONED_TENANT_STORE_KEY", "[{\"tenantId\":\"tenant-0\",\"regionId\":\"1\",\"prod\":true}]");

        device.click(R.id.btnSubmit).until(() -> device.page() != null).browse().until(() -> device.inFront(PinCreateWizardActivity.class));
        List<String> ids = new ArrayList<>();
        ProvisionedTenantStore.getAll().forEach(t -> ids.add(t.tenantId));
        // The tenant already in the device map keeps first place, and the claimed one follows.
        assertEquals(List.of("tenant-0", "tenant-1"), ids);
    }

    @Test
    public void theNoCodePageAndAboutComeBackToTheScreenTheyLeft() throws Exception {
        device.launch().until(() -> device.inFront(GettingStartedActivity.class));
        GettingStartedActivity gettingStarted = device.top(GettingStartedActivity.class);
        // Going back from About must return to the same Getting Started instance, not a new one.
        device.menu(R.id.menu_item_about_app).back();
        assertEquals(gettingStarted, device.top());

        device.click(R.id.getting_started_button_enter).click(R.id.btnDoNotHaveCode);
        String url = shadowOf(device.top(AccessRequestActivity.class).getWebView()).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/access/request", url);
        // The server must actually serve the page, not merely have the WebView load the URL.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // Back from the request page returns to the access code screen.
        AccessCodeActivity screen = device.back().top(AccessCodeActivity.class);
        device.menu(R.id.menu_item_about_app).back();
        assertEquals(screen, device.top());
    }
}
