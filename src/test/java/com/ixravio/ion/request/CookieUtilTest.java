package com.ixravio.ion.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieUtilTest {

    @After
    public void tearDown() {
        // The session cookie and session are application-wide, so clearing them keeps later tests
        // from starting with this session.
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        IonSessionUtils.clear(IonApplication.getInstance());
    }

    @Test
    public void sessionCookieIsSetClearedAndCopiedToTheWebView() {
        IonApplication app = IonApplication.getInstance();
        // The region URL is derived through the tenant, so a tenant is set before the URL is
        // built.
        IonAuthnSessionUtils.setTenant(new ProvisionedTenant());
        String url = IonSecurityRequestHelper.getRegionUrl(true, "1");
        // The cookie store is set up before the first session id is written into it.
        CernVolley.initCookies(app);

        IonSecurityRequestHelper.setSessionId("session-1");
        assertEquals("session-1", IonSecurityRequestHelper.getSessionId());
        CookieUtil.copyCookiesToWebview(app);
        assertTrue(CookieManager.getInstance().getCookie(url).contains(CernVolley.SESSION_COOKIE + "=session-1"));

        CernVolley.clearSessionCookie(app);
        assertNull(IonSecurityRequestHelper.getSessionId());
        CookieUtil.copyCookiesToWebview(app);
        String webViewCookies = CookieManager.getInstance().getCookie(url);
        // After clearing, the WebView may hold no cookie at all for the URL, so null also passes.
        assertFalse(webViewCookies != null && webViewCookies.contains("session-1"));
    }
}
