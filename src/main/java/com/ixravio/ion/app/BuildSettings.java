package com.ixravio.ion.app;

import android.content.Context;

import com.ixravio.ion.gson.IonModel;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * <p>
 * The Build Settings are used to override build settings that are static under normal conditions and change infrequently,
 * or override default app settings for modified user experiences.
 * </p>
 * <p>
 * A JSON file should be located in the assets with the name {@code buildsettings.json}.
 * The contents of this JSON should be a map keyed by the package name of the application with values representing the build settings,
 * for example:
 * </p>
 * <code><pre>
 *   {
 *      "&lt;package name&gt;": {
 *          "fallbackUpdateUrl": "&lt;version service url&gt;",
 *          "enableDebugSettings": "false"
 *       }
 *    }
 * </pre></code>
 *
 * Build Settings can include the following:
 * <ul>
 *      <li> {@link #FALLBACK_URL}: configure the endpoint which hosts the version service.</li>
 *      <li> {@link #REQUEST_TIMEOUT}: configure the timeout of HTTP requests.</li>
 *      <li> {@link #NUMBER_OF_RETRIES}: configure the number of retries an HTTP request will make if the Android connection fails.</li>
 *      <li> {@link #BACKOFF_MULTIPLIER}: configure the waiting period between retries using a multiplier the original time.</li>
 *      <li> {@link #ENABLE_WEBVIEW_ALERTS}: configure if alerts from webviews should be auto dismissed.</li>
 *      <li> {@link #REQUIRED_MILLENNIUM_RELEASE}: configure if a specific minimum Millennium release is needed to use for the remote launch workflow.</li>
 *      <li> {@link #ENABLE_IMPRIVATA}: configure if Imprivata check is enabled.</li>
 *      <li> {@link #ENABLE_CE_MARKING}: configure if CE Marking is enabled.</li>
 * </ul>
 */
public class BuildSettings {

    public static final String FALLBACK_URL = "fallbackUpdateUrl";
    public static final String NUMBER_OF_RETRIES = "numberOfRetries";
    public static final String REQUEST_TIMEOUT = "requestTimeout";
    public static final String BACKOFF_MULTIPLIER = "backoffMultiplier";
    public static final String REQUIRED_MILLENNIUM_RELEASE = "requiredMillenniumRelease";
    public static final String ENABLE_WEBVIEW_ALERTS = "enableWebviewAlerts";
    public static final String ENABLE_DEBUG = "enableDebugSettings";
    public static final String SECURE_WINDOW = "secureWindow";
    public static final String SSO_AUTHENTICATION = "useSSOAuthentication";
    public static final String KIOSK_APPLICATION = "isKioskApp";
    public static final String ENABLE_IMPRIVATA = "enableImprivataIntegration";
    public static final String ENABLE_CE_MARKING = "enableCEMarking";

    private BuildConfig config;

    /**
     * Reads assets/buildsettings.json once. A package with no entry gets an empty BuildConfig, so
     * every getValue returns null. A missing or unreadable asset throws a RuntimeException.
     */
    public BuildSettings(Context context) {
        Gson gson = new Gson();
        try (InputStream buildSettingsFile = context.getAssets().open("buildsettings.json")) {

            Type buildConfigMapType = new TypeToken<Map<String, BuildConfig>>() {}.getType();
            Map<String, BuildConfig> configMap =
                    GsonInstrumentation.fromJson(gson, new InputStreamReader(buildSettingsFile), buildConfigMapType);
            // Only the entry keyed by this application's package name is used. Entries for other
            // packages are ignored.
            config = configMap.get(context.getPackageName());
            if (config == null) {
                config = new BuildConfig();
            }
        } catch (IOException e) {
            throw new RuntimeException("Must provide buildsettings.json.", e);
        }
    }



    /* Convenience methods */

    public String getDefaultBaseUrl(boolean isProduction) {
        // Never fails for lack of an environments block, because getEnvironments creates an empty
        // one. The result is then null.
        return config.getEnvironments().getDefaultBaseUrl(isProduction);
    }

    public String getValue(String key) {
        return config.getValue(key);
    }

    public Integer getIntegerValue(String key) {
        String value = getValue(key);
        // Returns null only when the key is absent. A non-numeric value such as "abc" throws
        // NumberFormatException.
        return value != null ? Integer.valueOf(value) : null;
    }

    public Float getFloatValue(String key) {
        String value = getValue(key);
        // Returns null only when the key is absent. A non-numeric value throws
        // NumberFormatException.
        return value != null ? Float.valueOf(value) : null;
    }

    public EnvironmentConfig getEnvironments() {
        return config.getEnvironments();
    }


    /**
     * An immutable representation of the build settings for a specific application.
     */
    private static class BuildConfig extends IonModel {

        private String fallbackUpdateUrl;
        private String enableDebugSettings;
        private String backoffMultiplier;
        private String numberOfRetries;
        private String requestTimeout;
        private String requiredMillenniumRelease;
        private String secureWindow;
        private String enableWebviewAlerts;
        private String useSSOAuthentication;
        private String isKioskApp;
        private String enableImprivataIntegration;
        private String enableCEMarking;
        private EnvironmentConfig environments;
        private Map<String, String> attributeMap;

        public String getValue(String key) {
            // Built on the first call and then reused. ImmutableMap does not accept null values,
            // so only fields present in the JSON are added. Any other key returns null.
            if (attributeMap == null) {
                ImmutableMap.Builder attributeMapBuilder = ImmutableMap.builder();

                if (fallbackUpdateUrl != null) {
                    attributeMapBuilder.put(FALLBACK_URL, fallbackUpdateUrl);
                }
                if (enableDebugSettings != null) {
                    attributeMapBuilder.put(ENABLE_DEBUG, enableDebugSettings);
                }
                if(secureWindow != null) {
                    attributeMapBuilder.put(SECURE_WINDOW, secureWindow);
                }
                if (numberOfRetries != null) {
                    attributeMapBuilder.put(NUMBER_OF_RETRIES, numberOfRetries);
                }
                if (requestTimeout != null) {
                    attributeMapBuilder.put(REQUEST_TIMEOUT, requestTimeout);
                }
                if (backoffMultiplier != null) {
                    attributeMapBuilder.put(BACKOFF_MULTIPLIER, backoffMultiplier);
                }
                if (enableWebviewAlerts != null) {
                    attributeMapBuilder.put(ENABLE_WEBVIEW_ALERTS, enableWebviewAlerts);
                }
                if (useSSOAuthentication != null) {
                    attributeMapBuilder.put(SSO_AUTHENTICATION, useSSOAuthentication);
                }
                if (isKioskApp != null) {
                    attributeMapBuilder.put(KIOSK_APPLICATION, isKioskApp);
                }
                if (enableImprivataIntegration != null) {
                    attributeMapBuilder.put(ENABLE_IMPRIVATA, enableImprivataIntegration);
                }
                if (enableCEMarking != null) {
                    attributeMapBuilder.put(ENABLE_CE_MARKING, enableCEMarking);
                }
                if (requiredMillenniumRelease != null) {
                    attributeMapBuilder.put(REQUIRED_MILLENNIUM_RELEASE, requiredMillenniumRelease);
                }
                attributeMap = attributeMapBuilder.build();
            }

            return attributeMap.get(key);
        }

        public EnvironmentConfig getEnvironments() {
            // Replaced with an empty config when the JSON has no environments block, so callers
            // never get null here.
            if (environments == null) {
                environments = new EnvironmentConfig();
            }
            return environments;
        }
    }

    /**
     * A configuration of production and nonproduction environment urls, keyed by environment id.
     * The id "1" is used as the default environment.
     */
    public static class EnvironmentConfig extends IonModel {
        private Map<String, String> prod;
        private Map<String, String> nonprod;

        /**
         * Retrieves the url for a given environment id.
         * @param isProduction True if a production environment otherwise false.
         * @param id the environment id.
         * @return the url, or null if not configured
         */
        public String getRegionUrl(boolean isProduction, String id) {
            // A true flag selects the prod map and false selects nonprod. A missing map gives null
            // instead of throwing.
            if(isProduction) {
                return prod != null ? prod.get(id) : null;
            }
            else {
                return nonprod != null ? nonprod.get(id) : null;
            }
        }

        /**
         * Retrieves the url for the default environment.
         * @param isProduction True if a production environment otherwise false.
         * @return the url, or null if not configured
         */
        public String getDefaultBaseUrl(boolean isProduction) {
            // Environment id "1" is the default.
            return getRegionUrl(isProduction, "1");
        }

        /**
         * Retrieves the whole map of urls.
         * @param isProduction True if a production environment otherwise false.
         * @return the map of environment ids to urls
         */
        public Map<String, String> getEnvironmentUrls(boolean isProduction) {
            // May return null when the selected map is absent from the JSON.
            return isProduction ? prod : nonprod;
        }
    }

}
