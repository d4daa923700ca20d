/*
 * Drives IonWebView by calling its "Android" JavaScript interface as the page would, then idling
 * the main looper so the posted work runs. One test times out a load twice to bring up the retry
 * view, then checks that a new loadUrl hides it and adds the client id header. The other builds
 * the view on the application context and checks that an empty message and a security-settings
 * request start no activity.
 */
package com.ixravio.ion.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.ixravio.ion.security.R;
import com.ixravio.testing.FreshProcess;
import com.ixravio.testing.StandIn.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The Ion web view as its page and its host screen drive it. */
@RunWith(FreshProcess.class)
public class IonWebViewTest {

    @Test
    public void aNewLoadAfterTheErrorViewHidesItAndTakesTheCallersHeaders() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        IonWebView web = new IonWebView(screen);
        screen.setContentView(web);
        // The object registered under "Android" receives the page's messages.
        JSMessageInterface page = (JSMessageInterface) shadowOf(web).getJavascriptInterface("Android");
        // The load times out, and so does its automatic reload.
        for (int i = 0; i < 2; i++) {
            // A 408 status from the page counts as a timed-out load.
            page.sendMessage("{\"messageType\":\"httpStatusReceived\",\"metaData\":{\"statusCode\":408}}");
            // Runs the handling posted to the main thread before the next message.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View retry = web.findViewById(R.id.retryButton);
        // After the timeout and the timeout of its reload, the retry button is shown.
        assertTrue(retry.isShown());

        // A new load, even one with an empty header map from the caller, must hide the error view.
        web.loadUrl("http://127.0.0.1:18080/next", Collections.emptyMap());
        assertFalse(retry.isShown());
        // IonWebView adds its own client id header to the caller's headers.
        assertEquals(IonWebView.ANDROID_CLIENT_HEADER, shadowOf(web).getLastAdditionalHttpHeaders().get(IonWebView.CLIENT_ID_HEADER));
    }

    @Test
    public void anEmptyMessageAndSecuritySettingsWithNoScreenInFrontAreDropped() {
        // Built on the application context, so no activity hosts the view.
        IonWebView web = new IonWebView(RuntimeEnvironment.getApplication());
        JSMessageInterface page = (JSMessageInterface) shadowOf(web).getJavascriptInterface("Android");

        page.sendMessage("");
        page.sendMessage("{\"messageType\":\"AuthenticationShowSecuritySettings\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Neither message may start an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
