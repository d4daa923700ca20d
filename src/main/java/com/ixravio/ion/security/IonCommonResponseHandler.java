/*
 * Routes failed Volley requests to a recovery path chosen by connectivity and HTTP status: offline
 * retry, a server error dialog, 401 reauthentication, 410 client-only logout, 423 unlock, 412
 * version expiry, 419 deprovisioning and 420 app authorization failure. handleStatus(request,
 * error) classifies each failure and hands it to private handlers that show dialogs on the current
 * IonActivity. Those handlers either park the request for a later retry or deliver an
 * IgnoredServerError back to it. Requests interrupted by 401 or 423 are kept in static fields,
 * together with the session id and queue captured when the flow began.
 * handleUnauthorizedLoginResult must run when login finishes, to rerun or cancel those requests,
 * and clearUnauthorizedState resets the shared state.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.RequestHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handler for responses commonly seen across activities. It routes Volley failures to the shared
 * dialogs and the reauthentication, unlock, version-expired and deprovision flows. State is static
 * and shared by every activity in the process.
 */
public final class IonCommonResponseHandler {
    private static final String TAG = IonCommonResponseHandler.class.getSimpleName();
    /**
     * Put in front of the correlation header value in the default error description; the leading
     * newline puts the ID on its own line.
     */
    private static final String CORRELATION_ID = "\nCorrelation ID : ";
    /**
     * These status codes have no HttpURLConnection constant and are matched by value in
     * handleStatus(int, IonActivity).
     */
    private static final int SC_REAUTHENTICATION_REQUIRED = 419;
    private static final int SC_APP_AUTH_FAILED = 420;
    private static final int SC_LOCKED = 423;

    /**
     * Holds non-idempotent requests that failed while offline, until the user picks retry or
     * dismiss. Every access synchronizes on the set itself, because the dialog listeners drain it
     * through getAndClearNotConnectedNonIdempotentRequests. Being a HashSet, it keeps one entry if
     * the same request is added twice.
     */
    private static final Set<CernRequest<?>> notConnectedNonIdempotentRequests = new HashSet<>();
    // Requests interrupted by a 401 or 423 response, rerun after reauthentication
    static List<CernRequest<?>> unauthorizedRequests = new ArrayList<>();
    /**
     * Queue in use when a reauthentication or unlock flow started; clearUnauthorizedState cancels
     * everything on it.
     */
    static RequestQueue originalQueue = null;
    /**
     * Session id captured when the flow started, compared after login to decide between rerunning
     * and canceling the saved requests.
     */
    static String originalSessionId = null;
    /**
     * True while a reauthentication or unlock flow is running, so later 401 or 423 failures join
     * unauthorizedRequests instead of starting a second flow.
     */
    static boolean reauthenticating;
    /**
     * Set on the first offline failure; the null check keeps a single default-network callback
     * registered for the whole process.
     */
    static ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Only static members exist, so no instance is ever made.
     */
    private IonCommonResponseHandler() {
    }

