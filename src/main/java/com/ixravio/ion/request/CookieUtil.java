package com.ixravio.ion.request;

import android.content.Context;
import android.webkit.CookieManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Copies the cookies of the Ion servers from the java.net cookie store, which the requests use,
 * into the WebView's cookie store, so the web app is signed in with the same session.
 */
public final class CookieUtil
{
    private static final String TAG = CookieUtil.class.getSimpleName();

    /**
     * Sets a cookie's expiry in the past, which makes the WebView drop it.
     */
    private static final String EXPIRED = "; Expires=Thu, 01 Jan 1970 00:00:00 GMT";

    private CookieUtil()
    {
    }

    /**
     * Copies the cookies for every Ion server URL to the WebView, and expires the WebView's
     * session cookie for each URL for which the java.net store has none.
     */
    public static void copyCookiesToWebview(Context context)
    {
        CookieManager webViewCookies = CookieManager.getInstance();
        CookieHandler cookieHandler = CookieHandler.getDefault();

        // Every URL is handled even when the handler is not a java.net CookieManager. In that case
        // each URL only gets its session cookie expired.
        for (String url : getIonServerUrls())
        {
            boolean hasSessionCookie = false;
            if (cookieHandler instanceof java.net.CookieManager)
            {
                try
                {
                    for (HttpCookie cookie : ((java.net.CookieManager) cookieHandler).getCookieStore().get(new URI(url)))
                    {
                        // Only name and value are copied. Domain, path, expiry and secure flag are
                        // not, so the WebView holds these as session cookies for that URL.
                        webViewCookies.setCookie(url, cookie.getName() + "=" + cookie.getValue());
                        // Without a session cookie here, the WebView's stale session for this URL
                        // is expired below.
                        hasSessionCookie |= CernVolley.SESSION_COOKIE.equals(cookie.getName());
                    }
                }
                catch (URISyntaxException e)
                {
                    // A malformed URL copies nothing and still has its WebView session cookie
                    // expired below.
                    Logger.e(TAG, "Invalid server URL " + url, e);
                }
            }
            if (!hasSessionCookie)
            {
                // Blanked first as well, for cookie stores that ignore a cookie set already
                // expired.
                webViewCookies.setCookie(url, CernVolley.SESSION_COOKIE + "=");
                webViewCookies.setCookie(url, CernVolley.SESSION_COOKIE + "=" + EXPIRED);
            }
        }
        // Writes the WebView cookies to persistent storage, so they are not lost if the process
        // ends soon after.
        webViewCookies.flush();
    }

    /**
     * The current region (or custom base) URL and every configured environment URL.
     */
    private static Set<String> getIonServerUrls()
    {
        // LinkedHashSet keeps the order and drops a URL listed twice, such as a region URL that is
        // also an environment URL.
        Set<String> urls = new LinkedHashSet<>();
        String regionUrl = IonSecurityRequestHelper.getRegionUrl();
        // A null region URL is skipped, leaving only the environment URLs.
        if (regionUrl != null)
        {
            urls.add(regionUrl);
        }
        // Both production and non-production URLs are covered, whichever environment is in use.
        for (boolean prod : new boolean[]{true, false})
        {
            Map<String, String> environmentUrls = IonSecurityRequestHelper.getEnvironmentUrls(prod);
            if (environmentUrls != null)
            {
                urls.addAll(environmentUrls.values());
            }
        }
        return urls;
    }
}
