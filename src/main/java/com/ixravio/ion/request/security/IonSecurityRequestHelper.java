package com.ixravio.ion.request.security;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper class responsible for resolving the base url, managing the session cookie and adding
 * security headers to a volley request object.
 */
public final class IonSecurityRequestHelper {

    // logger tag
    private static final String TAG = "IonSecurityRequestHelper";

    // cookie names
    private static final String COOKIE = "Cookie";
    /**
     * Name of the session cookie including '='. Both reading and writing the session ID depend on
     * this exact text.
     */
    private static final String SESSION_COOKIE_PREFIX = "_ion_server_session=";
    public static final String IXRAVIO_DEVICE_ID = "IXRAVIO-DEVICE-ID";

    public static final String IXRAVIO_USER_NAME = "Ixravio-User-Name";
    private static final String IXRAVIO_USER = "Ixravio-User";
    public static final String IXRAVIO_TENANT_KEY = "Ixravio-Tenant-Key";

    /**
     * Convenience method for creating and adding a Cookie header. Note that only the
     * name/value pair are included in the header.
     *
     * @param sessionId          The session ID to be set, as the value of the cookie.
     * @param securityCookieMap  The map where the session info is added.
     */
    public static void addSessionIdToSecurityHeaders(String sessionId, Map<String, String> securityCookieMap) {
        // Replaces any existing Cookie entry. Session ID "abc" gives "Cookie:
        // _ion_server_session=abc".
        securityCookieMap.put(COOKIE, SESSION_COOKIE_PREFIX + sessionId);
    }

    /**
     * Returns the security headers necessary for a request to be sent through the platform.
     *
     * @return the map of security headers.
     */
    public static Map<String, String> getSecurityHeaders() {
        // A new map on every call, so callers may change it freely. Headers with blank values are
        // left out, not sent empty.
        Map<String, String> securityHeaders = new HashMap<>();

        // The device ID is sent only outside the discovery workflow, and only when a tenant and a
        // non-blank identifier exist.
        if (!IonAuthnSessionUtils.isInDiscoveryWorkflow()) {
            // set the device headers if there isn't a discovery workflow active
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
            String deviceIdentifier = tenant == null ? null : CertUtil.getDeviceIdentifier(tenant.prod, tenant.regionId);
            if (!StringUtils.isBlank(deviceIdentifier)) {
                Logger.d(TAG, "Adding IXRAVIO_DEVICE_ID: " + deviceIdentifier);
                securityHeaders.put(IXRAVIO_DEVICE_ID, deviceIdentifier);
            } else {
                Logger.d(TAG, "Not adding IXRAVIO_DEVICE_ID. No certificate.");
            }
        }

        // set the tenant param
        String tenantId = IonAuthnSessionUtils.getTenantId();
        if (!StringUtils.isBlank(tenantId)) {
            securityHeaders.put(IXRAVIO_TENANT_KEY, tenantId);
        }

        // add the user name header and the user tenant header
        User user = IonAuthnSessionUtils.getUser();
        if (user != null) {
            String userName = user.getUsername();
            if (!StringUtils.isBlank(userName)) {
                securityHeaders.put(IXRAVIO_USER_NAME, userName);
                // Ixravio-User needs both parts: user name "user1" with tenant "t1" gives
                // "user1@t1". A blank tenant drops only this header, not Ixravio-User-Name.
                if (!StringUtils.isBlank(tenantId)) {
                    securityHeaders.put(IXRAVIO_USER, userName + "@" + tenantId);
                }
            }
        }

        return securityHeaders;
    }

    /**
     * Adds the security headers to a volley request.
     *
     * @param cernRequest  The request object to be modified in place.
     */
    public static <T> void addSecurityHeaders(CernRequest<T> cernRequest) {
        Map<String, String> securityHeaders = getSecurityHeaders();
        // putAll overwrites request headers with the same name, so these values win. The request's
        // header map must be mutable.
        cernRequest.getHeaders().putAll(securityHeaders);
    }

