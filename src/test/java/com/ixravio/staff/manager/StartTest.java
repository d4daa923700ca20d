package com.ixravio.staff.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.testing.Device;
import com.ixravio.testing.FreshProcess;
import com.ixravio.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshProcess.class)
public class StartTest {

    private final Device device = new Device();

    @Before
    public void setUp() {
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
        StandIn.putDeviceItem("PROVISIONED_TENANT_STORE_KEY", "[{\"tenantId\":\"tenant-0\",\"regionId\":\"1\",\"prod\":true}]");
        StandIn.putDeviceItem("DEVICE_IDENTIFIERS", "{\"PROD_1\":\"0d1e2f3a-4b5c-6d7e-8f90-a1b2c3d4e5f6\"}");

        // The badge screen, which looks for a sign-in in the browser at once.
        device.launch().until(() -> device.inFront(TenantManagementActivity.class) || device.page() != null);
        assertTrue(device.describe(), device.describe().contains("TenantManagementActivity"));
        assertEquals("tenant-0", ProvisionedTenantStore.getAll().get(0).tenantId);
    }
}
