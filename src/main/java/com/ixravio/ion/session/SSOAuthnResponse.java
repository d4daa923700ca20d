/*
 * Holds the SSO-specific fields of an authentication result and converts them into a general
 * AuthnResponse. A static factory fills the user, capabilities, features and status fields.
 * Setters supply most other fields afterwards, and any field never set keeps its Java default.
 * toAuthnResponse copies these values across, turns the nested SSOUser into a User, and finally
 * hands the unlock restriction mode and remaining time to IonAuthnSessionUtils. Equality and
 * hashing look at only part of the fields.
 */
package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * SSO specific authentication result information.
 */
public final class SSOAuthnResponse extends IonModel {

    private Capabilities capabilities;
    private Map<String, Boolean> features;
    private SSOUser user;

    private String badgeColor;
    private String tenant;
    private String authzURI;
    private String csrfToken;
    private String unlockSecret;
    private String status;
    private int timeRemainingForUnlock;
    private String unlockRestrictionMode;
    private boolean isSSOSession;
    private String idspDescription;
    private String ionServerSessionId;
    private  RealmMigration realmMigration;
    private String sessionId;

    /**
     * Starts capabilities and features as empty values, but the factory then replaces both with
     * its arguments, so passing null there leaves them null.
     */
    private SSOAuthnResponse() {
        capabilities = new Capabilities();
        features = new HashMap<String, Boolean>();
    }

    /**
     * Creates a new SSOAuthnResponse
     *
     * @param user         the SSOUser for this authentication result
     * @param capabilities the capabilities for this authentication result
     * @param features     a map of feature names to whether they are enabled
     * @param result       the result string of the auth
     * @return a new SSOAuthnResponse
     */
    public static SSOAuthnResponse newSSOAuthnResponse(final SSOUser user, final Capabilities capabilities,
                                                final Map<String, Boolean> features, final String result) {

        // Only user, capabilities, features and status are set here; tenant, csrfToken and the
        // other strings stay null, isSSOSession false and timeRemainingForUnlock 0 until their
        // setters run.
        SSOAuthnResponse response = new SSOAuthnResponse();

        response.user = user;
        response.capabilities = capabilities;
        response.features = features;
        response.status = result;

        return response;
    }

    public AuthnResponse toAuthnResponse() {

        // A null user yields a response with a null User; otherwise toUser rebuilds the user with
        // its SSOAddress emails turned into a string collection and its global id and shared flag
        // carried over.
        AuthnResponse response = AuthnResponse.newAuthnResponse(user != null ? user.toUser() : null,
                capabilities, features, badgeColor, status);

        response.setAuthzURI(authzURI);
        response.setCsrfToken(csrfToken);
        response.setIsSSOSession(isSSOSession);
        response.setIdspDescription(idspDescription);
        response.setIonServerSessionId(ionServerSessionId);
        response.setSessionId(sessionId);
        response.setTenant(tenant);
        response.setUnlockSecret(unlockSecret);
        response.setRealmMigration(realmMigration);
        // Runs after every plain field is copied and is given the raw mode string and time, so any
        // unlock-related state the helper sets on the response is applied last.
        IonAuthnSessionUtils.setUnlockMode(response, unlockRestrictionMode, timeRemainingForUnlock);

        return response;
    }


