package com.ixravio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ixravio.stub.IonStubServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * What a test run needs around the app: the stand-in server on the address that buildsettings.json
 * names, the browser's part for a Custom Tab, the device's part for Firebase, and the main looper.
 */
public final class StandIn {

    public static final int PORT = 18080;
    private static IonStubServer server;

    private StandIn() {
    }

    /** The stand-in server of this test process, started on first use. */
    public static synchronized IonStubServer server() {
        if (server == null) {
            try {
                server = IonStubServer.start(PORT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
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
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            return new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Does the device's part for Firebase: the manifest provider that initialises it. */
    public static void firebase() {
        if (FirebaseApp.getApps(org.robolectric.RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixravio.staff.manager.firebaseinitprovider");
        }
    }

    /** Runs the main looper until the condition holds; network answers are delivered on it. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
