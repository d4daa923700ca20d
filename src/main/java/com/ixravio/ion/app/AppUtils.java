package com.ixravio.ion.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import com.ixravio.ion.common.R;
import com.ixravio.ion.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static helpers for application and device information.
 */
public final class AppUtils {

    private final static String TAG = AppUtils.class.getSimpleName();

    private static final String APP_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static String appName;
    private static PackageInfo packageInfo;
    private static String lastPackageName;
    private static String buildDate;
    private static String telemetryId;

    /**
     * Cached value of the device's Settings.Secure.ANDROID_ID
     */
    private static String androidId;
    /**
     * App key, set through setAppKey
     */
    private static String appKey;

    private AppUtils() {}

    /**
     * Gets the application name from the application label
     *
     * @param context
     * @return application name, or an empty string if none was found
     */
    public static String getAppName(final Context context) {
        if (appName != null) {
            return appName;
        }
        //If we are trying to get the app name more than once and it was not found, don't keep trying to find it.
        appName = "";
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label is not a string resource, so the plain nonLocalizedLabel is
        // tried instead.
        if (stringId > 0) {
            appName = context.getString(stringId);
        } else {
            CharSequence nonLocalizedLabel = context.getApplicationInfo().nonLocalizedLabel;
            if (nonLocalizedLabel != null) {
                appName = nonLocalizedLabel.toString();
            }
        }
        return appName;
    }
    /**
     * getAppVersionString pulls information about a specific application package for a specific user.
     * @param context
     * @return Version Name
     */
    public static String getAppVersionString(Context context) {
        cachePackageInfo(context);
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return null;
    }

    /**
     * getVersionCode pulls information about a specific package for a specific user
     * @param context
     * @return versionCode
     */
    public static int getVersionCode(Context context) {
        cachePackageInfo(context);
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        // -1 is returned when the package info could not be read or the context was null.
        return -1;
    }

    /**
     * Cache off the package details to minimize calls to the Packagemanager
     *
     * @param context The context
     */
    private static void cachePackageInfo(Context context) {
        if (context != null) {
            String currentPackageName = context.getPackageName();

            // Refresh the cached info if we never cached or are getting info for a different app
            if (packageInfo == null || (lastPackageName != null && !lastPackageName.contentEquals(currentPackageName))) {
                lastPackageName = currentPackageName;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(currentPackageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.e(TAG, "Error getting package info for" + lastPackageName);
                    packageInfo = null;
                }
            }
        } else {
            // A null context clears the cache, so the callers return null or -1.
            packageInfo = null;
        }
    }

    /**
     * Format the text and get the value to display or returns the default text
     *
     * @param value The value to be displayed
     * @return String to be displayed
     */
    public static Spanned defaultField(final Context context, final String value) {
        Spanned message;
        // Whitespace-only input counts as empty and shows the default string.
        if (value == null || value.trim().isEmpty()) {
            message = new SpannableString(context.getString(R.string.value_default));
        } else {
            message = formatTextFromHTML(value);
        }

        return message;
    }

    /**
     * Format the text to make it a spanned type to attach it to the WebView text field
     *
     * @param text The text to be formatted
     * @return String The text formatted to be displayed
     */
    public static Spanned formatTextFromHTML(final String text) {
        Spanned formattedText = null;
        if (text != null && !text.isEmpty()) {
            formattedText = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
            // If parsing leaves no visible text, as with input made only of empty tags such as
            // "<b></b>", the trimmed raw text is shown instead.
            if(formattedText == null || formattedText.toString().isEmpty()) {
                formattedText = SpannableString.valueOf(text.trim());
            }
        }

        return formattedText;
    }

    /**
     * Gets the build date of the application. As a fallback, it will return an empty string. This functionality uses
     * the lastUpdateTime field. For this to be valid, the package must be configured to run like an Android OS would.
     * For example the versionCode should be incremented each time the package is deployed.
     *
     * @return the build date of the application or a empty string if not found.
     */
    public static String getBuildDate(Context context) {
        if (buildDate != null) {
            return buildDate;
        }

        // Cached as "" before the lookup, so a failed lookup is not repeated on later calls.
        buildDate = "";
        try {
            Context appContext = context.getApplicationContext();
            if (appContext != null) {
                PackageManager packageManager = appContext.getPackageManager();
                if (packageManager != null) {
                    PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (packInfo != null && packInfo.lastUpdateTime != 0) {
                        long lastUpdatedTime = packInfo.lastUpdateTime;
                        // The pattern gives local date and time with the zone as a numeric offset,
                        // such as +0100.
                        buildDate = new SimpleDateFormat(APP_BUILD_DATE_FORMAT, Locale.getDefault()).format(lastUpdatedTime);
                    } else {
                        Logger.w(TAG, "PackageInfo not configured like an Android OS, returning empty build date.");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException exception) {
            Logger.e(TAG, "Error getting application build date " + exception.getMessage());
        }

        return buildDate;
    }

    /**
     * Get the telemetry identifier for the android id in getDeviceId
     * Hash the seed from the androidID to a long string using SHA-512
     * which should be a long string to protect against collisions
     *
     * @param context
     * @return the hex encoded hash of the device id
     */
    public static String getTelemetryIdentifier(final Context context) {
        if (telemetryId == null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-512");
                // getBytes uses the platform default charset.
                byte[] hash = digest.digest(getDeviceId(context).getBytes());
                StringBuilder hexString = new StringBuilder();

                for (byte b : hash) {
                    // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                    // so each byte gives exactly two digits: 0x0a becomes "10a", then "0a". The
                    // 64-byte digest yields 128 hex characters.
                    String hex = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
                    hexString.append(hex);
                }
                telemetryId = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                // On failure this message is cached and returned as the identifier.
                telemetryId = "SHA-12 Algorithm not found";
            }
        }
        return telemetryId;
    }
    /**
     * get device identifier, read once from Settings.Secure.ANDROID_ID and cached
     * @return the device id
     */
    public static String getDeviceId(final Context context) {
        Logger.d(TAG, "getDeviceId");
        if (androidId == null) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                // Fallback when Settings returns null. It is cached like a real id, so the
                // telemetry id is derived from it.
                androidId = "Unit test Android ID";
            }
        }
        return androidId;
    }

    public static String getAppkey() {
        return appKey;
    }

    public static void setAppKey (String appKey) {
        AppUtils.appKey = appKey;
    }
}
