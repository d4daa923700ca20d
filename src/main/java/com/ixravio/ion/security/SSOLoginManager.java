package com.ixravio.ion.security;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to assist with the login process.
 */
public final class SSOLoginManager
{
	private static final String TAG = SSOLoginManager.class.getSimpleName();

	public static final String OS_QUERY = "os";
	public static final String OS_ANDROID = "android";
	public static final int CHROME_CUSTOM_TAB_RESULT_FAILED = 19;
	public static final String BASE_URL_EXTRA = "baseUrl";
	public static final int FORCE_LOGOUT_REQUEST_CODE = 99;

	static final int FORCE_LOGOUT_RESULT_SUCCESS = 13;
	static final int FORCE_LOGOUT_RESULT_FAILURE = 11;

	static final String JOIN_ANY_EXTRAS_TENANT_ID = "tenantId";
	static final String JOIN_ANY_EXTRAS_IDSP = "idsp";
	static final String JOIN_ANY_EXTRAS_PRINCIPAL_URI = "principalUri";

	/**
	 * Token from the most recent completeLogin call. A repeat of this value is treated as a
	 * replayed authorization grant and rejected.
	 */
	static String oneTimeToken = "";

	private static final String TENANT = "tenant_id";
	private static final String PROVISIONING = "provisioning";
	private static final String SHARED = "shared";
	private static final String TOKEN = "code";
	private static final String SSO_GLOBAL_ID_PARAM = "globalId";
	private static final String REGION_URLS_QUERY = "regions";
	private static final String IDSP_QUERY = "idsp";
	private static final String SESSION_ID_PARAM = "assize";
	private static final String DEVICE_ID_QUERY = "deviceId";

	private static final String JOIN_ANY_URL = "api/v2/authn/login";
	private static final String EXCHANGE_TOKEN_URL = "api/v2/authn/session/create";
	private static final String SESSION_UNLOCK_URL = "api/v2/authn/reauth/%s";
	private static final String CREATE_SESSION_URL = "api/v2/authn/login/%s";

	private static final String FORCE_LOGOUT_URL = "api/v2/authn/session/abdicate";
	private static final String APP_ID_QUERY = "appId";

	private static final int CHROME_CUSTOM_TAB_REQUEST_CODE = 8;

	/**
	 * Process-wide flag, so LOGIN_SCREEN_DISPLAYED is reported once per process no matter how
	 * often the login page is reopened.
	 */
	private static boolean showedFirstPage = false;


	/** Default Constructor */
	private SSOLoginManager()
	{
	}


	/**
	 * Helper method for calling start login with or without a reauth.
	 *
	 * @param ionActivity The {@link IonActivity} for where the SSO success flow takes place.
	 * @param asReauth    Flag for using reauth API endpoints or login endpoints.
	 */
	public static void startLogin(final IonActivity ionActivity, final boolean asReauth)
	{
		// Login only starts with a provisioned tenant that has a tenant id. Otherwise nothing
		// happens, and no progress dialog is shown.
		ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();

		if (tenant != null && !TextUtils.isEmpty(tenant.tenantId))
		{
			String endpoint = asReauth ? SESSION_UNLOCK_URL : CREATE_SESSION_URL;
			Uri uri = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
			// Both endpoint templates take the tenant id in their single %s. encodedPath replaces
			// any path on the region URL instead of appending to it.
			final String endpointUrl = uri.buildUpon().encodedPath(String.format(endpoint, tenant.tenantId)).build().toString();
			final String loginUrl = appendQueryParams(ionActivity, endpointUrl, asReauth);

			ionActivity.getDialogs().showProgressDialog();

			// With no user yet, a session cookie left by an earlier failed attempt could be picked
			// up by this login, so it is cleared first.
			if (IonAuthnSessionUtils.getUser() == null)
			{
				Logger.d(TAG, "onResume clearing potential cookies by previous login attempt");
				CernVolley.clearSessionCookie(ionActivity);
			}

			// The login page opens only after the version check's dialog callback fires and the
			// pre-login hooks finish, on the UI executor.
			VersionChecker.checkVersion(ionActivity, (dialog, which) ->
					IonAuthnHelper.executePreLoginHooks().addListener(() -> showLoginPage(ionActivity, loginUrl), new UIExecutor()));
		}
	}

