/*
 * Calls VersionChecker.getVersionInfo under Robolectric against the StandIn server and waits for
 * its VersioningResponse. It checks the default answer first, then the answer after the server is
 * given a higher minimum version with a grace period.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.testing.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version call: the server's answer for this app version, latest or with the days left to update. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

    @After
    public void tearDown() {
        IonSessionUtils.clear(IonApplication.getInstance());
    }

    private static VersioningResponse versionInfo() {
        // A one-element array lets the lambda store the answer, since a lambda can only capture
        // effectively final locals.
        VersioningResponse[] answer = {null};
        Response.Listener<CernResponse<VersioningResponse>> listener = response -> answer[0] = response.data;
        // getVersionInfo must return true, meaning the request was sent; an error answer is turned
        // into an AssertionError.
        assertTrue(VersionChecker.getVersionInfo(listener, error -> {
            throw new AssertionError(error);
        }));
        // Waits until the listener fills the slot; an answer whose data is null would keep this
        // waiting.
        StandIn.idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void versionIsLatestOrExpiresInTheDaysTheServerGives() {
        StandIn.server();
        // The version call needs a tenant set, and a default ProvisionedTenant is enough here.
        IonAuthnSessionUtils.setTenant(new ProvisionedTenant());

        assertTrue(versionInfo().isLatestVersion());

        // A minimum version of "1.0.1" with 3 days must give an answer that is not latest and has
        // 3 days left before it expires.
        StandIn.server().setMinimumAppVersion("1.0.1", 3);
        VersioningResponse outdated = versionInfo();
        assertFalse(outdated.isLatestVersion());
        assertEquals(3, outdated.getDaysTillExpired());
    }
}
