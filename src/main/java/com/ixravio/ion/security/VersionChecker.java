package com.ixravio.ion.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

import java.util.List;

/**
 * Checks if the application is the latest version supported by the tenant.
 */

public final class VersionChecker {

    private final static String TAG = VersionChecker.class.getSimpleName();

    private final static Uri fallbackUpdateUrl;
    private static PreferenceHelper preferenceHelper;

    static {
        // Runs once when the class is first loaded, so a missing build setting fails the first use
        // of the class instead of failing later when the update button is tapped.
        String fallbackUpdateUrlStr = new BuildSettings(IonApplication.getInstance()).getValue("fallbackUpdateUrl");
        if(fallbackUpdateUrlStr == null) {
            throw new IllegalArgumentException("fallbackUpdateUrl must be configured in assets/buildsettings.json");
        }
        fallbackUpdateUrl = Uri.parse(fallbackUpdateUrlStr);
    }

    /**
     * prevent instantiation of this class
     */
    private VersionChecker() {
    }

    /**
     * Shows a dialog indicating that an update is needed or an update is available. If a non-expired VersioningResponse is
     * provided, an option to remind the user to update later will be present.
     *
     * @param showDialogActivity activity used to show the dialog
     * @param finishActivity activity that starts the update and is finished when update is selected
     * @param showCancel true to use the message variant for unsaved data
     * @param versionResponse VersionResponse object to check for days until expiration
     * @param onClickListener callback to perform when the dialog button(s) are clicked
     */
    @NonNull
    static AlertDialog showUpdateRequiredDialog(final @NonNull IonActivity showDialogActivity, final @NonNull IonActivity finishActivity, final boolean showCancel,
            final @Nullable VersioningResponse versionResponse, final DialogInterface.OnClickListener onClickListener) {

        Logger.d(TAG, "showUpdateRequiredDialog");
        final String title = showDialogActivity.getString(R.string.version_expired_title);
        String ignorableButtonText = null;
        final String body;

        // A null response or zero or negative days left counts as expired. Then no "later" button
        // is offered because ignorableButtonText stays null.
        if (versionResponse == null || versionResponse.getDaysTillExpired() <= 0) {
            body = showCancel? showDialogActivity.getString(R.string.version_expired_body_unsaved): showDialogActivity.getString(R.string.version_expired_body);
            OrionEventReporterFactory.getInstance().reportEvent("APP_VERSION_EXPIRED_ALERT_DISPLAYED", "SECURITY", null);
        } else {
            ignorableButtonText = showDialogActivity.getString(R.string.version_later_button_label);
            // The day count is passed twice: once to choose the plural form and once to fill the
            // number into the text, e.g. 3 gives the "3 days" variant.
            body = showCancel?
                    showDialogActivity.getResources().getQuantityString(R.plurals.version_expiring_body_unsaved, versionResponse.getDaysTillExpired(), versionResponse.getDaysTillExpired()):
                    showDialogActivity.getResources().getQuantityString(R.plurals.version_expiring_body, versionResponse.getDaysTillExpired(), versionResponse.getDaysTillExpired());

            OrionEventReporterFactory.getInstance().reportEvent("APP_VERSION_SUPPORTED_ALERT_DISPLAYED", "SECURITY", null);
        }
        final String updateButtonText = showDialogActivity.getString(R.string.version_update_button_label);
        DialogInterface.OnClickListener updateListener = (dialog, which) -> {
            // The fallback URL is always the starting target; a tenant-supplied URL replaces it
            // only when some installed activity can handle it.
            final Uri updateUri = fallbackUpdateUrl;
            final Intent updateIntent = new Intent(Intent.ACTION_VIEW, updateUri);

            // check to see if the update url is available
            if(versionResponse != null && versionResponse.getUpdateUrl() != null) {
                PackageManager packageManager = showDialogActivity.getPackageManager();
                updateIntent.setData(Uri.parse(versionResponse.getUpdateUrl()));
                // Resolving before starting means the ACTION_VIEW intent always has a handler to
                // go to. An unresolvable tenant URL would otherwise fail at startActivity.
                List<ResolveInfo> resolveList = packageManager.queryIntentActivities(updateIntent, 0);
                boolean hasResolution = !resolveList.isEmpty();
                if(!hasResolution) {
                    // change the intent back to the fall back url
                    updateIntent.setData(updateUri);
                }
            }
            OrionEventReporterFactory.getInstance().reportEvent("APP_VERSION_UPDATE_SELECTED", "SECURITY", null);
            finishActivity.startActivity(updateIntent);
            // Finishing after starting the intent keeps the outdated screen out of the back stack
            // once the user leaves to update.
            finishActivity.finish();
        };
        DialogInterface.OnClickListener ignoreListener = (dialog, which) -> {
            // check for update later within 24 hours
            VersionChecker.preferenceHelper.setLastVersionCheck();
            if (onClickListener != null) {
                OrionEventReporterFactory.getInstance().reportEvent("APP_VERSION_SUPPORTED_UPDATE_LATER", "SECURITY", null);
                onClickListener.onClick(dialog, which);
            }
        };

        return showDialogActivity.getDialogs().showError(title, body, ignorableButtonText, ignoreListener, updateButtonText, updateListener, null, null);
    }

