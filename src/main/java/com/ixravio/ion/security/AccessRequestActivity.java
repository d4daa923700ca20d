package com.ixravio.ion.security;

import android.net.Uri;
import android.os.Bundle;

import com.ixravio.ion.request.security.IonSecurityRequestHelper;

/**
 * The "I don't have a code" page: the access request page of the environment that the access
 * code screen is set to.
 */
public class AccessRequestActivity extends WebViewActivity {

    /**
     * Relative path. encodedPath replaces the whole path of the base URL with it.
     */
    private static final String ACCESS_REQUEST_PATH = "access/request";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, where they take precedence over the intent extras.
        url = Uri.parse(IonSecurityRequestHelper.getDefaultBaseUrl(AccessCodeActivity.isProd())).buildUpon()
                .encodedPath(ACCESS_REQUEST_PATH)
                .build().toString();
        // Read by WebViewActivity as the screen title.
        windowTitle = getString(R.string.button_title_no_access_code);
        super.onCreate(savedInstanceState);
    }
}
