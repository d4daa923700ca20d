package com.ixravio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;

import com.android.volley.VolleyError;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stub.IonStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What a test run needs around the app: the stand-in server on the address that buildsettings.json
 * names, the browser's part for a Custom Tab, the device's part for Firebase, and the main looper.
 */
public final class StandIn {

    /**
     * The app reaches the server only on the address buildsettings.json names, so this must stay
     * that port; a free port (0) would not be found by the app.
     */
    public static final int PORT = 18080;
    private static IonStubServer server;
    private static Object serverApp;

    private StandIn() {
    }

    /** The smallest Ion screen, for calls that need one; it keeps the last result it got. */
    public static class Screen extends IonActivity {
        /**
         * Stays null until onActivityWithResult is called; a later result replaces an earlier one.
         */
        public ActivityResult result;

        @Override
        public void onActivityWithResult(ActivityResult result) {
            this.result = result;
        }
    }

    /**
     * The stand-in server of this test, started on first use: each test (each Application) gets a
     * fresh one. The last one is stopped through its keeper thread, which any Robolectric sandbox
     * of this JVM can find, so tests that run in sandboxes of their own share the port.
     */
    public static synchronized IonStubServer server() {
        // Robolectric gives each test a new Application, so comparing by identity tells a new test
        // from the same one.
        if (server == null || serverApp != RuntimeEnvironment.getApplication()) {
            String keeperName = "stand-in keeper " + PORT;
            // Static fields belong to one sandbox's class loader, but the thread list is JVM-wide,
            // so a keeper started from another sandbox is found here by its name.
            for (Thread keeper : Thread.getAllStackTraces().keySet()) {
                if (keeperName.equals(keeper.getName())) {
                    keeper.interrupt();
                    try {
                        // Waits until the old server has stopped so that start() below can bind
                        // the port again; without the join it could fail with the address in use.
                        keeper.join();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            try {
                server = IonStubServer.start(PORT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            serverApp = RuntimeEnvironment.getApplication();
            // The keeper must stop the server it was made for, not whatever the static field holds
            // later, hence the local copy.
            IonStubServer started = server;
            Thread keeper = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    started.stop();
                }
            }, keeperName);
            // A daemon, so the sleeping keeper never keeps the JVM from exiting.
            keeper.setDaemon(true);
            keeper.start();
        }
        return server;
    }

    /**
     * Does the browser's part for a Custom Tab the app opened: fetches the page from the stand-in
     * without following its redirect and hands the Location to the app as a VIEW intent.
     */
    public static Intent browse(Intent customTab) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(customTab.getDataString()).openConnection();
            // The Location is read, not followed: the app must get the redirect to its own scheme
            // as an intent, as from a browser.
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            return new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a request's listener was told. */
    public static class Answer<T> extends CernResponseListenerImpl<CernResponse<T>> {
        public CernResponse<T> response, noContent;
        public VolleyError error;
        public boolean finished;

        @Override
        public void onResponse(CernResponse<T> response) {
            this.response = response;
        }

        @Override
        public void onNoContent(CernResponse<T> response) {
            noContent = response;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
        }

        @Override
        public void onRequestFinished() {
            finished = true;
        }
    }

    /**
     * A session for the user at the tenant (already set as the session's tenant), made as the
     * browser's sign-in and session/create make it, with its cookie in the app's cookie store.
     * For tests of calls that need a session; returns the session id.
     */
    public static String signIn(String tenantId, String username) {
        // The username also serves as first and last name.
        server().signInAs(username, username, username);
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(server().baseUrl() + "/api/v2/authn/login/" + tenantId + "?appId=test"));
        // The one-time code is the code query parameter of the redirect.
        String code = browse(page).getData().getQueryParameter("code");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + "/api/v2/authn/session/create").openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(("{\"tenant_id\":\"" + tenantId + "\",\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
            String id = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("sessionId").getAsString();
            CernVolley.initCookies(RuntimeEnvironment.getApplication());
            IonSecurityRequestHelper.setSessionId(id);
            return id;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Does the device's part for Firebase: the manifest provider that initialises it. */
    public static void firebase() {
        // Only when no FirebaseApp exists yet, so that repeated calls in one test set up the
        // provider once.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            // This authority must match the one the manifest gives FirebaseInitProvider.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixravio.staff.manager.firebaseinitprovider");
        }
    }

    /**
     * Does Firebase's part of handing out a push token (Play services, which registers the device,
     * is not on the host): keeps the token in the SDK's token store, where a registration leaves it,
     * so FirebaseMessaging.getToken() answers with it. Call after firebase().
     */
    public static void pushToken(String token) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // Store and saveToken are not public, so reflection and setAccessible are used; a
            // renamed class or changed signature in another SDK surfaces as IllegalStateException.
            Class<?> store = Class.forName("com.google.firebase.messaging.Store");
            Constructor<?> create = store.getDeclaredConstructor(Context.class);
            Method save = store.getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
            create.setAccessible(true);
            save.setAccessible(true);
            // The app's own versionCode is stored alongside the token.
            int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            save.invoke(create.newInstance(app), "", FirebaseApp.getInstance().getOptions().getGcmSenderId(), token,
                    String.valueOf(version));
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Does the device's part for its identity: a device has an ANDROID_ID, Robolectric's has none. */
    public static void androidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a7e1d2c3b4a5968");
    }

    /** Puts an item into this device's map on the stand-in, as another app on the device does. */
    public static void putDeviceItem(String key, String json) {
        // Call androidId() first; without it Robolectric has no ANDROID_ID and the path would name
        // no device.
        String device = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            HttpURLConnection put = (HttpURLConnection) new URL(server().baseUrl() + "/devices/" + device + "/items/DEVICE_STORAGE").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            JsonObject item = new JsonObject();
            // The item's value is the JSON text as one string property, not a nested object.
            item.addProperty(key, json);
            put.getOutputStream().write(item.toString().getBytes(StandardCharsets.UTF_8));
            // Anything but 204 No Content counts as a failed put.
            if (put.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new IllegalStateException("device storage answered " + put.getResponseCode());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; network answers are delivered on it. */
    public static void idleUntil(BooleanSupplier condition) {
        // A wall-clock limit of 10 s, so a condition that never holds fails the test.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            // Runs what is queued now; the sleep then gives network threads time to post their
            // answers before the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Provisions the app with an access code meant for the user and signs the user in, through the
     * app's own screens: Getting Started, the access code, the sign-in page. The PIN set-up wizard
     * the app offers after sign-in is then in front.
     */
    public static Device signInWithAccessCode(Device device, String username) {
        // The access code is tied to this username and a tenant named after it; the text typed
        // below must be the same "code-" + username.
        server().addAccessCode("code-" + username, "tenant-" + username, "Tenant " + username, "idsp", username);
        server().signInAs(username, "Ann", "Lee");
        firebase();
        androidId();
        device.launch().click(com.ixravio.ion.security.R.id.getting_started_button_enter);
        ((EditText) device.top().findViewById(com.ixravio.ion.security.R.id.editTextAccessCode)).setText("code-" + username);
        device.click(com.ixravio.ion.security.R.id.btnSubmit).until(() -> device.page() != null);
        return device.browse().until(() -> device.inFront(PinCreateWizardActivity.class));
    }

    /** Signs in, creates the PIN from the wizard offered, and skips the biometric set-up offered next. */
    public static Device signInWithPin(Device device, String username, String pin) {
        signInWithAccessCode(device, username).click(com.ixravio.ion.security.R.id.pin_continue_button);
        typePin(device, pin);
        // The second entry confirms the PIN; the confirmation dialog follows it.
        typePin(device, pin).until(() -> Device.dialog() != null);
        return device.dialogButton("Done").menu(com.ixravio.ion.security.R.id.biometric_skip_menu);
    }

    /** Types digits on the PIN screen in front, one key at a time, and lets the screen's delays pass. */
    public static Device typePin(Device device, String digits) {
        EditText field = device.top().findViewById(com.ixravio.ion.security.R.id.pin_entry_field);
        // One append per digit, so the field's listeners see each key as if typed.
        for (char c : digits.toCharArray()) {
            field.append(String.valueOf(c));
        }
        // Moves the paused main looper's clock on by one second, running delayed tasks due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return device.settle();
    }

    /** The web page sends the app a message of this type, as its script does through window.Android. */
    public static Device pageSends(Device device, String messageType) {
        new JSMessageInterface(RuntimeEnvironment.getApplication(), "page").sendMessage("{\"messageType\":\"" + messageType + "\"}");
        return device.settle();
    }

    /** The session's status at the stand-in, read by the app's session check from the screen in front. */
    public static SessionCheckHandler.Status sessionStatus(Device device) {
        // A one-element array is the slot the anonymous handler writes into; it stays null until
        // onSuccess runs.
        SessionCheckHandler.Status[] status = checkSession((IonActivity) device.top());
        device.until(() -> status[0] != null);
        return status[0];
    }

    /** The session's status at the stand-in, read by the app's session check from this screen. */
    public static SessionCheckHandler.Status sessionStatus(IonActivity screen) {
        SessionCheckHandler.Status[] status = checkSession(screen);
        idleUntil(() -> status[0] != null);
        return status[0];
    }

    /** Starts the app's session check from this screen; the status it gets lands in the one slot. */
    private static SessionCheckHandler.Status[] checkSession(IonActivity screen) {
        SessionCheckHandler.Status[] status = {null};
        IonSessionHelper.checkSession(screen, new SessionCheckHandler() {
            @Override
            public void onSuccess(Status s) {
                status[0] = s;
            }

            @Override
            public boolean onFailure() {
                return true;
            }
        });
        return status;
    }
}
