package com.ixravio.ion.session;

import android.content.Context;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.util.EncryptionException;
import com.google.common.base.Charsets;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Static helpers over the SessionStore, which holds the in-memory response, tenant and
 * provisioning workflow. The response is also kept encrypted in persisted session info.
 */
public final class IonAuthnSessionUtils
{
	/**
	 * Key used to save the tenant in the {@link SessionStore}, used for tenant lookups when the
	 * PROVISION_WORKFLOW_KEY is not present.
	 */
	static final String TENANT_KEY = IonAuthnSessionUtils.class.getName() + ".TENANT_KEY";

	/**
	 * The last received {@link AuthnResponse} object when the user was logged in.
	 */
	private static AuthnResponse lastLoggedInAuthnResponse;

	/**
	 * The last known {@link ProvisionedTenant} object when the user was logged in.
	 */
	private static ProvisionedTenant lastLoggedInTenant;

	/**
	 * Used for logging
	 */
	private static final String TAG = IonAuthnSessionUtils.class.getSimpleName();

	/**
	 * Key used to store the provisioning workflow in the {@link SessionStore}
	 */
	private static final String PROVISION_WORKFLOW_KEY = IonAuthnSessionUtils.class.getName() + ".PROVISION_WORKFLOW_KEY";

	/**
	 * Shared {@link Gson} instance
	 */
	private static final Gson gson = new Gson();

	private IonAuthnSessionUtils ()
	{
	}

	public static Capabilities getCapabilities()
	{
		final AuthnResponse authnResponse = getAuthnResponse();

		return authnResponse != null ? authnResponse.getCapabilities() : null;
	}

	public static Map<String, Boolean> getFeatures()
	{
		final AuthnResponse authnResponse = getAuthnResponse();

		return authnResponse != null ? authnResponse.getFeatures() : null;
	}

	/**
	 * Never returns null. A missing response, map or key counts as disabled.
	 */
	public static Boolean isFeatureEnabled(final String key)
	{
		final Map<String, Boolean> enabledFeatureMap = getFeatures();

		// If there is no authnResponse, or if the feature doesn't exist
		// return it as being disabled
		if(enabledFeatureMap == null)
		{
			return false;
		}

		Boolean featureEnabled = enabledFeatureMap.get(key);

		if (featureEnabled == null) {
			featureEnabled = false;
		}

		return featureEnabled;
	}

	public static User getUser()
	{
		final AuthnResponse authnResponse = getAuthnResponse();

		return authnResponse != null ? authnResponse.getUser() : null;
	}

	/**
	 * The in-memory copy is stored first, even when null, so clearing takes effect at once. A null
	 * response also clears the persisted copy.
	 */
	public static void setAuthnResponse(final Context context, final AuthnResponse authnResponse)
	{
		final SessionStore sessionStore;

		Logger.d(TAG, "setAuthnResponse response = " + authnResponse);

		sessionStore = SessionStore.getInstance();
		sessionStore.put(AuthnResponse.AUTHN_RESPONSE_KEY, authnResponse);

		try {
			final String authnResponseJson;

			if (authnResponse == null)
			{
				Logger.d(TAG, "clearing response");

				IonSessionUtils.updateStoredSessionInfo(context, null);
				return;
			}

			// Makes globalId and openId agree. globalId wins when both are set.
			final User user = authnResponse.getUser();
			if (user != null) {
				if (user.getGlobalId() != null) {
					user.setOpenId(user.getGlobalId());
				} else if (user.getOpenId() != null){
					user.setGlobalId(user.getOpenId());
				}
			}

			// Set tenant id
			authnResponse.setTenant(getTenantId());

			authnResponseJson = gson.toJson(authnResponse);

			Logger.d(TAG, "saving json = " + authnResponseJson);

			// Encrypts the UTF-8 JSON bytes. On failure the in-memory copy is already replaced,
			// and the error is rethrown unchecked.
			IonSessionUtils.updateStoredSessionInfo(context, IonApplication.getInstance().getEncryption().encrypt(authnResponseJson.getBytes()));

		} catch (EncryptionException e) {
			Logger.e(TAG, e.getMessage());
			OrionEventReporterFactory.getInstance().reportException(e, null);
			throw new RuntimeException("Error persisting authnResponse", e);
		}
	}

	/**
	 * The user object is changed in place, then the same response is persisted again.
	 */
	public static void persistHasPin(final Context context, final boolean hasPin)
	{
		final AuthnResponse authnResponse;
		final User user = getUser();

		if (user != null)
		{
			user.setHasPin(hasPin);

			authnResponse = getAuthnResponse();
			setAuthnResponse(context, authnResponse);
		}
	}

	public static void persistPinServiceDown(final Context context, final boolean pinServiceDown)
	{
		final AuthnResponse authnResponse;
		final User user = getUser();

		if (user != null)
		{
			user.setPinServiceDown(pinServiceDown);

			authnResponse = getAuthnResponse();
			setAuthnResponse(context, authnResponse);
		}
	}