    /**
     * Compares capabilities, features, user, badgeColor, tenant, unlockSecret, authzURI,
     * csrfToken, sessionId, unlockRestrictionMode, timeRemainingForUnlock and status. Two
     * responses that differ only in isSSOSession, idspDescription, ionServerSessionId or
     * realmMigration are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SSOAuthnResponse that = (SSOAuthnResponse) o;

        if (!Objects.equals(capabilities, that.capabilities)) {
            return false;
        }

        if (!Objects.equals(features, that.features)) {
            return false;
        }

        if (!Objects.equals(user, that.user)) {
            return false;
        }

        if (!Objects.equals(badgeColor, that.badgeColor)) {
            return false;
        }

        if (!Objects.equals(tenant, that.tenant)) {
            return false;
        }

        if (!Objects.equals(unlockSecret, that.unlockSecret)) {
            return false;
        }

        if (!Objects.equals(authzURI, that.authzURI)) {
            return false;
        }

        if (!Objects.equals(csrfToken, that.csrfToken)) {
           return false;
        }

        if (!Objects.equals(sessionId, that.sessionId)) {
            return false;
        }

        if (!Objects.equals(unlockRestrictionMode, that.unlockRestrictionMode)) {
            return false;
        }

        if (timeRemainingForUnlock != that.timeRemainingForUnlock) {
            return false;
        }
        return Objects.equals(status, that.status);
    }

    /**
     * Folds eleven of the fields compared by equals, each null counting as 0, with the usual
     * multiply-by-31 chain. timeRemainingForUnlock is left out, which still keeps equal objects
     * hashing alike. For example, with every field null except status "a", each earlier step stays
     * 0 and the result is 97.
     */
    @Override
    public int hashCode() {
        int result = user != null ? user.hashCode() : 0;
        result = 31 * result + (capabilities != null ? capabilities.hashCode() : 0);
        result = 31 * result + (features != null ? features.hashCode() : 0);
        result = 31 * result + (badgeColor != null ? badgeColor.hashCode() : 0);
        result = 31 * result + (tenant != null ? tenant.hashCode() : 0);
        result = 31 * result + (unlockSecret != null ? unlockSecret.hashCode() : 0);
        result = 31 * result + (authzURI != null ? authzURI.hashCode() : 0);
        result = 31 * result + (csrfToken != null ? csrfToken.hashCode() : 0);
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        result = 31 * result + (unlockRestrictionMode != null ? unlockRestrictionMode.hashCode() : 0);
        result = 31 * result +  (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows user, badgeColor, capabilities, features, tenant, authzURI,
        // timeRemainingForUnlock, unlockRestrictionMode and status. csrfToken, unlockSecret, the
        // session ids, idspDescription, isSSOSession and realmMigration do not appear in the
        // output.
        return "SSOAuthnResponse{" +
                "user=" + user +
                ", badgeColor=" + badgeColor +
                ", capabilities=" + capabilities +
                ", features=" + features +
                ", tenant='" + tenant + '\'' +
                ", authzURI='" + authzURI + '\'' +
                ", timeRemainingForUnlock='" + timeRemainingForUnlock + '\'' +
                ", unlockRestrictionMode='" + unlockRestrictionMode + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    public String getAuthzURI() {
        return authzURI;
    }

    public String getBadgeColor() {
        return badgeColor;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    /**
     * Returns the stored map itself, so a caller that changes it also changes this response and
     * the features later copied by toAuthnResponse.
     */
    public Map<String, Boolean> getFeatures() {
        return features;
    }

    public String getIdspDescription() {
        return idspDescription;
    }

    public String getIonServerSessionId() {
        return ionServerSessionId;
    }

    public boolean getIsSSOSession(){
        return isSSOSession;
    }

    public RealmMigration getRealmMigration() { return realmMigration; }

    public String getSessionId() {
        return sessionId;
    }

    public String getStatus() {
        return status;
    }

    public String getTenant() {
        return tenant;
    }

    public int getTimeRemainingForUnlock() {
        return timeRemainingForUnlock;
    }

    public String getUnlockRestrictionMode() {
        return unlockRestrictionMode;
    }

    public String getUnlockSecret() {
        return unlockSecret;
    }

    public SSOUser getUser() {
        return user;
    }

    public void setAuthzURI(final String authzURI) {
        this.authzURI = authzURI;
    }

    public void setCsrfToken(final String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public void setIdspDescription(final String idspDescription) {
        this.idspDescription = idspDescription;
    }

    public void setIonServerSessionId(final String ionServerSessionId) {
        this.ionServerSessionId = ionServerSessionId;
    }

    /**
     * Not part of equals or hashCode, so changing it never alters equality.
     */
    public void setIsSSOSession(final boolean isSSOSession) {
        this.isSSOSession = isSSOSession;
    }

    public void setRealmMigration(final RealmMigration realmMigration) {
        this.realmMigration = realmMigration;
    }

    public void setSessionId(final String sessionId) { this.sessionId = sessionId;}

    public void setTenant(final String tenant) {
        this.tenant = tenant;
    }

    /**
     * Stored as given with no range check; zero is also the value when this setter is never
     * called.
     */
    public void setTimeRemainingForUnlock(final int time) {
        this.timeRemainingForUnlock = time;
    }

    public void setUnlockRestrictionMode(final String mode) {
        this.unlockRestrictionMode = mode;
    }

    public void setUnlockSecret(final String unlockSecret) {
        this.unlockSecret = unlockSecret;
    }

}
