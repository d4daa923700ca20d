/*
 * Checks that WebViewActivity.Builder puts a URL, JavaScript permission and a window title into an
 * Intent that WebViewActivity honours, and that the activity opens and finishes on back even with
 * no URL.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void theBuiltIntentOpensThePageWithItsTitleAndJavaScript() {
        GettingStartedActivity caller = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        String url = "http://localhost:18080/help";
        // The builder takes the calling activity and the URL; allowJavascript and windowTitle add
        // their settings to the built intent.
        Intent intent = new WebViewActivity.Builder(caller, url).allowJavascript().windowTitle("Help").build();

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView shadow records the last URL passed to loadUrl, so this shows the page came
        // from the intent.
        assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());
        assertTrue(page.getWebViewSettings().getJavaScriptEnabled());
        assertEquals("Help", page.getTitle().toString());
    }

    @Test
    public void withoutAUrlTheScreenStillOpensAndGoesBack() {
        // An intent that names only the activity and carries no extras, so no URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        page.get().onBackPressed();
        // A back press with no page history must finish the activity.
        assertTrue(page.get().isFinishing());
        // Runs the rest of the lifecycle, so teardown also works when no URL was given.
        page.pause().stop().destroy();
    }
}