	/**
	 * Method to kick off a join any activity in a Chrome custom tabs web browser for joining
	 * the current region.
	 *
	 * @param ionActivity The {@link IonActivity} for where the join any flow takes place.
	 * @return If the Chrome custom tabs web browser could be launched
	 */
	public static boolean startJoinAny(final IonActivity ionActivity, final String baseRegionUrl, final Collection<String> sisterRegionUrls)
	{
		// This reports the same event as the first showLoginPage call, but without the
		// once-per-process guard.
		OrionEventReporterFactory.getInstance().reportEvent("LOGIN_SCREEN_DISPLAYED", "SECURITY", null);
		final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(null);
		final CustomTabsIntent customTabsIntent = intentBuilder.build();
		final Intent intent = customTabsIntent.intent;
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		final Uri.Builder uriBuilder = Uri.parse(baseRegionUrl)
				.buildUpon()
				.encodedPath(JOIN_ANY_URL);
		// Only sets the regions query when at least one sister URL has a host. An empty collection
		// adds nothing.
		appendRegions(uriBuilder, sisterRegionUrls);

		// append some parameters to let the web server know more about this request.
		uriBuilder.appendQueryParameter(OS_QUERY, OS_ANDROID)
				.appendQueryParameter(APP_ID_QUERY, ionActivity.getPackageName());

		final DialogController dialogController = ionActivity.getDialogs();
		try
		{
			// Dialogs are cleaned up only after a successful launch. On ActivityNotFoundException
			// they are left as they are and false is returned.
			customTabsIntent.launchUrl(ionActivity, uriBuilder.build());
			if (dialogController != null)
			{
				dialogController.cleanup();
			}

			return true;
		}
		catch (final ActivityNotFoundException e)
		{
			OrionEventReporterFactory.getInstance().reportException(e, null);
			return false;
		}
	}

	/**
	 * Method to perform a logout of client and server-side resources, create a pending request to pick up the
	 * result when the logout is complete, and load a webview with the force logout instruction.
	 *
	 * @param context the IonActivity context, or the context of the IonActivity that will pick up the logout result
	 * @param forceLogoutUrl The {@link URL} of the abdicate endpoint to force logout.
	 */
	public static void startForceLogout(final IonActivity context, final String forceLogoutUrl)
	{
		OrionEventReporterFactory.getInstance().reportEvent("LOGOUT_FORCED", "SECURITY", null);

		// Posts to web handler for kicking off the chrome custom tab flow
		Logger.d(TAG, "forceLogout");
		final Intent forceLogoutIntent = new Intent(context, SSOForceLogoutActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing SSOForceLogoutActivity instead of
		// stacking a new one.
		forceLogoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		forceLogoutIntent.putExtra(BASE_URL_EXTRA, forceLogoutUrl);
		forceLogoutIntent.setAction("FORCE_LOGOUT_START_ACTION");
		forceLogoutIntent.putExtra("REQUEST_CODE", FORCE_LOGOUT_REQUEST_CODE);
		context.startActivityWithResult(forceLogoutIntent);
	}

	/**
	 * Helper method to create the force logout request with given forceLogoutUrl and context and Start it immediately.
	 *
	 * @param context the IonActivity context
	 * @param forceLogoutUrl The {@link URL} of the abdicate endpoint to force logout.
	 */
	static void forceLogout(final IonActivity context, final String forceLogoutUrl)
	{
		final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(null);
		final CustomTabsIntent customTabsIntent = intentBuilder.build();

		final Uri.Builder uriBuilder = Uri.parse(forceLogoutUrl)
				.buildUpon()
				.encodedPath(FORCE_LOGOUT_URL);

		// append some parameters to let the web server know more about this request.
		uriBuilder.appendQueryParameter(OS_QUERY, OS_ANDROID)
				.appendQueryParameter(APP_ID_QUERY, context.getPackageName());

		customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// An ActivityNotFoundException from here is not caught and reaches the caller.
		customTabsIntent.launchUrl(context, uriBuilder.build());
	}

	/**
	 * Helper method for any login flow that needs to kick off a new screen for completing the login.
	 *
	 * @param ionActivity         The active Android {@link Activity}.
	 * @param followupUrl         The URL for the follow up login screen.
	 */
	static void finishLogout(final IonActivity ionActivity, final String followupUrl)
	{
		OrionEventReporterFactory.getInstance().reportEvent("LOGOUT_FOLLOWUP_DISPLAYED", "SECURITY", null);

		final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(null);
		final CustomTabsIntent customTabsIntent = intentBuilder.build();
		customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Not caught here. SSOLogoutActivity catches ActivityNotFoundException around this call.
		customTabsIntent.launchUrl(ionActivity, Uri.parse(followupUrl));
	}

	/**
	 * End the join any and request a session.
	 *
	 * @param ionActivity The active Android {@link Activity}.
	 * @param callback    The listener for handling of the session response.
	 * @param token       The unique one-use access token needed to get a session for the duration of this login attempt.
	 * @return false if the token was already used, otherwise true
	 */
	static boolean completeLogin(final IonActivity ionActivity, final CernResponseListener<CernResponse<SSOAuthnResponse>> callback, final String token)
	{
		boolean result = false;

		// The comparison ignores case, so a token differing from the last one only by case also
		// counts as a duplicate.
		if (!StringUtils.equalsIgnoreCase(oneTimeToken, token))
		{
			final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();

			// If tenant or region is missing, or the token is empty, no request is sent but true
			// is still returned. The caller must not take true to mean a request is in flight.
			if (tenant != null && !TextUtils.isEmpty(tenant.regionId) && !TextUtils.isEmpty(token))
			{
				final JsonObject postBody = new JsonObject();
				postBody.addProperty(TENANT, tenant.tenantId);

				// Always true here, because the enclosing condition already rejects an empty
				// token.
				if (!TextUtils.isEmpty(token))
				{
					postBody.addProperty(TOKEN, token);
				}

				// Sent as the strings "true" or "false", not JSON booleans.
				postBody.addProperty(PROVISIONING, IonAuthnSessionUtils.getProvisioningWorkflow() == null ? String.valueOf(false) : String.valueOf(true));
				postBody.addProperty(SHARED, String.valueOf(tenant.isSharedTenant()));

				final String endpointUrl = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId))
						.buildUpon()
						.encodedPath(EXCHANGE_TOKEN_URL)
						.appendQueryParameter("kados_device_id", DeviceStorageUtil.getDeviceId())
						.build()
						.toString();

				final LoginJsonRequest request = new LoginJsonRequest(endpointUrl, callback,
						postBody.toString().getBytes(Charsets.UTF_8), ionActivity);
				// The token is single use, so a cached response must never be replayed for a new
				// exchange.
				request.setShouldCache(false);
				ionActivity.addRequest(request);
			}

			result = true;
		}
		else
		{
			Logger.w(TAG, "A duplicate one-time-use token was sent.  Restarting the badge screen with existing intent is the best recovery.");
			OrionEventReporterFactory.getInstance().reportEvent("LOGIN_MANAGER_DUPLICATE_AUTHORIZATION_GRANT", "SECURITY", null);
		}

