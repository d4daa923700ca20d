/*
 * Launches the app from a fresh process through the Device helper, with StandIn providing the
 * server, Firebase and the Android id. It checks which screen a first start reaches: Getting
 * Started with nothing stored, with a device map cut short, or with no regions configured, and the
 * tenant screen when another app's provisioned tenant is already stored.
 */
package com.ixravio.staff.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.testing.Device;
import com.ixravio.testing.FreshProcess;
import com.ixravio.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(FreshProcess.class)
public class StartTest {

    /**
     * One Device for each test instance, closed in tearDown.
     */
    private final Device device = new Device();

    @Before
    public void setUp() {
        // Every launch needs the server, Firebase and the Android id set up before the app starts.
        StandIn.server();
        StandIn.firebase();
        StandIn.androidId();
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void firstStartShowsGettingStarted() {
        // The first start shows its progress while discovery asks the stand-in, restarts itself,
        // and then sends the unprovisioned device to Getting Started.
        device.launch().until(() -> device.inFront(GettingStartedActivity.class));
    }

    @Test
    public void firstStartDiscoversATenantAnotherAppProvisioned() {
        // Device items are written before launch, so the first start reads them as already
        // present.
        StandIn.putDeviceItem("PROVISIONED_TENANT_STORE_KEY", "[{\"tenantId\":\"tenant-0\",\"regionId\":\"1\",\"prod\":true}]");
        StandIn.putDeviceItem("DEVICE_IDENTIFIERS", "{\"PROD_1\":\"0d1e2f3a-4b5c-6d7e-8f90-a1b2c3d4e5f6\"}");

        // The badge screen, which looks for a sign-in in the browser at once.
        device.launch().until(() -> device.inFront(TenantManagementActivity.class) || device.page() != null);
        // The wait also ends when a page appears, so this checks that the tenant screen was
        // reached; describe() explains a failure.
        assertTrue(device.describe(), device.describe().contains("TenantManagementActivity"));
        // The stored tenant was read into ProvisionedTenantStore.
        assertEquals("tenant-0", ProvisionedTenantStore.getAll().get(0).tenantId);
    }

    @Test
    public void aDeviceMapCutShortByAnEarlierKillIsReadAsNone() throws IOException {
        // The app was killed while writing its device map.
        File devices = new File(RuntimeEnvironment.getApplication().getFilesDir(), "devices");
        // mkdirs creates files/devices so the map can be written at the path the app reads.
        devices.mkdirs();
        // The JSON breaks off mid-key, as a write cut short would leave it.
        Files.write(new File(devices, "device_map").toPath(),
                "{\"PROVISIONED_TENANT_STORE_KEY\":\"[{\\\"tenantId".getBytes(StandardCharsets.UTF_8));

        // A map that cannot be parsed must be treated as empty, so the first start still reaches
        // Getting Started.
        device.launch().until(() -> device.inFront(GettingStartedActivity.class));
    }

    @Test
    public void firstStartWithNoRegionsConfiguredGoesOnToGettingStarted() {
        // A build whose settings name no environment regions.
        IonSecurityRequestHelper.getEnvironmentUrls(true).clear();
        IonSecurityRequestHelper.getEnvironmentUrls(false).clear();

        device.launch().until(() -> device.inFront(GettingStartedActivity.class));
        // With no regions to ask, discovery must not be left marked as in progress.
        assertFalse(DeviceStorageUtil.isDiscoveryInProgress());
    }
}
