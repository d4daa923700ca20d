/*
 * Holds the result of authentication for one session: the user, capabilities, feature flags,
 * unlock rules, session and token strings, and an optional realm migration. Instances come from
 * the factory methods or from Gson deserialization. IonAuthnSessionUtils keeps the current
 * instance in the session store under AUTHN_RESPONSE_KEY, writes the tenant id into it and saves
 * it encrypted. migrateRealm reads the session's current tenant through IonAuthnSessionUtils and
 * writes a rebuilt copy to ProvisionedTenantStore, so user must be set before it is called.
 */
package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.OrionEventReporterFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class AuthnResponse extends IonModel
{
	/**
	 * The fully qualified class name, used as the session store key for the current response.
	 */
	public static final String AUTHN_RESPONSE_KEY = AuthnResponse.class.getName();

	/**
	 * Used for logging
	 */
	public static final String TAG = AuthnResponse.class.getSimpleName();

	private Capabilities capabilities;

	private Map<String, Boolean> features;

	private String authzURI;

	private User user;

	private String status;

	private String sessionId;

	private String ionServerSessionId;

	private String unlockSecret;

	private boolean isSSOSession;

	private String csrfToken;

	private RealmMigration realmMigration;

	private String badgeColor;

	/**
	 * Tenant id string, overwritten by IonAuthnSessionUtils.setAuthnResponse before each save; it
	 * is empty there when no tenant is known.
	 */
	private String tenant;

	/**
	 * IDSP Description string
	 */
	private String idspDescription;

	/**
	 * Starts as enabled, and the string setter only replaces it with a recognized constant.
	 */
	private UnlockType unlockRestrictionMode;

	/**
	 * Private, so instances come only from the factories or from reflection; Gson uses a
	 * no-argument constructor when one exists, so JSON that lacks these fields keeps an empty
	 * Capabilities, an empty feature map and the enabled mode.
	 */
	private AuthnResponse ()
	{
		this.capabilities = new Capabilities();
		this.features = new HashMap<String, Boolean>();
		this.unlockRestrictionMode = UnlockType.enabled;
	}

	public static AuthnResponse newAuthnResponse(final User user, final Capabilities capabilities, final Map<String, Boolean> features, final String status)
	{
		return newAuthnResponse(user, capabilities, features, null, status);
	}

	/**
	 * Overwrites the constructor defaults with the arguments as given, so a null capabilities or
	 * features argument leaves that field null rather than empty; objects are stored by reference.
	 */
	public static AuthnResponse newAuthnResponse(final User user, final Capabilities capabilities, final Map<String, Boolean> features, final String badgeColor, final String status)
	{
		final AuthnResponse response = new AuthnResponse();

		response.user = user;
		response.capabilities = capabilities;
		response.features = features;
		response.badgeColor = badgeColor;
		response.status = status;

		return response;
	}

	/**
	 * The constant names are the accepted server strings; valueOf is case-sensitive, so "enabled"
	 * matches and "Enabled" does not.
	 */
	public enum UnlockType
	{
		enabled, disabled, durationLimited
	}

	/**
	 * A null string leaves the mode unchanged. An unknown string, such as "off", makes valueOf
	 * throw IllegalArgumentException, which is logged and reported but not rethrown, so the
	 * previous mode stays in place.
	 */
	public void setUnlockRestrictionMode (String unlockRestrictionMode)
	{
		if (unlockRestrictionMode != null) {
			try {
				this.unlockRestrictionMode = UnlockType.valueOf(unlockRestrictionMode);
			} catch (IllegalArgumentException e) {
				Logger.d(TAG, "unlockRestrictionMode is not of recognized type: " + e.getMessage());
				OrionEventReporterFactory.getInstance().reportException(e, null);
			}
		}
	}

	/**
	 * If applicable, migrate the tenant mapping to new realm
	 * @return true if migration occurred, false otherwise
	 */
	public boolean migrateRealm() {
		RealmMigration migration = this.realmMigration;

		// Acts only when a migration with both an id and a description is present and its id
		// differs from the user's idsp, so once these match the call returns false.
		if (migration != null
				&& migration.getId() != null
				&& this.realmMigration.getDescription() != null
				&& !this.realmMigration.getId().equals(user.getIdsp()))
		{
			// Starts from a copy of the session tenant with a user rebuilt from this response,
			// then swaps in the migrated idsp and description before storing it.
			ProvisionedTenant tenant = provisionedTenant();

			tenant.idspDescription = this.realmMigration.getDescription();
			tenant.idsp = this.realmMigration.getId();

			ProvisionedTenantStore.add(tenant);

			return true;
		}

		Logger.d(TAG, "No realm migration");
		return false;
	}

	/**
	 * Builds a new tenant instead of changing the one held in the session, copying each tenant
	 * field from the session tenant when one exists.
	 */
	private ProvisionedTenant provisionedTenant()
	{
		final ProvisionedTenant tenant = new ProvisionedTenant();
		final ProvisionedTenant oldtenant = IonAuthnSessionUtils.getTenant();

		if (oldtenant != null)
		{
			tenant.tenantColor = oldtenant.tenantColor;
			tenant.tenantDisplay = oldtenant.tenantDisplay;
			tenant.tenantDomain = oldtenant.tenantDomain;
			tenant.tenantId = oldtenant.tenantId;
			tenant.tenantLocation = oldtenant.tenantLocation;
			tenant.regionId = oldtenant.regionId;
			tenant.prod = oldtenant.prod;
			tenant.idsp = oldtenant.idsp;
			tenant.idspDescription = oldtenant.idspDescription;
		}

		final ProvisionedTenant.ProvisionedTenantUser user = new ProvisionedTenant.ProvisionedTenantUser();

		user.firstName = this.user.getFirstName();
		user.globalId = this.user.getGlobalId();
		user.lastName = this.user.getLastName();
		user.username = this.user.getUsername();

		// A full name already stored with the old tenant takes priority; otherwise it is built as
		// the last name, a comma and space, then the first name, so last "B" and first "A" give
		// "B, A".
		if (oldtenant != null && oldtenant.user != null)
			user.fullName = oldtenant.user.fullName;
		else
			user.fullName = user.lastName + ", " + user.firstName;

		tenant.user = user;

		return tenant;
	}

	/**
	 * Compares eleven fields, ignoring ionServerSessionId, isSSOSession, realmMigration and
	 * idspDescription, so responses that differ only in these are equal.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final AuthnResponse that = (AuthnResponse) o;

		if (!Objects.equals(this.capabilities, that.capabilities))
			return false;
		if (!Objects.equals(this.features, that.features))
			return false;
		if (!Objects.equals(this.user, that.user))
			return false;
		if (!Objects.equals(this.badgeColor, that.badgeColor))
			return false;
		if (!Objects.equals(this.tenant, that.tenant))
			return false;
		if (!Objects.equals(this.unlockSecret, that.unlockSecret))
			return false;
		if (!Objects.equals(this.authzURI, that.authzURI))
			return false;
		if (!Objects.equals(this.csrfToken, that.csrfToken))
			return false;
		if (!Objects.equals(this.sessionId, that.sessionId))
			return false;
		if (!Objects.equals(this.unlockRestrictionMode, that.unlockRestrictionMode))
			return false;
		if (!Objects.equals(this.status, that.status))
			return false;

		return true;
	}

	/**
	 * Combines the same eleven fields as equals with the multiply-by-31 scheme, using 0 for null,
	 * so equal objects get equal hashes.
	 */
	@Override
	public int hashCode()
	{
		int result = this.user != null ? this.user.hashCode() : 0;
		result = 31 * result + (this.capabilities != null ? this.capabilities.hashCode() : 0);
		result = 31 * result + (this.features != null ? this.features.hashCode() : 0);
		result = 31 * result + (this.badgeColor != null ? this.badgeColor.hashCode() : 0);
		result = 31 * result + (this.tenant != null ? this.tenant.hashCode() : 0);
		result = 31 * result + (this.unlockSecret != null ? this.unlockSecret.hashCode() : 0);
		result = 31 * result + (this.unlockRestrictionMode != null ? this.unlockRestrictionMode.hashCode() : 0);
		result = 31 * result + (this.authzURI != null ? this.authzURI.hashCode() : 0);
		result = 31 * result + (this.csrfToken != null ? this.csrfToken.hashCode() : 0);
		result = 31 * result + (this.sessionId != null ? this.sessionId.hashCode() : 0);
		result = 31 * result + (this.status != null ? this.status.hashCode() : 0);
		return result;
	}

	/**
	 * Includes user, badge color, capabilities, features, tenant, authzURI, status and the unlock
	 * mode, and leaves out session ids, tokens and the unlock secret; IonAuthnSessionUtils logs
	 * this text on every save.
	 */
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("AuthnResponse{");
		builder.append("user=");
		builder.append(this.user);
		builder.append(", badgeColor=");
		builder.append(this.badgeColor);
		builder.append(", capabilities=");
		builder.append(this.capabilities);
		builder.append(", features=");
		builder.append(this.features);
		builder.append(", tenant='");
		builder.append(this.tenant);
		builder.append('\'');
		builder.append(", authzURI='");
		builder.append(this.authzURI);
		builder.append('\'');
		builder.append(", status='");
		builder.append(this.status);
		builder.append('\'');
		builder.append(", unlockRestrictionMode='");
		builder.append(this.unlockRestrictionMode.name());
		builder.append('\'');
		builder.append('}');
		return builder.toString();
	}

	/** Getters **/

	public String getAuthzURI()
	{
		return this.authzURI;
	}

	public String getBadgeColor()
	{
		return this.badgeColor;
	}

	public Capabilities getCapabilities()
	{
		return this.capabilities;
	}

	public String getCsrfToken()
	{
		return this.csrfToken;
	}

	/**
	 * Returns the live map, so changes the caller makes show up in this response.
	 */
	public Map<String, Boolean> getFeatures()
	{
		return this.features;
	}

	public String getIdspDescription()
	{
		return this.idspDescription;
	}

	public String getIonServerSessionId()
	{
		return this.ionServerSessionId;
	}

	public boolean getIsSSOSession()
	{
		return this.isSSOSession;
	}

	public RealmMigration getRealmMigration()
	{
		return this.realmMigration;
	}

	public String getSessionId()
	{
		return this.sessionId;
	}

	public String getStatus()
	{
		return this.status;
	}

	public String getTenant()
	{
		return this.tenant;
	}

	public UnlockType getUnlockRestrictionMode()
	{
		return this.unlockRestrictionMode;
	}

	public String getUnlockSecret()
	{
		return this.unlockSecret;
	}

	public User getUser()
	{
		return this.user;
	}

	/** Setters **/

	public void setAuthzURI(final String authzURI)
	{
		this.authzURI = authzURI;
	}

	public void setCsrfToken(String csrfToken)
	{
		this.csrfToken = csrfToken;
	}

	public void setIdspDescription(String idspDescription)
	{
		this.idspDescription = idspDescription;
	}

	public void setIonServerSessionId(String ionServerSessionId)
	{
		this.ionServerSessionId = ionServerSessionId;
	}

	public void setIsSSOSession(boolean ssoSession)
	{
		this.isSSOSession = ssoSession;
	}

	public void setRealmMigration(RealmMigration realmMigration)
	{
		this.realmMigration = realmMigration;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void setTenant(String tenant)
	{
		this.tenant = tenant;
	}

	/**
	 * Sets the mode with no checks; IonAuthnSessionUtils.setUnlockMode uses it to move
	 * durationLimited down to disabled.
	 */
	public void setUnlockRestrictionMode(UnlockType unlockRestrictionMode)
	{
		this.unlockRestrictionMode = unlockRestrictionMode;
	}

	public void setUnlockSecret(String unlockSecret)
	{
		this.unlockSecret = unlockSecret;
	}

}
