package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;

/**
 * The way back from the browser. The sign-in pages end with a redirect to the app's own scheme,
 * {appId}://authn/{finish|joined|abdicated}?..., which the browser hands to this activity; it turns
 * the redirect into the intent of the screen that waits for it and closes.
 */
public class SSORedirectActivity extends Activity {

    private static final String TAG = SSORedirectActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // A launch without data gives a null path, which matches no branch, so the activity just
        // finishes.
        String path = uri == null ? null : uri.getPath();
        Logger.d(TAG, "Redirect " + path);
        Intent intent = null;
        // DISABLE_SSO is true only when the query value is "true", in any case; a missing
        // parameter gives false.
        if ("/finish".equals(path)) {
            intent = new Intent(this, SSOLoginActivity.class)
                    .setAction("com.ixravio.ion.security.FINISH_ACTION")
                    .putExtra(SSOLoginActivity.SSO_CODE, uri.getQueryParameter(SSOLoginActivity.SSO_CODE))
                    .putExtra(SSOLoginActivity.DISABLE_SSO, Boolean.parseBoolean(uri.getQueryParameter(SSOLoginActivity.DISABLE_SSO)));
        } else if ("/joined".equals(path)) {
            // A missing query parameter travels as a null extra.
            intent = new Intent(this, TenantManagementActivity.class)
                    .setAction("com.ixravio.ion.security.JOINED_ACTION")
                    .putExtra(SSOLoginManager.JOIN_ANY_EXTRAS_TENANT_ID, uri.getQueryParameter(SSOLoginManager.JOIN_ANY_EXTRAS_TENANT_ID))
                    .putExtra(SSOLoginManager.JOIN_ANY_EXTRAS_IDSP, uri.getQueryParameter(SSOLoginManager.JOIN_ANY_EXTRAS_IDSP))
                    .putExtra(SSOLoginManager.JOIN_ANY_EXTRAS_PRINCIPAL_URI, uri.getQueryParameter(SSOLoginManager.JOIN_ANY_EXTRAS_PRINCIPAL_URI))
                    .putExtra(SSOLoginActivity.SSO_CODE, uri.getQueryParameter(SSOLoginActivity.SSO_CODE));
        } else if ("/abdicated".equals(path)) {
            // No baseUrl extra: that is how SSOForceLogoutActivity tells the return from its launch.
            intent = new Intent(this, SSOForceLogoutActivity.class)
                    .putExtra("success", Boolean.parseBoolean(uri.getQueryParameter("success")));
        }
        if (intent != null) {
            // Back to the waiting screen's own instance, closing the browser above it.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        // Finishes on every path, known or unknown, so this activity never stays on the stack.
        finish();
    }
}
