/*
 * Keeps this user's settings in the app's default SharedPreferences. These are one
 * last-version-check timestamp and four boolean flags: pin reminder, biometric reminder, use
 * biometrics and logout reminder. Each flag's key is built on every call from the current
 * session's tenant id and username, so different logged-in users get separate values. Getters
 * return a fixed default until something is stored. Setters write through apply.
 */
package com.ixravio.ion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import androidx.annotation.VisibleForTesting;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Implementation of the {@link PreferenceHelper}.
 */
public final class PreferenceHelperImpl implements PreferenceHelper {
    /**
     * Logger tag for this class.
     */
    private static final String TAG = PreferenceHelperImpl.class.getSimpleName();

    /**
     * The fully qualified class name prefix keeps this key apart from other entries in the default
     * preferences file; unlike the flag keys it has no tenant or user part, so it is shared by all
     * users.
     */
    private static final String LAST_VERSION_CHECK_KEY = PreferenceHelperImpl.class.getName() + ".LAST_VERSION_CHECK_KEY";
    /**
     * Suffixes go after the class name plus tenant id plus username: tenant "t1" and user "bob"
     * give the pin key "<class name>t1bob.PIN_REMINDER_KEY".
     */
    private static final String LOGOUT_REMINDER_SUFFIX = ".LOGOUT_REMINDER_KEY";
    private static final String PIN_REMINDER_SUFFIX = ".PIN_REMINDER_KEY";
    private static final String HAS_BIOMETRICS_SUFFIX = ".HAS_BIOMETRICS_KEY";
    private static final String BIOMETRIC_REMINDER_SUFFIX = ".BIOMETRIC_REMINDER_KEY";

    private final SharedPreferences preferences;

    public PreferenceHelperImpl(Context context) {
        // This is the application-wide default file, so other code using the default preferences
        // reads and writes the same store.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean isLastVersionCheckWithin24Hours() {
        // -1 marks that no check has ever been recorded; that case returns false before the time
        // comparison.
        long lastCheckTimestamp = preferences.getLong(LAST_VERSION_CHECK_KEY, -1L);

        if (lastCheckTimestamp == -1L) {
            return false;
        }

        // The comparison is strict. With now at 100,000,000 ms the cutoff is 100,000,000 -
        // 86,400,000 = 13,600,000, so a stored 20,000,000 gives true and 10,000,000 gives false. A
        // stored time later than now also gives true.
        return (lastCheckTimestamp > System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public void setLastVersionCheck() {
        setLastVersionCheck(System.currentTimeMillis());
    }

    @Override
    public boolean remindForPin() {
        // Reminders default to on until this tenant and user have stored a value.
        return preferences.getBoolean(getPinReminderKey(), true);
    }

    @Override
    public void setRemindForPin(boolean remind) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getPinReminderKey(), remind);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read straight after already sees the new value.
        editor.apply();
    }

    @Override
    public boolean remindForBiometric() {
        return preferences.getBoolean(getBiometricReminderKey(), true);
    }

    @Override
    public void setRemindForBiometric(boolean remind) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getBiometricReminderKey(), remind);
        editor.apply();
    }

    @Override
    public boolean useBiometrics() {
        // Unlike the reminder flags, biometrics default to off.
        return preferences.getBoolean(getUseBiometricsKey(), false);
    }

    @Override
    public void setUseBiometrics(boolean use) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getUseBiometricsKey(), use);
        editor.apply();
    }

    @Override
    public boolean remindForLogout() {
        return preferences.getBoolean(getLogoutReminderKey(), true);
    }

    @Override
    public void setRemindForLogout(boolean remind) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getLogoutReminderKey(), remind);
        editor.apply();
    }

    @Override
    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        // This removes every entry in the default preferences, including the version-check time
        // and the flags of all tenants and users.
        editor.clear();
        editor.apply();
    }

    @VisibleForTesting
    void setLastVersionCheck(long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_VERSION_CHECK_KEY, timestamp);
        editor.apply();
    }

    private static String getPinReminderKey() {
        // With no tenant or user, the flag's key without tenant and user is returned, so reads and
        // writes made before login reach neither a per-user entry nor another flag.
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null) {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the PinReminder flag");
            return PreferenceHelperImpl.class.getName() + PIN_REMINDER_SUFFIX;
        } else {
            // The session getters are called again here rather than cached, so the key follows
            // whoever is logged in at the moment of each read or write.
            return PreferenceHelperImpl.class.getName() + IonAuthnSessionUtils.getTenantId() + IonAuthnSessionUtils.getUser().getUsername() + PIN_REMINDER_SUFFIX;
        }
    }

    private static String getLogoutReminderKey() {
        // This uses the same fallback as the pin key; only the suffix and the log text differ.
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null) {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the Logout flag");
            return PreferenceHelperImpl.class.getName() + LOGOUT_REMINDER_SUFFIX;
        } else {
            return PreferenceHelperImpl.class.getName() + IonAuthnSessionUtils.getTenantId() + IonAuthnSessionUtils.getUser().getUsername() + LOGOUT_REMINDER_SUFFIX;
        }
    }

    private static String getBiometricReminderKey() {
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null) {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the biometric flag");
            return PreferenceHelperImpl.class.getName() + BIOMETRIC_REMINDER_SUFFIX;
        } else {
            return PreferenceHelperImpl.class.getName() + IonAuthnSessionUtils.getTenantId() + IonAuthnSessionUtils.getUser().getUsername() + BIOMETRIC_REMINDER_SUFFIX;
        }
    }

    private static String getUseBiometricsKey() {
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null) {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the hasBiometric flag");
            return PreferenceHelperImpl.class.getName() + HAS_BIOMETRICS_SUFFIX;
        } else {
            return PreferenceHelperImpl.class.getName() + IonAuthnSessionUtils.getTenantId() + IonAuthnSessionUtils.getUser().getUsername() + HAS_BIOMETRICS_SUFFIX;
        }
    }
}
