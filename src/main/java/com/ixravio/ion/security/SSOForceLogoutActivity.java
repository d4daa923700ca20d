package com.ixravio.ion.security;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;

/**
 * Activity used to initiate forced logout through the IDP server.
 */
public class SSOForceLogoutActivity extends IonActivity {

    private static final String TAG = SSOForceLogoutActivity.class.getSimpleName();
    /**
     * Kept in a field because the re-launch that carries the result replaces the activity's intent
     * through onNewIntent.
     */
    private Intent initiatingIntent;

    private static final String SUCCESS_EXTRA = "success";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so onResume reads the extras of the re-launch rather than the
        // first launch.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String logoutUrl = extras.getString("baseUrl");
            // A baseUrl extra marks the first launch; its absence marks the return from the logout
            // flow.
            if (logoutUrl != null) {
                // we were launched, save initiating intent to properly return
                initiatingIntent = intent;
                Logger.d(TAG, "onResume:Starting force logout");
                // call logout
                try {
                    SSOLoginManager.forceLogout(this, logoutUrl);
                    // Until the flow re-launches the activity, the next resume is the user leaving
                    // the logout page: it returns as a failed logout.
                    setIntent(new Intent().putExtra(SUCCESS_EXTRA, false));
                } catch (ActivityNotFoundException e) {
                    // The logout flow opens in a browser activity; when none is installed an error
                    // dialog is shown instead.
                    getDialogs().showChromeMissingError(null);
                }
            } else {
                // assume we've been re-launched
                Logger.d(TAG, "onResume:Force logout returns");
                // A missing success extra reads as false and is reported as a failure.
                boolean success = extras.getBoolean(SUCCESS_EXTRA);
                int resultCode;
                if (success) {
                    OrionEventReporterFactory.getInstance().reportEvent("Force Logout Succeeded", "SECURITY", null);
                    // force logout completed successfully
                    resultCode = SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS;
                } else {
                    OrionEventReporterFactory.getInstance().reportEvent("Force Logout Failed", "SECURITY", null);
                    // force logout failed
                    resultCode = SSOLoginManager.FORCE_LOGOUT_RESULT_FAILURE;
                }
                // The result goes back with the first launch's intent, so the caller receives its
                // own extras.
                setResult(resultCode, initiatingIntent);
                finish();
            }
        }
    }
}
