/*
 * Shows one web page in a WebView, with the URL, JavaScript flag and title taken from intent
 * extras that the nested Builder writes. onCreate reads each value only while its field is still
 * null, so values assigned before onCreate take precedence over the extras. It then builds the
 * WebView with a client that shows a cancelable progress dialog while a page loads. The page loads
 * in onStart, and onResume and onPause are forwarded to the WebView. Back, up navigation and
 * cancelling the progress dialog all call cleanUp, which stops loading and hides the dialog.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.NullCheckUtils;

public class WebViewActivity extends IonActivity
{
    public static final String EXTRA_URL = "WEBVIEW_EXTRA_URL";
    public static final String EXTRA_ALLOW_JAVASCRIPT = "WEBVIEW_ALLOW_JAVASCRIPT";
    public static final String EXTRA_TITLE = "WEBVIEW_ACTIVITY_TITLE";

    private final static String TAG = WebViewActivity.class.getSimpleName();

    protected String windowTitle;
    protected Boolean allowJavascript;
    protected String url;
    private WebView webView;

    final DialogController dialogs = new DialogController(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();

        // The intent is read only when the field is still null, so a URL assigned before onCreate
        // wins over the EXTRA_URL extra.
        if(url == null)
        {
            url = i.getStringExtra(EXTRA_URL);
        }

        // TextUtils.isEmpty treats null and "" alike, so either one skips creating the WebView;
        // the activity is not finished and no content view is set.
        if (TextUtils.isEmpty(url))
        {
            Logger.e(TAG, "url from intent is blank " + url);
            // Returning here leaves webView null, so the methods below skip it.
            return;
        }

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);

                // The progress dialog is made cancelable so the user can abandon a slow load;
                // cancelling it stops loading, hides the dialog and finishes the activity. If no
                // dialog is returned, that setup is skipped.
                Dialog progressDialog = dialogs.showProgressDialog();

                if(progressDialog != null) {
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(dialog -> {
                        Logger.d(TAG, "progress dialog was canceled");
                        cleanUp();
                        finish();
                    });
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dialogs.hideProgressDialog();
                super.onPageFinished(view, url);
            }
        });

        WebSettings webViewSettings = webView.getSettings();
        if(allowJavascript == null)
        {
            // getBooleanExtra falls back to false when the extra is absent, so JavaScript stays
            // off unless the extra is explicitly true.
            allowJavascript = i.getBooleanExtra(EXTRA_ALLOW_JAVASCRIPT, false);
        }

        webViewSettings.setJavaScriptEnabled(allowJavascript);
        webViewSettings.setUseWideViewPort(true); //wide viewport
        webViewSettings.setLoadWithOverviewMode(true); // overview mode

        //Enable Plus/minus zooming
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setSupportZoom(true);

        webViewSettings.setAllowFileAccess(false);

        if(windowTitle == null)
        {
            windowTitle = i.getStringExtra(EXTRA_TITLE);
        }
        setTitle(windowTitle);
        setContentView(webView);

        if(getSupportActionBar() != null) {
            // allow hierarchical up navigation
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // remove the icon while maintaining the proper title offset
            getSupportActionBar().setIcon(android.R.color.transparent);
        }
    }

    @Override
    public void onBackPressed() {
        // cleanUp runs first, so loading stops and the progress dialog is hidden before the
        // default back handling.
        Logger.d(TAG, "Back Button Pressed.");
        cleanUp();
        super.onBackPressed();
    }

    /**
     * Handles the action bar up navigation by stopping the page load and finishing the activity;
     * other items get the default behavior.
     *
     * @param item the item that was selected.
     * @return true for up navigation, otherwise the result of calling super.onOptionsItemSelected(item)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            Logger.d(TAG, "Up navigation selected.");
            cleanUp();
            finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The URL loads in onStart rather than onCreate, so the page reloads each time the activity
     * comes back from the stopped state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Returns null when onCreate returned early on a blank URL.
     */
    WebSettings getWebViewSettings()
    {
        if(webView != null) {
            return webView.getSettings();
        }
        return null;
    }

    /**
     * Each step checks for or tolerates the missing WebView, so this also works after onCreate
     * returned early.
     */
    private void cleanUp() {
        if (webView != null) {
            webView.stopLoading();
        }
        dialogs.hideProgressDialog();
    }

    WebView getWebView() {
        return webView;
    }

    /**
     * Builder used to set the intent flags allowing a user to determine if they allow javascript
     * and the intent build method create the actual intent calling the activity.
     */
    @SuppressWarnings("unused")
    public static class Builder
    {
        private String title;
        private Boolean allowJavaScript = false;
        private final Intent intent;


        public Builder(Activity activity, String url)
        {
            // If the activity is null or the URL is blank, the Builder keeps an empty Intent with
            // no target component and no URL extra; build still adds the JavaScript flag to it.
            if(activity == null)
            {
                Logger.e(TAG, "activity from Builder constructor is null");
                this.intent = new Intent();
                return;
            }

            if(TextUtils.isEmpty(url))
            {
                Logger.e(TAG, "url from builder constructor is blank " + url);
                this.intent = new Intent();
                return;
            }

            this.intent = new Intent(activity, WebViewActivity.class);
            this.intent.putExtra(EXTRA_URL, url);
        }

        public Builder allowJavascript()
        {
            allowJavaScript = true;
            return this;
        }

        public Builder windowTitle(String title)
        {
            this.title = title;
            return this;
        }

        /**
         * Build the intent and return it for the caller
         * @return intent Intent that needs to be executed
         */
        public Intent build()
        {
            // The JavaScript extra is always written and is false unless allowJavascript was
            // called. The title extra is added only when NullCheckUtils.isNullOrEmpty rejects the
            // title, so the activity then falls back to its null default title.
            this.intent.putExtra(EXTRA_ALLOW_JAVASCRIPT, allowJavaScript);
            if (!NullCheckUtils.isNullOrEmpty(title)) {
                this.intent.putExtra(EXTRA_TITLE, title);
            }
            return this.intent;
        }
    }
}