	public static boolean shouldShowSSOUnlock()
	{
		final AuthnResponse authnResponse = getAuthnResponse();
		boolean shouldDisplay = true;

		// If we don't have an authnResponse object, return default, true
		// If we have an authnResponse object, but shouldShowSSOUnlock is not there, return default, true
		if (authnResponse != null) {
			switch (authnResponse.getUnlockRestrictionMode()) {
				case enabled:
					shouldDisplay = true;
					break;
				// if the mode is set to disabled, hide SSO unlock
				case disabled:
					shouldDisplay = false;
					break;
			}
		}
		return shouldDisplay;
	}

	public static void setShouldShowUnlockMode(String shouldShowUnlockMode, int veryWeakPinThreshold)
	{
		final AuthnResponse authnResponse;
		authnResponse = setUnlockMode(getAuthnResponse(), shouldShowUnlockMode, veryWeakPinThreshold);
		if (authnResponse != null)
		{
			setAuthnResponse(IonApplication.getInstance(), authnResponse);
		}
	}

	/**
	 * Returns the same object it was given. durationLimited falls back to disabled when the
	 * threshold is below 30: 29 gives disabled, 30 keeps durationLimited.
	 */
	public static AuthnResponse setUnlockMode(AuthnResponse authnResponse, String shouldShowUnlockMode, int veryWeakPinThreshold)
	{
		if (authnResponse != null && shouldShowUnlockMode != null) {
			authnResponse.setUnlockRestrictionMode(shouldShowUnlockMode);
			// Duration limited unlock falls back to disabled when the very weak PIN threshold is below 30
			if (authnResponse.getUnlockRestrictionMode() == AuthnResponse.UnlockType.durationLimited && veryWeakPinThreshold < 30) {
				authnResponse.setUnlockRestrictionMode(AuthnResponse.UnlockType.disabled);
			}
		}
		return authnResponse;
	}

	public static void persistHasExceededMaxAttempts(final Context context, final boolean hasExceededMaxAttempts)
	{
		final AuthnResponse authnResponse;
		final User user;

		authnResponse = getAuthnResponse();

        user = (authnResponse != null) ? authnResponse.getUser() : null;
        if (user != null) {
			user.setHasExceededMaxAttempts(hasExceededMaxAttempts);
            setAuthnResponse(context, authnResponse);
        }
	}

