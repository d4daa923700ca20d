package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.ixravio.staff.manager.application.StaffManagerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The test needs the debug build, because only that build puts up the shortcut read below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugModeSettingsActivityTest.DebugBuild.class)
public class DebugModeSettingsActivityTest {

    /** The app as a build with buildsettings' enableDebugSettings "true" starts. */
    public static class DebugBuild extends StaffManagerApplication {
        @Override
        protected void setupAuthentication() {
            // isDebug is set before the parent's setup, so the setup already sees a debug build.
            isDebug = true;
            super.setupAuthentication();
        }
    }

    @Test
    public void theBaseUrlSetOnTheDebugScreenIsTheOneTheAppUses() {
        String custom = "http://localhost:18080/custom";
        // The user taps the debug shortcut the app put on the launcher.
        Intent intent = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)
                .getDynamicShortcuts().get(0).getIntent();

        ActivityController<DebugModeSettingsActivity> controller =
                Robolectric.buildActivity(DebugModeSettingsActivity.class, intent).setup();
        DebugModeSettingsActivity screen = controller.get();
        ListView list = screen.getListView();
        EditTextPreference baseUrl = (EditTextPreference) screen.findPreference(DebugModeSettingsActivity.BASE_URL_KEY);
        // The row is found by walking the list, because its position depends on the preferences
        // shown above it.
        int position = 0;
        while (list.getItemAtPosition(position) != baseUrl) {
            position++;
        }
        // Opens the preference's dialog, where the user types the URL and presses OK.
        list.performItemClick(null, position, position);
        // This is the dialog the row click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text goes into the preference's own EditText, the one the dialog shows, and OK saves
        // it.
        baseUrl.getEditText().setText(custom);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets whatever OK posted finish before the screen is left.
        shadowOf(Looper.getMainLooper()).idle();

        screen.onBackPressed();
        // The application is asked for the URL only after the screen is destroyed, so the value
        // has to outlive the screen.
        controller.pause().stop().destroy();

        assertEquals(custom, IonAuthnApplication.getInstance().getBaseUrl());
    }
}