		// Updated on both branches, so the next call is compared against this token even when it
		// was rejected or no request was sent.
		oneTimeToken = token;
		return result;
	}

	/**
	 * Checks the session to complete an unlock.
	 *
	 * @param callback      The handler for the session check result.
	 * @param ionActivity   the {@link IonActivity} for the active screen that is calling completeUnLock request.
	 */
	static void completeUnlock(final IonActivity ionActivity, final SessionCheckHandler callback)
	{
		IonSessionHelper.checkSession(ionActivity, callback);
	}

	/**
	 * This method sets the authentication state of the application to {@link AuthnState#AUTH_PENDING} and then,
	 * based on the status of the response, marks the user as logged in or sets the state to
	 * {@link AuthnState#PIN_REQUIRED} or {@link AuthnState#LOGIN_REQUIRED}.
	 *
	 * @param authnResponse - {@link AuthnResponse} to see if authentication status is locked or not. Null value of AuthnResponse means, the call was not
	 *                                         completed or we were not able to get a valid response.
	 */
	static void setCompleteLoginStatus(final AuthnResponse authnResponse)
	{
		final IonAuthnApplication app = IonAuthnApplication.getInstance();
		// The state is set to AUTH_PENDING first. It stays there if the response or its status is
		// null, for any status not handled in the switch, and for an unlocked status without a
		// session user and tenant.
		app.setAuthnState(AuthnState.AUTH_PENDING);

		if (authnResponse != null && (authnResponse.getStatus() != null) )
		{
			SSOAuthnStateTracker.synchCompleted();
			logBatteryOptimization(app);

			// The status is lower-cased with Locale.ROOT to match the enum constant names whatever
			// the device locale. A string that matches no constant throws
			// IllegalArgumentException.
			final SessionCheckHandler.Status authnStatus = SessionCheckHandler.Status.valueOf(authnResponse.getStatus().toLowerCase(Locale.ROOT));

			switch (authnStatus)
			{
				case logged_off:
					app.setAuthnState(AuthnState.LOGIN_REQUIRED);
					break;

				case unlocked:
					// On unlock the user is marked logged in, with the set-up wizards offered, the
					// biometric lockout is reset, and device storage is migrated.
					IonAuthnHelper.setLoggedIn(true);

					BiometricUtils.setTooManyAttempts(false);
					DeviceStorageUtil.getInstance().migrateDeviceStorageMapForRegion(null);
					break;

				case locked:
					app.setAuthnState(AuthnState.PIN_REQUIRED);
					break;

				default:
					break;
			}
		}
	}


	static void showLoginPage(final IonActivity ionActivity, final String loginUrl)
	{
		if(!showedFirstPage)
		{
			OrionEventReporterFactory.getInstance().reportEvent("LOGIN_SCREEN_DISPLAYED", "SECURITY", null);
			showedFirstPage = true;
		}

		final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(null);
		final CustomTabsIntent customTabsIntent = intentBuilder.build();
		final Intent intent = customTabsIntent.intent;
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Pass along the ion request headers to KADOS
		final Map<String, String> headers = CernRequest.commonHeaders(ionActivity);
		// Security headers are added after the common headers, so on a key clash the security
		// value wins.
		headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());

		// Create intent's extras bundle for adding request headers.
		Bundle headerBundle = null;
		// The bundle is created only when there is at least one header, so an empty map adds no
		// extra.
		for (final Map.Entry<String, String> entry : headers.entrySet())
		{
			if (headerBundle == null)
			{
				headerBundle = new Bundle();
			}

			headerBundle.putString(entry.getKey(), entry.getValue());
		}

		if (headerBundle != null)
		{
			// Extra key used to pass HTTP headers to the browser for the first request of the
			// launched URL.
			intent.putExtra("com.android.browser.headers", headerBundle);
		}

		intent.setData(Uri.parse(loginUrl));
		intent.putExtra("REQUEST_CODE", CHROME_CUSTOM_TAB_REQUEST_CODE);

		try
		{
			ionActivity.startActivityWithResult(intent, null);
			if (ionActivity.getDialogs() != null)
			{
				ionActivity.getDialogs().cleanup();
			}
		}
		catch (final ActivityNotFoundException  e)
		{
			OrionEventReporterFactory.getInstance().reportException(e, null);
			// If no browser can handle the intent, the activity finishes with
			// CHROME_CUSTOM_TAB_RESULT_FAILED so the caller can tell a missing browser from a
			// cancelled login.
			ionActivity.setResult(CHROME_CUSTOM_TAB_RESULT_FAILED);
			ionActivity.finish();
		}
	}

	/**
	 * Appends each regional web address to the list of single sign on regions. Each webb address will be checked to have a host and then the
	 * port will be appeneded if one is set in the url.
	 */
	static void appendRegions(final Uri.Builder uriBuilder, final Collection<String> sisterRegionUrls)
	{
		String regionText = null;

		for (final String region : sisterRegionUrls)
		{
			final Uri uri;

			try
			{
				uri = Uri.parse(region);
			}
			catch (final Exception e)
			{
				Logger.i(TAG, "Url not able to be parsed. " + e.getMessage());
				OrionEventReporterFactory.getInstance().reportException(e, null);
				// An unparsable entry is logged and skipped, so one bad region does not stop the
				// others.
				continue;
			}

			if (uri.getHost() != null)
			{
				final StringBuilder hostAndPort = new StringBuilder(uri.getHost());
				// getPort returns -1 when the URL has no explicit port, and in that case only the
				// host is used.
				if (uri.getPort() > 0)
				{
					hostAndPort.append(":");
					hostAndPort.append(uri.getPort());
				}

				if (regionText == null)
				{
					regionText = hostAndPort.toString();
				}
				else
				{
					regionText = StringUtils.join(new String[]{ regionText, ";", hostAndPort.toString() });
				}
			}
		}

		if (regionText != null)
		{
			uriBuilder.appendQueryParameter(REGION_URLS_QUERY, regionText);
		}
	}

	private static String appendQueryParams(final IonActivity ionActivity, final String urlString, final boolean appendSessionId)
	{
		String userName = null;
		String ssoGlobalId = null;
		final Uri uri = Uri.parse(urlString);
		final Uri.Builder uriBuilder = uri.buildUpon();
		final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();

		// The provisioning flag is always sent. Username and global id are looked up only outside
		// provisioning.
		if (!IonAuthnSessionUtils.isInProvisioningWorkflow())
		{
			uriBuilder.appendQueryParameter(PROVISIONING, "false");
			final User user = IonAuthnSessionUtils.getUser();

			if (tenant != null && tenant.user != null)
			{
				Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getTenant().user");

				final String tenantUserName = tenant.user.username;
				// The tenant's global id is preferred, with the current user's OpenId as a
				// fallback.
				ssoGlobalId = tenant.user.globalId != null
						? tenant.user.globalId : (user != null ? user.getOpenId() : null);
				userName = tenantUserName;
			}
			else if (user != null)
			{
				Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getUser");

				userName = user.getUsername();
			}
		}
		else
		{
			uriBuilder.appendQueryParameter(PROVISIONING, "true");
		}

		// Empty values are left out, not sent as blank parameters.
		if (!NullCheckUtils.isNullOrEmpty(userName))
		{
			uriBuilder.appendQueryParameter("username", userName);
		}

		if (!NullCheckUtils.isNullOrEmpty(ssoGlobalId))
		{
			uriBuilder.appendQueryParameter(SSO_GLOBAL_ID_PARAM, ssoGlobalId);
		}

		// append some parameters to let the web server know more about this request.
		uriBuilder.appendQueryParameter(OS_QUERY, OS_ANDROID)
				.appendQueryParameter(APP_ID_QUERY, ionActivity.getPackageName());

		if (tenant != null)
		{
			String deviceId = CertUtil.getDeviceIdentifier(tenant.prod, tenant.regionId);
			uriBuilder.appendQueryParameter(DEVICE_ID_QUERY, deviceId);

			if (tenant.idsp != null)
			{
				uriBuilder.appendQueryParameter(IDSP_QUERY, tenant.idsp);
			}
		}

		if (appendSessionId)
		{
			AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();

			if (authnResponse != null)
			{
				// The session id is added only for reauth, when an authn response exists.
				uriBuilder.appendQueryParameter(SESSION_ID_PARAM, authnResponse.getSessionId());
			}
		}

		String result = uriBuilder.build().toString();
		Logger.d(TAG, "appendQueryParams [ before : " + urlString + " || after : " + result);

		return result;
	}

	/**
	 * Method to log if an application is bypassed from battery optimization.  This call is not blocking and will return immediately.
	 * Events from this are purely for informational purpose.
	 *
	 * @param context The {@link Context} to determine if battery optimizations are allowed or not.
	 */
	private static void logBatteryOptimization(final Context context)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final String eventName;
		// PowerManager.isIgnoringBatteryOptimizations requires API 23 or later.
		if (pm.isIgnoringBatteryOptimizations(context.getPackageName()))
		{
			Logger.i(TAG, "Application is allowlisted to bypass battery optimizations");
			eventName = "BATTERY_OPTIMIZATION_ALLOWLISTED";
		}
		else
		{
			Logger.w(TAG, "Application is not allowlisted to bypass battery optimizations; certain cross-application functionality may be impacted");
			eventName = "BATTERY_OPTIMIZATION_ENFORCED";
		}

		OrionEventReporterFactory.getInstance().reportEvent(eventName, "GENERAL", null);
	}

	/**
	 * A special class to allow special handling of network errors and other specific instances.
	 * Communication and server errors go straight to the error listener when one is set.
	 */
	private static class LoginJsonRequest extends IonJsonRequest<SSOAuthnResponse>
	{
		private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

		LoginJsonRequest(final String url, final CernResponseListener<CernResponse<SSOAuthnResponse>> callback, final byte[] requestBody, final IonActivity ionActivity)
		{
			super("Retrieve authentication info", Method.POST, url, callback, requestBody, SSOAuthnResponse.class, ionActivity.getIonContext());
		}

		@Override
		public void deliverError(final VolleyError error)
		{
			// Communication and server errors go straight to the error listener and skip the
			// parent class's handling. All other errors, or any error when no listener is set, use
			// the default path.
			if ((RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error)) && errorListener != null)
			{
				errorListener.onErrorResponse(error);
			}
			else
			{
				super.deliverError(error);
			}
		}

		@Override
		public String getBodyContentType()
		{
			return PROTOCOL_CONTENT_TYPE;
		}
	}
}
