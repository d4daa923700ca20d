package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.android.volley.Request;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.security.authentication.AuthenticationConstants;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.testing.StandIn.Screen;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IonActivityTest {

    @Test
    public void resultWithoutDataKeepsTheRequestCodeOfItsLaunch() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The REQUEST_CODE extra is the only place the code 203 appears.
        Intent launch = new Intent(screen, SSOSessionEndActivity.class).putExtra("REQUEST_CODE", 203);

        screen.startActivityWithResult(launch);
        // The result comes back with null data, so the request code can only come from the launch
        // intent.
        shadowOf(screen).receiveResult(launch, Activity.RESULT_OK, null);

        AuthenticationConstants.IonActivityResult result = new AuthenticationConstants.IonActivityResult(screen.result);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(203, result.getRequestCode());
    }

    @Test
    public void currentActivityFollowsResumeAndDestroy() {
        ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
        // setup resumes the activity, which makes it the current one.
        assertSame(first.get(), IonActivity.getCurrentIONBaseActivity());

        ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).setup();
        // Destroying an older activity after a newer one resumed must not clear the current one.
        first.pause().stop().destroy();
        assertSame(second.get(), IonActivity.getCurrentIONBaseActivity());

        second.pause().stop().destroy();
        // Once every activity is destroyed, none is current.
        assertNull(IonActivity.getCurrentIONBaseActivity());
    }

    @Test
    public void requestAddedThroughAnActivityIsCancelledWithIt() throws Exception {
        // arrived signals that the request reached the server, and release holds the response back
        // until the activity is gone.
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            arrived.countDown();
            try {
                // The wait is bounded, so the server thread cannot hang if release never fires.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        try {
            ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
            boolean[] delivered = {false};
            IonStringRequest request = controller.get().addRequest(new IonStringRequest("Slow", Request.Method.GET,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/slow", new CernResponseListenerImpl<CernResponse<String>>() {
                        @Override
                        public void onRequestFinished() {
                            delivered[0] = true;
                        }
                    }, null, controller.get()));
            // The activity is destroyed only once the request is in flight, so cancellation is
            // tested rather than a request that never started.
            assertTrue(arrived.await(5, TimeUnit.SECONDS));

            controller.pause().stop().destroy();
            release.countDown();
            // This gives the network thread time to receive the released response before the main
            // looper runs, so a missed cancellation would show up as delivered.
            Thread.sleep(200);
            shadowOf(android.os.Looper.getMainLooper()).idle();

            assertTrue(request.isCanceled());
            assertFalse(delivered[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void factoryFollowsTheApplicationsReset() {
        IonAuthnApplication app = IonAuthnApplication.getInstance();
        AuthenticationManager first = AuthenticationManager.Factory.get();
        assertSame(app.getAuthenticationManager(), first);

        // resetSSOState replaces the manager, and the factory must then hand out the new one
        // instead of the first.
        app.resetSSOState();

        AuthenticationManager next = AuthenticationManager.Factory.get();
        assertNotNull(next);
        assertNotSame(first, next);
        assertSame(app.getAuthenticationManager(), next);
    }

    @Test
    public void splashNeverStacksAndSecureWindowHonoursTheCapability() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.showSplash();
        // A second call while the splash is showing must not open another dialog.
        screen.showSplash();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        screen.hideSplash();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // This field is static and shared, so it is set back to false at the end.
        IonActivity.allowInsecureWindowCapability = false;
        screen.enableSecureWindow();
        // With the capability off, FLAG_SECURE is set. With it on, the next call clears the flag.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        IonActivity.allowInsecureWindowCapability = true;
        screen.enableSecureWindow();
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        IonActivity.allowInsecureWindowCapability = false;
    }

    @Test
    public void namesOrderAndFlagsTheCallersRelyOn() {
        // Callers look these constants up by their string names, so renaming one breaks valueOf.
        for (String status : new String[]{"unlocked", "locked", "logged_off", "terminated_session", "invalid_session"}) {
            assertEquals(status, SessionCheckHandler.Status.valueOf(status).name());
        }
        // Callers rely on the order CREATE, then START, then RESUME.
        assertTrue(AuthnActivity.State.CREATE.ordinal() < AuthnActivity.State.START.ordinal());
        assertTrue(AuthnActivity.State.START.ordinal() < AuthnActivity.State.RESUME.ordinal());

        // The static flag is saved and restored around the check.
        boolean before = IonActivity.isFirstActivityAccessSet;
        IonActivity.isFirstActivityAccessSet = false;
        // Only the first call returns true, because the call itself marks first access as taken.
        assertTrue(IonActivity.isFirstActivityAccess());
        assertFalse(IonActivity.isFirstActivityAccess());
        IonActivity.isFirstActivityAccessSet = before;
    }
}
