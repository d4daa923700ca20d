package com.ixravio.ion.security.authentication.biometrics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * What the device can do for biometrics, and the user's biometric preferences.
 */
public final class BiometricUtils {

    // Set on a biometric lock-out; cleared by a PIN or SSO unlock.
    private static boolean tooManyAttempts = false;

    private BiometricUtils() {
    }

    /**
     * @return true if the biometric unlock can be offered: the user turned it on, the device has
     * a biometric enrolled, and no lock-out is pending
     */
    public static boolean canShowBiometricUnlock(Activity activity) {
        // The SDK check comes first, so devices below Android 9 never reach the biometric APIs and
        // always get false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !tooManyAttempts && userBiometricPreference()
                && deviceHasBiometricAbility(activity) && hasBiometricsEnrolled(activity);
    }

    /**
     * @return true if the device has biometric hardware
     */
    public static boolean deviceHasBiometricAbility(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Any result other than no hardware counts as hardware present, even when nothing is
            // enrolled.
            return canAuthenticate(context) != android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        }
        // Before Android 10 the framework has only the fingerprint API.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /**
     * @return true if at least one biometric is enrolled on the device
     */
    public static boolean hasBiometricsEnrolled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only BIOMETRIC_SUCCESS counts, so hardware that is unavailable at the moment also
            // reads as not enrolled.
            return canAuthenticate(context) == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
        }
        // On Android 9 enrolment comes from FingerprintManager; below that there is no manager and
        // the result is false.
        FingerprintManager fingerprintManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? context.getSystemService(FingerprintManager.class) : null;
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    public static boolean remindForBiometric() {
        return preferences().remindForBiometric();
    }

    public static void setRemindForBiometric(boolean remind) {
        preferences().setRemindForBiometric(remind);
    }

    public static boolean userBiometricPreference() {
        return preferences().useBiometrics();
    }

    public static void setUserBiometricPreference(boolean useBiometrics) {
        preferences().setUseBiometrics(useBiometrics);
    }

    /**
     * Held only in static memory, so the flag does not survive a process restart.
     */
    public static void setTooManyAttempts(boolean tooManyAttempts) {
        BiometricUtils.tooManyAttempts = tooManyAttempts;
    }

    private static int canAuthenticate(Context context) {
        android.hardware.biometrics.BiometricManager biometricManager =
                context.getSystemService(android.hardware.biometrics.BiometricManager.class);
        // A missing system service is treated as no hardware.
        return biometricManager == null
                ? android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                : biometricManager.canAuthenticate();
    }

    private static PreferenceHelperImpl preferences() {
        // A new helper on each call, built on the application, so no activity is needed.
        return new PreferenceHelperImpl(IonApplication.getInstance());
    }
}