    /**
     * Determine if the request encountered an error from the server that should be handled even on failed request callback.
     * @return true if the request encountered an error that occurred from the server, false if not
     */
    public static boolean handleStatus(CernRequest<?> request, VolleyError error) {
        // True tells the caller the failure was dealt with here (a dialog, a flow or a saved
        // retry); false leaves the request's own error handling to act.
        boolean handled = false;
        // A null error returns false before anything is logged or looked up.
        if (error == null) return handled;

        Logger.w(TAG, "Request failed with status code " + (error.networkResponse != null ? error.networkResponse.statusCode : "UNKNOWN"), error);

        // Every handler needs a live activity to show dialogs or start flows, so failures that
        // arrive with no activity, or while it is finishing, are dropped with false.
        IonActivity activity = IonActivity.getCurrentIONBaseActivity();
        if (activity == null || activity.isFinishing()) {
            Logger.i(TAG, "No IonActivity. Ignoring response for request " + request);
            return handled;
        }

        // IgnoredServerError is what this class delivers after the user dismisses an error dialog;
        // returning false lets it reach the request's own error listener instead of raising a
        // second dialog.
        if (error instanceof IgnoredServerError) {
            handled = false;
        } else if (RequestHelper.isCommunicationError(error)) {
            // A communication error while offline is parked for retry; while connected it gets the
            // same dialog as a server error.
            if (!RequestHelper.isConnected(activity)) {
                handled = handleNotConnected(activity, request, error);
            } else {
                handled = handleServerError(activity, request, error);
            }
        } else if (RequestHelper.isServerError(error)) {
            handled = handleServerError(activity, request, error);
        } else if (error.networkResponse != null) {
            // A 401 with a request in hand saves that request so it can be rerun after
            // reauthentication.
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Logger.i(TAG, "Server responded not authorized, showing login.");
                handleUnauthorized(activity, request);
                handled = true;
            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_GONE) {
                // A 410 logs out on the client only; when login is already required, the client is
                // treated as already logged out and nothing else is done.
                if (IonAuthnApplication.getInstance().getAuthnState()
                        != AuthnState.LOGIN_REQUIRED) {
                    AuthenticationManager.Factory.get().logoutClientOnly(activity);
                } else {
                    Logger.d(TAG, "Response handler ignored 410 response");
                }
                handled = true;
            } else if (error.networkResponse.statusCode == SC_LOCKED) {
                handleLocked(activity, request);
                handled = true;
            } else {
                // Any other status goes to the int overload, which handles 412, 419 and 420 and
                // returns false for codes it does not know.
                handled = handleStatus(error.networkResponse.statusCode, activity);
            }
        }