    /**
     * Lazily creates one shared helper. It is synchronized so concurrent first calls cannot create
     * two instances.
     */
    private static synchronized PreferenceHelper getPreferences(Context context) {
        if(preferenceHelper == null) {
            preferenceHelper = new PreferenceHelperImpl(context);
        }
        return preferenceHelper;
    }

    /**
     * Checks the version of the app. If the app doesn't need to be updated, the onClickListener will be called. Otherwise, this call shows an alert dialog with an option to update.
     * @param activity an IonActivity that is used to show a dialog if needed.
     * @param onClickListener a DialogInterface.OnClickListener that will be called if no update is required
     */
    public static void checkVersion(final IonActivity activity, final DialogInterface.OnClickListener onClickListener) {
        Logger.d(TAG, "checkVersion");

        // if we've verified the version once, don't check again for a while
        if(getPreferences(activity).isLastVersionCheckWithin24Hours()) {
            Logger.d(TAG, "already checked version recently, continuing without check");
            // Unlike the later paths, this call has no null guard, so this path requires a
            // non-null onClickListener.
            onClickListener.onClick(null, 0);
            return;
        }

        final Response.Listener<CernResponse<VersioningResponse>> listener = versionResponse -> {
            Logger.d(TAG, "version response: " + (versionResponse == null? null: versionResponse.data) );

            // Only an explicit "not latest" answer blocks the user. A null response or null data
            // is treated as a pass.
            if(versionResponse != null && versionResponse.data != null && ! versionResponse.data.isLatestVersion()) {
                showUpdateRequiredDialog(activity, activity, false, versionResponse.data, onClickListener);
                return;
            }

            // this app is the latest version, continue
            Logger.d(TAG, "version check passed, continuing");
            if (activity.getDialogs() != null) {
                activity.getDialogs().cleanup();
            }

            // set the last version check so the user isn't checked every time they login
            VersionChecker.preferenceHelper.setLastVersionCheck();
            if(onClickListener != null) { onClickListener.onClick(null, 0); }
        };

        final Response.ErrorListener errorListener = (error) -> {
            CernVolley.logVolleyError("error checking version", error);

            final DialogInterface.OnClickListener retryListener = (dialog, which) -> {
                Logger.d(TAG, "retrying version check...");
                // A retry re-enters checkVersion from the start, including the 24-hour shortcut
                // and a fresh progress dialog.
                checkVersion(activity, onClickListener);
            };

            final DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
                activity.finish();
                // Clearing attemptAutoLogin before logout stops the logout from leading straight
                // back into an automatic login.
                IonAuthnHelper.attemptAutoLogin = false;
                AuthenticationManager.Factory.get().logout(activity);
            };

            activity.getDialogs().showVolleyError(error, cancelListener, retryListener);

        };

        Logger.d(TAG, "performing version check");
        activity.getDialogs().showProgressDialog();

        // A false result means there is no provisioned tenant, so no request is queued and neither
        // listener will ever run.
        if(!getVersionInfo(listener, errorListener)) {
            IonAuthnHelper.launchMainActivity( IonApplication.getInstance().getBaseContext() );
        }
    }

    /**
     * Requests the version from Ion, adding the created request to the queue
     * @param listener the listener that should be notified of the response
     * @param errorListener the errorListener that should be notified of any errors
     * @return true if the request was created and added to the queue.
     */
    @Nullable
    static Boolean getVersionInfo(@NonNull final Response.Listener<CernResponse<VersioningResponse>> listener,
                                  @NonNull final Response.ErrorListener errorListener) {
        final IonApplication application = IonApplication.getInstance();
        final String versionName = AppUtils.getAppVersionString(application.getApplicationContext());
        final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();

        if (tenant != null) {

            final String tenantRegionUrl = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
            final String url = tenantRegionUrl + "/application/versions/" + versionName;

            // setShouldCache(false) below forces every check to reach the server, so a cached
            // "latest" answer cannot hide a newly expired version.
            final CernJsonRequest<VersioningResponse> request = new CernJsonRequest(Request.Method.GET, url, listener, errorListener, null, VersioningResponse.class,
                application.getApplicationContext());

            Logger.d(TAG, "getVersionInfo calling GET on " + url);

            request.setShouldCache(false);
            application.getQueue().add(request);
            return true;

        } else {
            Logger.d(TAG, "ProvisionedTenant was null, could not get version");
            return false;
        }
    }

    /**
     * Replaces the shared helper. Anything set here is kept, because getPreferences only creates a
     * helper when none exists.
     */
    static void setPreferences(PreferenceHelper preferences) {
        VersionChecker.preferenceHelper = preferences;
    }
}
