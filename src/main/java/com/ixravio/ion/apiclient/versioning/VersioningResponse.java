/*
 * Holds a version-check result that Gson fills from JSON, with @SerializedName mapping snake_case
 * keys onto three of the fields; the getters and setters only read and write these fields.
 */
package com.ixravio.ion.apiclient.versioning;

import com.ixravio.ion.gson.IonModel;
import com.google.gson.annotations.SerializedName;

/** Model class to notify user when a newer version of the application is available. */
public class VersioningResponse extends IonModel {

    /**
     * Stays 0 when the JSON has no days_till_expired key, since int cannot be null.
     */
    @SerializedName("days_till_expired")
    private int daysTillExpired;

    /**
     * Stays false when latest_version is absent.
     */
    @SerializedName("latest_version")
    private boolean latestVersion;

    @SerializedName("update_url")
    private String updateUrl;

    /**
     * Has no annotation, so its JSON key follows the field naming of the Gson instance in use.
     */
    private String version;

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getVersion() {
        return version;
    }

    public boolean isLatestVersion() {
        return latestVersion;
    }

    public int getDaysTillExpired() {
        return daysTillExpired;
    }

    public void setUpdateUrl(final String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setLatestVersion(final boolean latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setDaysTillExpired(final int daysTillExpired) {
        this.daysTillExpired = daysTillExpired;
    }

    @Override
    public String toString() {
        // Quotes the number, so 30 days gives daysTillExpired='30', and a null url or version
        // prints as null.
        return "VersioningResponse{" +
                "daysTillExpired='" + daysTillExpired + '\'' +
                ", latestVersion=" + latestVersion +
                ", updateUrl=" + updateUrl +
                ", version=" + version +
                '}';
    }
}
