package com.ixravio.ion.security;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixravio.ion.log.Logger;

/**
 * Debug settings screen: a custom base URL, logging to ADB and mock mode, kept in the default
 * shared preferences. The application reads them when it starts; leaving this screen applies the
 * base URL and logging at once, mock mode on the next start.
 */
public class DebugModeSettingsActivity extends PreferenceActivity {

    public static final String BASE_URL_KEY = "base_url_key";
    public static final String LOG_ADB_KEY = "log_adb_key";
    public static final String MOCK_MODE_KEY = "mock_mode_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.base_url_preference);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applied in onPause, so the values take effect as soon as the user leaves the screen,
        // even if it is never destroyed.
        IonAuthnApplication.getInstance().customBaseUrl = getConfiguredBaseUrl(this);
        configureLogADB(this);
    }

    public static boolean isMockMode(Context context) {
        // Read on each call. False when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MOCK_MODE_KEY, false);
    }

    /**
     * @return the custom base URL, or null when none is set.
     */
    public static String getConfiguredBaseUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(BASE_URL_KEY, null);
        // An empty string, as left by clearing the field, counts as no custom URL.
        return TextUtils.isEmpty(url) ? null : url;
    }

    public static void configureLogADB(Context context) {
        // Off when the preference was never set.
        Logger.setLogADB(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOG_ADB_KEY, false));
    }
}
