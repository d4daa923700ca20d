/*
 * Checks and ends the authenticated server session. checkSession hands the work to the
 * application's authentication manager. deleteSession sends an HTTP DELETE that carries the
 * current session id in its security headers, and queues it on the application's request queue.
 * With the default listener, a success or no-content reply clears the local session: the session
 * cookie, the WebView's cookies and the stored authn response. A failure is logged and keeps local
 * state, and it is reported as a logout-failure event only while a base activity is current.
 */
package com.ixravio.ion.security;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;

import java.util.Map;

/**
 * Helper class to handle ION Session Logic
 */
public class IonSessionHelper {
    private static final String TAG = IonSessionHelper.class.getSimpleName();

    private IonSessionHelper() {
    }

    /**
     * All of the work happens in the authentication manager held by the IonAuthnApplication
     * singleton.
     */
    public static void checkSession(final IonActivity ionActivity, final SessionCheckHandler handler) {
        IonAuthnApplication.getInstance().getAuthenticationManager().checkSession(ionActivity, handler);
    }

    /**
     * Deletes the current session
     *
     * @param url      to hit
     * @param listener on completion notification
     */
    public static void deleteSession(String url, CernResponseListener<CernResponse<String>> listener) {
        // A non-null listener from the caller replaces the default one entirely, so cleanupSession
        // does not run and the caller must clear local session state itself.
        CernResponseListener cernResponseListener = listener == null ? new CernResponseListenerImpl<CernResponse<String>>() {
            @Override
            public void onResponse(CernResponse<String> response) {
                cleanupSession(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Local cookies and the authn response are left alone on failure, so the app still
                // treats the user as logged in.
                if (IonActivity.getCurrentIONBaseActivity() != null) {
                    OrionEventReporterFactory.getInstance().reportEvent("LOGOUT_REQUEST_FAILED", "SECURITY", null);
                }
                CernVolley.logVolleyError("error deleting session", error);
            }

            @Override
            public void onNoContent(CernResponse<String> response) {
                cleanupSession(response);
            }
        } : listener;

        // No body is sent. The application context is used, so the request keeps no reference to
        // an activity while it waits in the queue.
        final DeleteSessionStringRequest request = new DeleteSessionStringRequest(
                "Session Delete", Request.Method.DELETE, url, cernResponseListener, null, IonApplication.getInstance()
        );
        IonApplication.getInstance().getQueue().add(request);
    }

    private static void cleanupSession(CernResponse<String> response) {
        Logger.d(TAG, "deleteSession success: statusCode = " + response.statusCode);
        // The session cookie is cleared before cookies are copied, so the WebView gets a cookie
        // set that no longer holds the session.
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());
        IonAuthnSessionUtils.setAuthnResponse(IonApplication.getInstance(), null);
    }

    /**
     * Request for deleting a session.
     */
    public static class DeleteSessionStringRequest extends IonStringRequest {

        /**
         * The session identifier.
         */
        private final String sessionId;

        DeleteSessionStringRequest(final String name, final int method, final String url,
                                   final CernResponseListener<CernResponse<String>> listener, final byte[] body, final Context context) {
            super(name, method, url, listener, body, context);
            // The id is read when the request is built, not when the queue sends it. The header
            // therefore names the session that was current when deletion was asked for.
            this.sessionId = IonSecurityRequestHelper.getSessionId();
        }

        @Override
        public Map<String, String> getHeaders() {
            // The session id header is added to the superclass's headers, so any headers it sets
            // are kept.
            final Map<String, String> headers = super.getHeaders();
            IonSecurityRequestHelper.addSessionIdToSecurityHeaders(sessionId, headers);
            return headers;
        }
    }
}
