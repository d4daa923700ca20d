/*
 * Drives the sign-in, the web app's messages and logout through `StaffManagerActivity` on a
 * simulated device, then checks what the app sends back. `signIn` starts each test: it signs in,
 * skips the PIN, and returns the main `WebView`. `pageSends` then plays the page's side, and
 * `sentToPage` reads the app's reply from the last evaluated script. Conditions that depend on
 * background threads are polled with `device.until`, which runs the main looper each round and
 * fails after 10 seconds.
 */
package com.ixravio.staff.manager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.staff.manager.application.StaffManagerApplication;
import com.ixravio.staff.manager.utils.StaffManagerUtils;
import com.ixravio.testing.Device;
import com.ixravio.testing.FreshProcess;
import com.ixravio.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * `FreshProcess` gives each test a class loader of its own, so static state reached through
 * `getInstance()` starts empty in every test.
 */
@RunWith(FreshProcess.class)
public class StaffManagerActivityTest {

    private final Device device = new Device();

    @Before
    public void setUp() {
        StandIn.server();
        StandIn.firebase();
        StandIn.androidId();
    }

    @After
    public void tearDown() {
        // Removes every screen without handing results to callers, then idles the main looper, so
        // no activity carries over into the next test.
        device.close();
    }

    /**
     * First start on a new device: the user enters the tenant's access code, signs in at the
     * browser and skips the PIN; the main screen comes up.
     */
    private IonWebView signIn() {
        // The `inFront` check comes first, and `&&` short-circuits. So `webView()` is only called
        // once an activity, not a browser page, is on top; otherwise `top()` would be null.
        StandIn.signInWithAccessCode(device, "jdoe").click(R.id.pin_cancel_button)
                .until(() -> device.inFront(StaffManagerActivity.class) && webView() != null);
        return webView();
    }

    private IonWebView webView() {
        // The id comes from the `com.ixravio.android.orion` R class, not from the app's own R.
        return device.top().findViewById(com.ixravio.android.orion.R.id.mainWebView);
    }

    /** The page's call to the app: window.Android.sendMessage(json). */
    private static void pageSends(IonWebView webView, String json) {
        ((JSMessageInterface) shadowOf(webView).getJavascriptInterface("Android")).sendMessage(json);
    }

    /** The message the app last sent to the page through window.ionClient.messaging.sendMessage. */
    private static JsonObject sentToPage(IonWebView webView) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.ionClient.messaging.sendMessage(";
        // The script itself is the failure message, so a wrong reply shows up in the test report.
        assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
        // Cuts off the prefix and the two trailing characters `);`. For example,
        // `window.ionClient.messaging.sendMessage({"a":1});` yields `{"a":1}`. Only the last
        // evaluated script is examined.
        return JsonParser.parseString(script.substring(prefix.length(), script.length() - 2)).getAsJsonObject();
    }