        return handled;
    }

    /**
     * Determine if the response has a status code that should be handled even on failed request callback.
     * @return true if the request has a status code that must be handled, false if not
     */
    public static boolean handleStatus(int statusCode, IonActivity activity) {
        // Only the 412, 419 and 420 branches set handled to true; the 401, 410 and 423 branches
        // start their flows but leave it false.
        boolean handled = false;

        if (statusCode == HttpURLConnection.HTTP_PRECON_FAILED) {
            Logger.i(TAG, "Server responded expired, loading version information to show dialog.");
            handleVersionExpired(activity);
            handled = true;
        } else if (statusCode == SC_REAUTHENTICATION_REQUIRED) {
            Logger.i(TAG, "Server responded authentication needed, removing tenant and showing badge screen.");
            // The activity may be null on this path, so it falls back to the current activity
            // because handleDeviceNotAuthorized dereferences it; the other branches pass the
            // argument on as given.
            activity = (activity == null) ? IonActivity.getCurrentIONBaseActivity() : activity;
            handleDeviceNotAuthorized(activity);
            handled = true;
        } else if (statusCode == SC_APP_AUTH_FAILED) {
            Logger.i(TAG, "Server responded with app authorization failure");
            handleAppNotAuthorized(activity);
            handled = true;
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Logger.i(TAG, "Server responded not authorized, showing login.");
            // The overload without a request saves nothing for rerun and sets the REAUTH_REQUIRED
            // state instead.
            handleUnauthorized(activity);
        } else if (statusCode == HttpURLConnection.HTTP_GONE) {
            if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {
                AuthenticationManager.Factory.get().logoutClientOnly(activity);
            } else {
                Logger.d(TAG, "Response handler ignored 410 response");
            }
        } else if (statusCode == SC_LOCKED) {
            // With a null request, handleLocked only starts the unlock flow and records no
            // request.
            handleLocked(activity, null);
        }

        return handled;
    }

    private static boolean handleNotConnected(final IonActivity activity, final CernRequest<?> request, final VolleyError error) {
        // From the request's error strings, index 1 is the message and index 0 is the description,
        // matching the order used by createDefaultErrorMessage.
        String[] errorMessages = request.getServerErrorMessage();

        if(request.getCernResponseListener() != null) {
            request.getCernResponseListener().onRequestInterrupted(request);
        }
        // GET, TRACE, HEAD and OPTIONS can be resent without asking the user, so they are saved
        // for the network callback and the listener is told they finished. Every other method
        // needs the user to confirm the retry through a dialog.
        if (request.getMethod() == Request.Method.GET || request.getMethod() == Request.Method.TRACE || request.getMethod() == Request.Method.HEAD || request.getMethod() == Request.Method.OPTIONS) {
            // Save the request for later
            if(request.getTag() != null) {
                // Only tagged requests are saved; an untagged one is reported as interrupted and
                // finished but is never rerun.
                RequestHelper.addNotConnectedRequest(request);
            }

            if(request.getCernResponseListener() != null) {
                request.getCernResponseListener().onRequestFinished();
            }
        } else {
            if (request.isBackground()) {
                // A background non-idempotent request returns false with no dialog, no toast and
                // no callback registration; onRequestInterrupted has already fired for it.
                return false;
            }
            synchronized (notConnectedNonIdempotentRequests) {
                // Failures that arrive while the dialog is open build up here, and a single retry
                // or dismiss click then acts on all of them.
                notConnectedNonIdempotentRequests.add(request);
            }

            final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Draining the whole set makes each pending request run once, including any
                    // added after this dialog appeared.
                    for (CernRequest request : getAndClearNotConnectedNonIdempotentRequests()) {
                        if(request.getCernResponseListener() != null) {
                            request.getCernResponseListener().onRequestRestarted(request);
                        }
                        IonApplication.getInstance().getQueue().add(request);
                    }
                }
            };

            final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (CernRequest request : getAndClearNotConnectedNonIdempotentRequests()) {
                        if (!request.isCanceled()) {
                            // Canceled requests are skipped; the rest get an IgnoredServerError,
                            // so handleStatus returns false for them and their own error listeners
                            // run.
                            request.deliverError(new IgnoredServerError(error.networkResponse, error));
                        }
                    }
                }
            };

            // The session delete request only gets a plain network error with a retry option
            if (request instanceof IonSessionHelper.DeleteSessionStringRequest) {
                // The session delete request hides any cancel/retry dialog first and then offers
                // only retry, so its entries leave the set only through retry or through a later
                // dialog's listeners.
                activity.getDialogs().hideCancelRetryDialog();
                activity.getDialogs().showError(activity.getString(com.ixravio.android.ion.R.string.network_error_title), activity.getString(com.ixravio.android.ion.R.string.network_error_message), null, null, null, null,
                        activity.getString(com.ixravio.android.ion.R.string.retry), retryListener, null);
            } else {
                activity.getDialogs().showCommunicationErrorDialog(error, dismissListener, retryListener, errorMessages[1], errorMessages[0]);
            }
        }

        // Retry the saved requests once a network becomes available
        if (networkCallback == null) {
            // Registered on the activity's ConnectivityManager. Each time a default network
            // becomes available, it takes the saved idempotent requests from RequestHelper,
            // signals a restart and adds them to the current queue.
            activity.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    for (CernRequest request : RequestHelper.clearNotConnectedRequests()) {
                        if(request.getCernResponseListener() != null) {
                            request.getCernResponseListener().onRequestRestarted(request);
                        }
                        IonApplication.getInstance().getQueue().add(request);
                    }
                }
            });
        }

        if(!request.isBackground()) {
            // The toast appears for every foreground request, on top of the dialog that
            // non-idempotent requests get.
            DialogController.showNotConnectedToast(activity);
        }
        // Every path that reaches this line reports the failure as handled; only the background
        // non-idempotent case returns false earlier.
        return true;
    }

    private static Collection<CernRequest<?>> getAndClearNotConnectedNonIdempotentRequests() {
        synchronized (notConnectedNonIdempotentRequests) {
            // The snapshot is copied and the set cleared under the same lock, so listeners iterate
            // a stable copy and a request added at the same moment lands in the next batch.
            final ArrayList<CernRequest<?>> output = new ArrayList<>(notConnectedNonIdempotentRequests);
            notConnectedNonIdempotentRequests.clear();
            return output;
        }
    }

    /**
     * Starts reauthentication flow with specified activity
     * @param activity   activity
     * @param rq         request that caused server to return Unauthorized, keeps track
     *                   of all unauthorized requests to rerun later when credentials are
     *                   reinstated
     */
     static synchronized void handleUnauthorized(IonActivity activity, CernRequest<?> rq) {
         // rq is dereferenced below, so it must not be null. The static synchronized lock
         // serializes this method with handleLocked and clearUnauthorizedState.
         Logger.i(TAG, "handleUnauthorized() - saving request to unauthorized requests: " + rq);

         // When login is already required, the request is dropped: no interrupted callback is sent
         // and it is not saved.
         if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {
             if(rq.getCernResponseListener() != null) {
                rq.getCernResponseListener().onRequestInterrupted(rq);
            }
             // The first 401 starts the flow and captures the session id and queue; later ones
             // only join the list. For example, if three requests fail with 401 together, the
             // first starts reauthentication and the list ends up holding all three for
             // handleUnauthorizedLoginResult.
             if (!reauthenticating) {
                 reauthenticating = true;
                 // A fresh list discards requests left over from an earlier flow.
                 unauthorizedRequests = new ArrayList<>();
                 unauthorizedRequests.add(rq);
                 originalSessionId = IonSecurityRequestHelper.getSessionId();
                 Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + originalSessionId);
                 originalQueue = IonApplication.getInstance().getQueue();
                 AuthenticationManager.Factory.get().startReauthentication(activity, null);
             } else {
                 unauthorizedRequests.add(rq);
             }
         }
    }

    /**
     * Starts reauthentication flow with specified activity
     * @param activity   activity
     */
    static synchronized void handleUnauthorized(IonActivity activity) {
        Logger.i(TAG, "handleUnauthorized()");
        // The flag is raised even when login is already required. No session id or queue is
        // captured, so if originalSessionId is null when the login result arrives,
        // handleUnauthorizedLoginResult takes the session-changed branch.
        reauthenticating = true;
        if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {
            Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + IonSecurityRequestHelper.getSessionId());
            // This overload sets REAUTH_REQUIRED before starting reauthentication; the request
            // overload leaves the state as it is.
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.REAUTH_REQUIRED);
            AuthenticationManager.Factory.get().startReauthentication(activity, null);
        }
    }

    /**
     * Starts unlock flow with specified activity
     * @param activity   activity
     * @param rq         request that caused server to return Locked, keeps track
     *                   of all unauthorized requests to rerun later when session is
     *                   refreshed
     */
    static synchronized void handleLocked(IonActivity activity, CernRequest<?> rq) {
        Logger.i(TAG, "handleLocked()");

        if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.LOGIN_REQUIRED) {
            // rq is null when called from handleStatus(int, IonActivity), so every use of it is
            // guarded.
            if (rq != null && rq.getCernResponseListener() != null) {
                rq.getCernResponseListener().onRequestInterrupted(rq);
            }
            // This mirrors the 401 path: the first 423 captures the session and queue, and later
            // ones join the list. It sets PIN_REQUIRED and starts unlock rather than
            // reauthentication. With a null rq, the existing list is left as it is.
            if (!reauthenticating) {
                reauthenticating = true;
                if (rq != null) {
                    unauthorizedRequests = new ArrayList<>();
                    unauthorizedRequests.add(rq);
                }
                originalSessionId = IonSecurityRequestHelper.getSessionId();
                Logger.i(TAG, "handleUnauthorized() triggering login. original sessionId: " + originalSessionId);
                originalQueue = IonApplication.getInstance().getQueue();
                IonAuthnApplication.getInstance().setAuthnState(AuthnState.PIN_REQUIRED);
                // With no activity, the state and flag are still set but the unlock screen is not
                // started.
                if (activity != null) {
                    AuthenticationManager.Factory.get().startUnlock(activity);
                }
            } else if (rq != null) {
                unauthorizedRequests.add(rq);
            }
        } else {
            Logger.d(TAG, "Response handler ignored 423 response");
        }
    }

     /**
      * Handle result from login for unauthorized request.
      * @param context
      * @param loginSuccess
      */
     static void handleUnauthorizedLoginResult(Context context, boolean loginSuccess) {
        // The list is swapped out before it is processed, so requests that fail during this
        // handling go into the new list instead of this batch.
        List<CernRequest<?>> unauthorizedRequests = IonCommonResponseHandler.unauthorizedRequests;
        IonCommonResponseHandler.unauthorizedRequests = new ArrayList<>();

        // A failed login cancels every saved request and then clears the shared state, which also
        // cancels everything left on the original queue.
        if (!loginSuccess) {
            Logger.i(TAG, "handleUnauthorizedLoginResult - login failed. clearing requests, logging out.");
            
            for (CernRequest<?> unauthRequest : unauthorizedRequests) {
                if (unauthRequest != null) {
                    Logger.i(TAG, "handleUnauthorizedLoginResult - canceling request: " + unauthRequest);
                    unauthRequest.cancel();
                }
            }

            clearUnauthorizedState();
            return;
        }
        // if the session id is the same for the re-issued requests, there's nothing we really need to do
        // other than re-issue the requests
        String sessionId = IonSecurityRequestHelper.getSessionId();
        if(originalSessionId != null && originalSessionId.equals(sessionId)) {
            // With an unchanged session, only the flag is reset; originalSessionId and
            // originalQueue stay set until the next flow or clearUnauthorizedState. The requests
            // are re-added to the current queue.
            reauthenticating = false;

            Logger.i(TAG, "handleUnauthorizedLoginResult - same session ID, running unauthorized requests again");
            for (CernRequest<?> unauthRequest : unauthorizedRequests) {
                if(unauthRequest.getCernResponseListener() != null) {
                    unauthRequest.getCernResponseListener().onRequestRestarted(unauthRequest);
                }
                IonApplication.getInstance().getQueue().add(unauthRequest);
            }
        } else {
            // The session changed, so the pending requests are canceled instead of rerun
            Logger.i(TAG, "handleUnauthorizedLoginResult - different session ID, ignoring previous unauthorized requests");
            // With a changed session, the saved requests are canceled, the shared state is
            // cleared, a session-reset event is reported and the main activity is launched again.
            for (CernRequest<?> unauthRequest : unauthorizedRequests) {
                if (unauthRequest != null) {
                    Logger.i(TAG, "handleUnauthorizedLoginResult - canceling request: " + unauthRequest);
                    unauthRequest.cancel();
                }
            }

            clearUnauthorizedState();
            OrionEventReporterFactory.getInstance().reportEvent("SECURITY_SESSION_RESET", "SECURITY", null);
            IonAuthnHelper.launchMainActivity(context, true);
        }
    }

    /**
     * Resets every piece of shared flow state under the class lock.
     */
    public static synchronized void clearUnauthorizedState() {
        reauthenticating = false;
        unauthorizedRequests = new ArrayList<>();
        if (originalQueue != null) {
            // This cancels every request on the captured queue, not only the saved ones; if that
            // is the same object as the current queue, newer requests are canceled too.
            originalQueue.cancelAll(request -> true);
            originalQueue = null;
        }
        originalSessionId = null;
    }

    private static void handleVersionExpired(final IonActivity activity) {
        // The update dialog's cancel button logs out on the client only.
        DialogInterface.OnClickListener versionCancelOnClickListener = (dialog, which) -> AuthenticationManager.Factory.get().logoutClientOnly(activity);

        Response.Listener<CernResponse<VersioningResponse>> versionResponse = versionResponseData -> {
            if (activity.getDialogs() != null) {
                activity.getDialogs().hideProgressDialog();
            }

            // On success, the fetched version data fills a non-cancelable update-required dialog.
            VersionChecker.showUpdateRequiredDialog(activity, activity, false, versionResponseData.data, versionCancelOnClickListener)
                    .setCancelable(false);
        };

        Response.ErrorListener error = versionError -> {
            Logger.e(TAG, "Failed to retrieve version information", versionError);
            if (activity.getDialogs() != null) {
                activity.getDialogs().hideProgressDialog();
            }

            // On failure, the same non-cancelable dialog is shown with null data, so the user
            // still has to update or log out.
            VersionChecker.showUpdateRequiredDialog(activity, activity, false, null, versionCancelOnClickListener)
                    .setCancelable(false);
        };

        // The progress dialog opens before the fetch, and both callbacks hide it once version
        // information arrives or fails.
        activity.getDialogs().showProgressDialog();
        VersionChecker.getVersionInfo(versionResponse, error);
    }

    private static void handleDeviceNotAuthorized(final IonActivity activity) {
        // Reports the event, then prepares deprovisioning text through SystemMessage and logs out
        // by the route the authentication manager supports.
        OrionEventReporterFactory.getInstance().reportEvent("SECURITY_DEPROVISION", "SECURITY", null);

        Logger.i(TAG, "DeviceNotAuthorized: begin method");

        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        String appName = ProvisionedTenant.getDisplayName(tenant);

        AuthenticationManager authenticationManager = IonAuthnApplication.getInstance().getAuthenticationManager();

        String title = activity.getString(R.string.access_deprovisioned_title);
        String okMessage = activity.getString(R.string.access_deprovisioned_ok);
        String message;
        // The badge-selection screens get different wording from in-app and unlock screens.
        if (activity instanceof AccessCodeActivity || activity instanceof TenantManagementActivity) {
            message = activity.getString(R.string.access_deprovisioned_on_badge_select_message, appName);
        } else {
            message = activity.getString(R.string.access_deprovisioned_in_app_or_unlock_message, appName);
        }

        SystemMessage.configureSystemMessage(title, message, okMessage);

        if (authenticationManager instanceof SSOAuthenticationManager) {
            // For SSO, a live authn response logs out through SSOAuthzManager. Without one, a
            // known tenant is force-logged-out through its region URL and removed; with neither,
            // only the message is set.
            if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                SSOAuthzManager.Factory.get().logout(activity, true, true);
            } else if (tenant != null) {
                // No authn response: force the logout through the tenant's region URL
                SSOLoginManager.startForceLogout(activity, IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
                ProvisionedTenantStore.remove(tenant);
            }
        } else {
            // A non-SSO manager removes the tenant from the store and logs out on the client only.
            ProvisionedTenantStore.remove(tenant);
            authenticationManager.logoutClientOnly(activity);
        }
    }

    private static void handleAppNotAuthorized(IonActivity activity) {
        String title = activity.getString(R.string.application_authorization_title);
        String okLabel = activity.getString(android.R.string.ok);
        String msg = activity.getString(R.string.application_authorization_body);
        String logoutLabel = activity.getString(com.ixravio.android.ion.R.string.logout);

        // Existing dialogs are cleaned up first, so this error replaces whatever is on screen.
        activity.getDialogs().cleanup();
        activity.getDialogs().showError(title, msg, okLabel,
                (dialog, which) -> logoutClientAndExit(activity),
                logoutLabel,
                (dialog, which) -> {
                    ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
                    if(tenant != null) {
                        // Logout forces an SSO logout through the tenant's region URL. With no
                        // tenant, it reports the event and exits like the OK button does.
                        SSOLoginManager.startForceLogout(activity, IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
                    } else {
                        OrionEventReporterFactory.getInstance().reportEvent("TENANT_NULL_APP_UNAUTHORIZED", "SECURITY", null);
                        logoutClientAndExit(activity);
                    }
                },
                null, null, null);
    }

    private static void logoutClientAndExit(IonActivity activity) {
        // Auto-login is turned off before the client logout.
        IonAuthnHelper.attemptAutoLogin = false;
        AuthenticationManager.Factory.get().logoutClientOnly(activity);
        // System.exit ends the whole process, so nothing after it runs and all static state here
        // is lost.
        System.exit(0);
    }

    private static synchronized boolean handleServerError(final IonActivity activity, final CernRequest<?> request, final VolleyError error) {
        CernVolley.logVolleyError("server error", error);

        // Background requests don't show the server error dialog
        if(request.isBackground()) {
            // Background requests get no server error dialog and are not added to the failed list,
            // so the caller's own error handling runs.
            return false;
        }

        // The request joins RequestHelper's failed list, and either dialog button drains every
        // request in that list, not only this one.
        RequestHelper.addFailedRequest(request);

        // Built before the dialog opens, with blank entries filled by defaults.
        final String[] errorMessage = createDefaultErrorMessage(activity, request,  error);

        final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (Request<?> req : RequestHelper.clearFailedRequests()) {
                    if (!req.isCanceled()) {
                        // Canceled requests are skipped; the rest get an IgnoredServerError so
                        // handleStatus returns false for them and their own error listeners run.
                        req.deliverError(new IgnoredServerError(error.networkResponse, error));
                    }
                }
            }
        };

        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (CernRequest<?> request : RequestHelper.clearFailedRequests()) {
                    if (request.getCernResponseListener() != null) {
                        request.getCernResponseListener().onRequestRestarted(request);
                    }
                    IonApplication.getInstance().getQueue().add(request);
                }
            }
        };

        if(request.getCernResponseListener() != null){
            request.getCernResponseListener().onRequestInterrupted(request);
        }

        // The message is passed before the description: index 1, then index 0.
        activity.getDialogs().showServerErrorDialog(dismissListener, retryListener, errorMessage[1], errorMessage[0]);
        return true;
    }

    static String[] createDefaultErrorMessage(IonActivity activity, CernRequest<?> request, VolleyError error) {
        // Defaults are written into the array returned by getServerErrorMessage, and that same
        // array is returned; index 1 holds the message and index 0 the description.
        String[] errorMessage = request.getServerErrorMessage();
        // If the error message is empty, display the default message. Include the app name
        // if we have the activity
        if(errorMessage[1].isEmpty()) {
            // A blank message gets the generic server error text with the app name filled in.
            errorMessage[1] = activity.getString(com.ixravio.android.ion.R.string.server_error_message, (activity != null ? AppUtils.getAppName(activity) : ""));
        }
        // If the error description is empty, display the default description which is error code or message, and the correlation ID
        if(errorMessage[0].isEmpty()) {
            // For example, a 500 response whose error message is "timeout", with correlation
            // header "abc", gives "500 : timeout" followed by a new line "Correlation ID : abc".
            StringBuffer errorDescription = new StringBuffer();
            if(error != null){
                if(error.networkResponse != null) {
                    errorDescription.append(error.networkResponse.statusCode);
                    errorDescription.append(" : ");
                }
                errorDescription.append(error.getMessage() != null ? error.getMessage() : "");
            }
            if(request.getHeaders() != null) {
                errorDescription.append(CORRELATION_ID).append(request.getHeaders().get("Ixravio-Correlation-ID"));
            }
            errorMessage[0] = errorDescription.toString();
        }
        return errorMessage;
    }

    public static void resetReauthenticatingState() {
        // Only the flag is cleared here; unlike clearUnauthorizedState, the saved list, session id
        // and queue stay as they are.
        reauthenticating = false;
    }
}
