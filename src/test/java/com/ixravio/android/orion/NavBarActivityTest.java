/*
 * End-to-end Robolectric test of the example subclass, run in a fresh process. signIn registers
 * the activity and signs in with an access code. The test then opens Orion, taps drawer items
 * through the drawer helper and sends the web app's messages through the page's Android interface.
 * It checks the loaded URL, the selected patient, the timeout retry and the settings list.
 * device.settle runs pending work after each step, so each assertion sees that step's result.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.staff.manager.activities.StaffManagerActivity;
import com.ixravio.testing.Device;
import com.ixravio.testing.FreshProcess;
import com.ixravio.testing.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Orion run as a library caller runs it, through its example subclass, by a signed-in user.
 */
@RunWith(FreshProcess.class)
public class NavBarActivityTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
        SSOAuthnStateTracker.track(false);
    }

    @Test
    public void theExampleNavigatesFollowsThePatientAndRecoversFromATimeout() {
        signIn();
        device.top().startActivity(new Intent(device.top(), ExampleNavBarActivity.class));
        ExampleNavBarActivity orion = device.settle().top(ExampleNavBarActivity.class);
        IonWebView web = orion.findViewById(R.id.mainWebView);
        // Only the prefix up to date= is checked, which leaves the date value itself out.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(StandIn.server().baseUrl() + "/provider/schedule/orion_list?date="));

        drawer(orion, "Patient List");
        // Drawer navigation inside the page goes through evaluated JavaScript that names the
        // destination, not through a new page load.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"destinationURL\":\"/patient_list/orion_patient_list\""));

        // The web app's calls to window.Android.
        JSMessageInterface page = (JSMessageInterface) shadowOf(web).getJavascriptInterface("Android");
        page.sendMessage("{\"messageType\":\"patientContextChanged\",\"metaData\":{\"patientId\":\"P17\"}}");
        device.settle();
        assertEquals("P17", orion.patientId);
        // The message carried no encounterId, and the activity received "0" for it.
        assertEquals("0", orion.encounterId);

        page.sendMessage("{\"messageType\":\"httpStatusReceived\",\"metaData\":{\"statusCode\":408}}");
        device.settle();
        // Counted before the click, so the assertion below requires exactly one reload from the
        // retry button.
        int reloads = shadowOf(web).getReloadInvocations();
        device.click(orion.findViewById(com.ixravio.android.ion.R.id.retryButton));
        // The 408 status put the retry button on screen; the click removes it again.
        assertNull(orion.findViewById(com.ixravio.android.ion.R.id.retryButton));
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        drawer(orion, "Settings");
        ListView settings = device.top(SettingsActivity.class).findViewById(com.ixravio.ion.security.R.id.ionSettingsListView);
        // About is third from the end: with N items it sits at index N-3, for example index 4 of
        // 7.
        assertEquals("About", settings.getItemAtPosition(settings.getCount() - 3));
    }

    /** Provisions the app with an access code and signs in; the user skips the PIN. */
    private void signIn() {
        // The caller's manifest entry for its screen.
        ActivityInfo info = new ActivityInfo();
        info.name = ExampleNavBarActivity.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Registers the screen as the caller's manifest would, so the package manager can resolve
        // the intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);

        // Tapping the PIN cancel button skips PIN creation; the wait ends only when the staff
        // manager screen is in front and the state is LOGGED_IN.
        StandIn.signInWithAccessCode(device, "nurse")
                .click(com.ixravio.ion.security.R.id.pin_cancel_button).until(() -> device.inFront(StaffManagerActivity.class)
                && IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN);
    }

    /** The user taps an item of the navigation drawer. */
    private void drawer(NavBarActivity orion, String item) {
        ListView drawer = orion.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Every item whose label matches is clicked, each with its position passed as both
            // position and id.
            if (item.equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        // One settle after the scan lets the chosen navigation finish before the caller asserts.
        device.settle();
    }
}