	/**
	 * Returns true only when a matching stored tenant is found. Only then are the tenant and
	 * response placed in the SessionStore. The first lookup uses openId, or null for shared
	 * provisions. The retry uses null.
	 */
	public static boolean reloadAuthnResponse(final Context context, boolean loadTenantCookies)
	{
		final AuthnResponse authnResponse = decryptAuthnResponse(context);

		if (authnResponse != null)
		{
			final Capabilities capabilities = authnResponse.getCapabilities();

			if(capabilities != null)
			{
				// The capability is applied even when the tenant lookup later fails.
				IonAuthnActivity.setAllowInsecureWindowCapability(capabilities.screenCaptureEnabled());
			}

			final String tenant = authnResponse.getTenant();

			if (authnResponse.getUser() != null && tenant != null) {
				final User user = authnResponse.getUser();

				// Try to look up the tenant by the global id of the user. If
				// that fails, look up without a global id
				final ProvisionedTenant tenantCredential;
				String globalUserId;

				if (user.isSharedProvision())
					globalUserId = null;
				else
					globalUserId = user.getOpenId();

				tenantCredential = ProvisionedTenantStore.findTenant(tenant, user.getIdsp(), globalUserId);
				if (tenantCredential != null) {

					IonAuthnSessionUtils.setTenant(tenantCredential);

					SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY, authnResponse);

					if (loadTenantCookies) {
						//make sure we have auth cookies sent with requests
						CookieUtil.copyCookiesToWebview(context);
					}

					return true;
				} else {
					// Try to look up the tenantinfo again with a null global user id
					ProvisionedTenant tenantCredentialNoGlobalId;
					tenantCredentialNoGlobalId = ProvisionedTenantStore.findTenant(tenant, user.getIdsp(), null);
					if (tenantCredentialNoGlobalId != null) {
						IonAuthnSessionUtils.setTenant(tenantCredentialNoGlobalId);
						SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY, authnResponse);
						if (loadTenantCookies) {
							//make sure we have auth cookies sent with requests
							CookieUtil.copyCookiesToWebview(context);
						}
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Decrypt persisted authn response
	 * @param context context to find persisted authn response
	 * @return the authnResponse object
	 */
	public static AuthnResponse decryptAuthnResponse(final Context context)
	{
		byte[] persistedSessionInfo;
		byte[] result = null;

		// Get persisted encrypted authn response and decrypt it
		try {

			persistedSessionInfo = IonSessionUtils.getStoredSessionInfo(context);

			if (persistedSessionInfo != null)
			{
				result = IonApplication.getInstance().getEncryption().decrypt(persistedSessionInfo);
			} else {
				return null;
			}
		} catch (EncryptionException e) {
			Logger.e(TAG, "Error reading authnResponse", e);
			OrionEventReporterFactory.getInstance().reportException(e, null);
		}

		if (result != null)
		{
			return gson.fromJson(new String(result, Charsets.UTF_8), AuthnResponse.class);
		}

		return null;
	}

	public static AuthnResponse getAuthnResponse()
	{
		final SessionStore sessionStore;
		final AuthnResponse authnResponse;

		sessionStore = SessionStore.getInstance();

		authnResponse = (AuthnResponse) sessionStore.get(AuthnResponse.AUTHN_RESPONSE_KEY);

		return authnResponse;
	}

	public static ProvisionedTenant getTenant()
	{
		return (ProvisionedTenant) SessionStore.getInstance().get(TENANT_KEY);
	}

	public static void setTenant(final ProvisionedTenant tenantCredential)
	{
		Logger.d(TAG, "setTenant = " + tenantCredential);

		SessionStore.getInstance().put(TENANT_KEY, tenantCredential);
	}

	/**
	 * The provisioning workflow's tenant id takes precedence. With no tenant at all it returns "".
	 * A tenant with no id gives null.
	 */
	public static String getTenantId()
	{
		final ProvisioningWorkflowStatus provisioningWorkflowStatus;
		final ProvisionedTenant tenant;

		provisioningWorkflowStatus = getProvisioningWorkflow();
		if (provisioningWorkflowStatus != null && provisioningWorkflowStatus.tenantCredential != null && provisioningWorkflowStatus.tenantCredential.tenantId != null)
			return provisioningWorkflowStatus.tenantCredential.tenantId;

		tenant = getTenant();

		return tenant == null ? "" : tenant.tenantId;
	}

	/**
	 * Get the idsp
	 * @return the idsp from the provisioning workflow, or else from the current tenant
	 */
	public static String getIdsp() {
		final ProvisioningWorkflowStatus provisioningWorkflowStatus;
		final ProvisionedTenant tenant;

		provisioningWorkflowStatus = getProvisioningWorkflow();
		if (provisioningWorkflowStatus != null && provisioningWorkflowStatus.tenantCredential != null && provisioningWorkflowStatus.tenantCredential.idsp != null)
			return provisioningWorkflowStatus.tenantCredential.idsp;
		tenant = getTenant();
		return tenant == null ? null : tenant.idsp;
	}

	/**
	 * Get the idsp description
	 * @return the idsp description from the provisioning workflow, or else from the current tenant
	 */
	public static String getIdspDescription() {
		final ProvisioningWorkflowStatus provisioningWorkflowStatus;
		final ProvisionedTenant tenant;

		provisioningWorkflowStatus = getProvisioningWorkflow();

		if (provisioningWorkflowStatus != null && provisioningWorkflowStatus.tenantCredential != null && provisioningWorkflowStatus.tenantCredential.idspDescription != null)
			return provisioningWorkflowStatus.tenantCredential.idspDescription;

		tenant = getTenant();

		return tenant == null ? null : tenant.idspDescription;
	}

	/**
	 * Return tenant info. If we're mid provisioning workflow, return info from provisioning workflow status
	 * @return {@link ProvisionedTenant} object containing tenant info
	 */
	public static ProvisionedTenant getTenantInfo() {
		final ProvisioningWorkflowStatus provisioningWorkflowStatus;
		final ProvisionedTenant tenant;

		provisioningWorkflowStatus = getProvisioningWorkflow();

		if (provisioningWorkflowStatus != null && provisioningWorkflowStatus.tenantCredential != null) {
			tenant = new ProvisionedTenant();

			tenant.regionId = provisioningWorkflowStatus.tenantCredential.regionId;
			tenant.prod = provisioningWorkflowStatus.tenantCredential.prod;
			tenant.tenantId = provisioningWorkflowStatus.tenantCredential.tenantId;
			tenant.tenantDisplay = provisioningWorkflowStatus.tenantCredential.tenantDisplay;
			tenant.idsp = provisioningWorkflowStatus.tenantCredential.idsp;
			return tenant;
		}
		else {
			return getTenant();
		}
	}

	public static ProvisioningWorkflowStatus getProvisioningWorkflow()
	{
		return (ProvisioningWorkflowStatus) SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);
	}

	public static void setProvisioningWorkflow(final ProvisioningWorkflowStatus provisioningWorkflowStatus)
	{
		SessionStore.getInstance().put(PROVISION_WORKFLOW_KEY, provisioningWorkflowStatus);
	}

	public static Boolean isInProvisioningWorkflow()
	{
		return getProvisioningWorkflow() != null;
	}

	public static Boolean isInDiscoveryWorkflow()
	{
		final ProvisioningWorkflowStatus provisioningWorkflowStatus = getProvisioningWorkflow();

		return provisioningWorkflowStatus != null && provisioningWorkflowStatus.discovery;
	}

	/**
	 * Snapshots the current response and tenant so they stay readable after the session is
	 * cleared.
	 */
	public static void saveLogoutBroadcastInformation()
	{
		lastLoggedInAuthnResponse = getAuthnResponse();
		lastLoggedInTenant = getTenant();
	}

	public static AuthnResponse getLogoutBroadcastAuthnResponse()
	{
		return lastLoggedInAuthnResponse;
	}

	public static ProvisionedTenant getLogoutBroadcastTenant()
	{
		return lastLoggedInTenant;
	}
}