    /**
     * Returns an empty string if the session ID is null or if it is the value of {@code null}. Does
     * not return {@code null}.
     */
    public static String getMd5HashOfSessionId() {
        String sessionId = getSessionId();
        // The literal text "null" counts as no session. Otherwise the result is 32 lowercase hex
        // characters: 16 MD5 bytes, two characters each.
        if (sessionId != null && !sessionId.equals("null"))
            return new String(Hex.encodeHex(DigestUtils.md5(sessionId)));
        return "";
    }

    /**
     * Return the current value of the Ion session cookie
     *
     * @return the session ID if it is found in the cookies, or {@code null} otherwise
     */
    public static String getSessionId() {
        Logger.d(TAG, "getSessionId");
        // Every missing prerequisite here (tenant, region, cookie handler, URL, cookies) returns
        // null rather than throwing. setSessionId throws instead.
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        if (tenant == null || tenant.regionId == null) {
            // missing tenant and region information
            Logger.i(TAG, "No tenant and/or region set yet.");
            return null;
        }
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null) {
            // no cookie handler
            Logger.i(TAG, "getSessionId no cookie handler set");
            return null;
        }

        String baseUrl = getRegionUrl(tenant.prod, tenant.regionId);
        if (baseUrl == null) {
            return null;
        }