    private static boolean loggedIn() {
        return IonAuthnApplication.getInstance().getAuthenticationManager().isLoggedIn();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String deviceAlias() {
        // The expected `deviceID` is rebuilt from the same two sources, the serial and
        // `ANDROID_ID`, joined by `::`.
        return Build.SERIAL + "::" + Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Test
    public void signedInStartShowsWebAppAtTenantBaseUrlAndTellsItTheDevice() {
        IonWebView webView = signIn();

        assertEquals(StandIn.server().baseUrl(), shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The `WebView` loads nothing here, so the test calls `onPageFinished` itself to fire the
        // app's page-loaded handling.
        client.onPageFinished(webView, StandIn.server().baseUrl());
        JsonObject info = sentToPage(webView).getAsJsonObject("metaData");
        assertEquals("NATIVE_DEVICE_INFO", info.get("action").getAsString());
        assertEquals(deviceAlias(), info.get("deviceID").getAsString());
    }

    @Test
    public void getDeviceInfoIsAnsweredWithTheDeviceAndPushToken() {
        // Set before `signIn` so that the token is already there when the app starts.
        StandIn.pushToken("token-gdi");
        IonWebView webView = signIn();

        pageSends(webView, "{\"messageType\":\"GET_DEVICE_INFO\"}");
        // The reply can arrive after `sendMessage` returns, so the test polls until some script
        // has been evaluated.
        device.until(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);

        JsonObject info = sentToPage(webView).getAsJsonObject("metaData");
        assertEquals("NATIVE_DEVICE_INFO", info.get("action").getAsString());
        assertEquals("token-gdi", info.get("pushToken").getAsString());
        assertEquals("GCM", info.get("pushTokenType").getAsString());
        assertEquals(deviceAlias(), info.get("deviceID").getAsString());
    }

    @Test
    public void pageLogoutLogsOutAndTerminatesTheDevice() {
        StandIn.pushToken("token-logout");
        IonWebView webView = signIn();
        // Waiting for the app's token future gives the logout a token to work with. The next test
        // covers the case where none was found.
        device.until(() -> StaffManagerApplication.getInstance().getTokenFuture().isDone());
        int terminated = StandIn.server().terminatedDevices().size();

        pageSends(webView, "{\"messageType\":\"LOGOUT\"}");
        device.until(() -> StandIn.server().terminatedDevices().size() > terminated && !loggedIn());

        List<String> devices = StandIn.server().terminatedDevices();
        // The newest entry must be this device's alias, not just any terminated device.
        assertEquals(deviceAlias(), devices.get(devices.size() - 1));
    }

    @Test
    public void logoutBeforeAnyTokenWasFetchedStillTerminatesTheDevice() {
        IonWebView webView = signIn();
        // The app's own fetch at start found no token; the registration completes later.
        Task<String> fetch = FirebaseMessaging.getInstance().getToken();
        // This fetch completes before a token is set, so the app's own start-time fetch is taken
        // to have found none as well.
        device.until(fetch::isComplete);
        // The token becomes available only now. The test passes if the logout still ends with a
        // termination and a logged-out state.
        StandIn.pushToken("token-late");
        int terminated = StandIn.server().terminatedDevices().size();

        pageSends(webView, "{\"messageType\":\"LOGOUT\"}");
        device.until(() -> StandIn.server().terminatedDevices().size() > terminated && !loggedIn());
    }

    @Test
    public void terminateRequestGoesUnderTheBasePath() {
        // The base has no trailing slash and the path starts with one; the result has a single
        // slash between them.
        assertEquals("https://host/sm/device_terminate", StaffManagerApplication.appendToBaseUrl("https://host/sm", "/device_terminate"));
        // Here the base ends in a slash and the path starts with one; the result is the same, with
        // one slash.
        assertEquals("https://host/sm/device_terminate", StaffManagerUtils.appendToBaseUrl("https://host/sm/", "/device_terminate"));
    }

    @Test
    public void logoutLinkLogsOut() {
        IonWebView webView = signIn();

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A `true` return means the app takes over the navigation instead of the `WebView` loading
        // the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, link(StandIn.server().baseUrl() + "/logout")));
        device.until(() -> !loggedIn());
    }

    @Test
    public void playServicesDialogOkLogsOut() {
        // The device has the Play Store but not Play services.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // From here on, the shadow package manager lists the store package for the app's checks at
        // start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        signIn();

        // `Device.dialog()` returns the last shown `AlertDialog` that is still showing.
        TextView title = Device.dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(string(com.ixravio.staff.manager.R.string.notification_error_title), title.getText().toString());
        // `dialogButton` checks the positive, negative and neutral buttons in turn and taps the
        // first visible one whose text matches.
        device.dialogButton(string(com.ixravio.staff.manager.R.string.button_ok)).until(() -> !loggedIn());
    }

    @Test
    public void webAppReloadsAfterReauthentication() {
        IonWebView webView = signIn();
        // The `WebView`'s first child is taken as the loading view. It hides once the page
        // finishes and must show again after the reload.
        View loading = webView.getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, StandIn.server().baseUrl());
        assertEquals(View.GONE, loading.getVisibility());

        // A request of the page gets a 401; the user signs in again from the lock screen.
        pageSends(webView, "{\"messageType\":\"httpStatusReceived\",\"metaData\":{\"statusCode\":401}}");
        // `settle` processes the 401 message first. The browser step then answers the sign-in page
        // and opens its redirect into the app, and the wait ends once `StaffManagerActivity` is on
        // top again.
        device.settle().click(R.id.inter_continue_button).until(() -> device.page() != null).browse()
                .until(() -> device.inFront(StaffManagerActivity.class));

        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    /** The WebView's request when the user taps a link in the page. */
    private static WebResourceRequest link(String url) {
        // Every getter returns a fixed value: main frame, no redirect, a user gesture, GET and no
        // headers. Only the URL varies.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