        URI baseUrlAsUri;
        try {
            baseUrlAsUri = new URI(baseUrl);
        } catch (URISyntaxException e) {
            Logger.e(TAG, "getSessionId invalid base URL", e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
            return null;
        }

        try {
            // Cookies are looked up for the region URL only, with no request headers, so this must
            // be the URI the session cookie was stored under.
            Map<String, List<String>> cookies = cookieHandler.get(baseUrlAsUri,
                    new HashMap<>());
            if (cookies != null && !cookies.entrySet().isEmpty()) {
                for (Map.Entry<String, List<String>> currCookieAndValues : cookies.entrySet()) {
                    Logger.v(TAG, "getSessionId checking values for cookie: " + currCookieAndValues.getKey());
                    for (String currValue : currCookieAndValues.getValue()) {

                        // lastIndexOf picks the last occurrence within one value. The ID runs to
                        // the next ';' or to the end: "a=1; _ion_server_session=xyz; Path=/" gives
                        // "xyz".
                        int startSessionId = currValue.lastIndexOf(SESSION_COOKIE_PREFIX);
                        if (startSessionId >= 0) {
                            int endSessionId = currValue.indexOf(';', startSessionId);
                            if (endSessionId == -1) {
                                endSessionId = currValue.length();
                            }
                            String sessionId = currValue.substring(startSessionId + SESSION_COOKIE_PREFIX.length(), endSessionId);
                            Logger.v(TAG, "session ID found");
                            // The first matching value across all cookie headers wins.
                            return sessionId;
                        }
                    }
                }
                // Cookies exist but none is the session cookie.
                return null;
            } else {
                Logger.i(TAG, "getSessionId no cookies found for: " + baseUrlAsUri);
            }
        } catch (IOException e) {
            Logger.e(TAG, "getSessionId error reading cookies found for: " + baseUrlAsUri, e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }
        return null;
    }

    /**
     * Sets the session ID in the cookies.
     *
     * @param sessionId the session ID
     */
    public static void setSessionId(String sessionId) {
        Logger.d(TAG, "Setting the session ID to a new value");

        // Unlike getSessionId, a missing tenant, region or cookie handler throws here.
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        if (tenant == null || tenant.regionId == null) {
            // missing tenant and region information
            throw new RuntimeException("No tenant and/or region set yet.");
        }
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null) {
            // no cookie handler
            throw new RuntimeException("No CookieHandler set yet.");
        }

        URI baseUrlAsUri;
        try {
            baseUrlAsUri = new URI(getRegionUrl(tenant.prod, tenant.regionId));
        } catch (URISyntaxException e) {
            Logger.e(TAG, "getSessionId invalid base URL", e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
            return;
        }

        // Stored as a Set-Cookie response header for the region URL, with no Path, Domain or
        // expiry attributes. getSessionId then reads it back from the same URI.
        Map<String, List<String>> headers = new HashMap<>();
        List<String> value = new LinkedList<>();
        value.add(SESSION_COOKIE_PREFIX + sessionId);
        headers.put("Set-Cookie", value);

        try {
            cookieHandler.put(baseUrlAsUri, headers);
        } catch (IOException e) {
            Logger.e(TAG, "Failed to update session cookie: ", e);
            OrionEventReporterFactory.getInstance().reportException(e, null);
        }
    }

    /**
     * Gets the current region url based on the tenant's region data and the current environment.
     * <p>
     * Returns the custom base url if one is specified.
     *
     * @return the appropriate region url
     */
    public static String getRegionUrl() {
        IonApplication application = IonApplication.getInstance();
        String url = null;

        // A custom base URL takes precedence over the tenant's region. The result is null when
        // neither is available.
        if (application instanceof IonAuthnApplication) {
            url = ((IonAuthnApplication) application).getCustomBaseUrl();
        }

        if (url == null) {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            if (tenant != null && tenant.regionId != null) {
                url = getRegionUrl(tenant.prod, tenant.regionId);
            }
        }
        return url;
    }

    /**
     * Gets the custom base url if one is specified, otherwise the default base url for the application
     * from the build settings.
     *
     * @param returnProdUrl whether or not the caller wishes to get production url's from the buildSettings.json
     *                      (so called because if this returns false, the test url's are given)
     * @return the base url for the app; may be null or empty only for a local authenticating application
     * @throws IllegalStateException if no base url is configured for a non local authenticating application
     */
    public static String getDefaultBaseUrl(boolean returnProdUrl) {

        IonApplication application = IonApplication.getInstance();
        String url = null;

        if (application instanceof IonAuthnApplication) {
            url = ((IonAuthnApplication) application).getCustomBaseUrl();
        }
        // A custom base URL skips the build-settings lookup and its empty check. An empty URL is
        // accepted only for local authenticating applications.
        if (url == null) {
            url = application.getBuildSettings().getDefaultBaseUrl(returnProdUrl);
            if (NullCheckUtils.isNullOrEmpty(url) && !application.isLocalAuthenticatingApplication()) {
                throw new IllegalStateException("Unable to determine the baseURL for package " +
                        application.getPackageName() + ". Ensure that the package and flavors " +
                        "are correctly configured in the buildsettings.json file in the assets " +
                        "directory.");
            }
        }

        return url;
    }

    /**
     * Gets the correct Region url given the production or development system and the region id.
     * <p>
     * Returns the custom base url if one is specified.
     *
     * @param isProduction if true then this pulls the production url, false pulls the development url
     * @param regionId     the regionId to use.
     * @return the base url for the correct region and system, when there is no custom base url
     */
    public static String getRegionUrl(boolean isProduction, String regionId) {
        IonApplication application = IonApplication.getInstance();
        String url = null;

        // When a custom base URL is set, both arguments are ignored and that URL is returned.
        if (application instanceof IonAuthnApplication) {
            url = ((IonAuthnApplication) application).getCustomBaseUrl();
        }

        return (url != null) ? url : application.getBuildSettings().getEnvironments()
                .getRegionUrl(isProduction, regionId);
    }

    /**
     * Gets the environment url mapping for the given environment.
     *
     * @param isProduction true for prod environments, false otherwise
     * @return the map of environment urls
     */
    public static Map<String, String> getEnvironmentUrls(boolean isProduction) {
        return IonApplication.getInstance().getBuildSettings().getEnvironments()
                .getEnvironmentUrls(isProduction);
    }

    /**
     * Static helpers only; no instances.
     */
    private IonSecurityRequestHelper() {
    }
}
